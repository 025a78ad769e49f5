/*
 * Builds an inutilização request with InutilizaUtil.criaObjetoInutiliza and checks that each
 * InfInut field comes out of the 43-character id, for both an NF-e and an NFC-e.
 */
package br.com.elrizo.nfe4.util;

import static org.junit.jupiter.api.Assertions.*;

import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum;
import br.com.swconsultoria.nfe.dom.enuns.EstadosEnum;
import br.com.swconsultoria.nfe.schema_4.inutNFe.TInutNFe;

import org.junit.jupiter.api.Test;

class InutilizaUtilTest {

    @Test
    void montaAFaixaDoId() throws Exception {
        // The certificate must be loaded first, because the configuration on the next line is
        // built from CertificadoUtil.certificado.
        CertificadoUtil.iniciaCertificado();
        ConfiguracoesNfe config = ConfiguracoesNfe.criarConfiguracoes(EstadosEnum.SP, AmbienteEnum.HOMOLOGACAO, CertificadoUtil.certificado, "/schemas");
        String id = "ID352512345678000195550010000000100000000205";
        // The 43 characters split as ID, state 35, year 25, the CNPJ, model 55, series 001 and two
        // nine-digit numbers, 10 and 20; leading zeros are dropped, so serie reads "1".
        TInutNFe.InfInut inf = InutilizaUtil.criaObjetoInutiliza(id.substring(0, 43), "Numeracao pulada", "NFe", config).getInfInut();
        assertEquals(id.substring(0, 43), inf.getId());
        assertEquals("25", inf.getAno());
        assertEquals("12345678000195", inf.getCNPJ());
        assertEquals("55", inf.getMod());
        assertEquals("1", inf.getSerie());
        assertEquals("10", inf.getNNFIni());
        assertEquals("20", inf.getNNFFin());
        assertEquals("2", inf.getTpAmb());

        TInutNFe.InfInut nfce = InutilizaUtil.criaObjetoInutiliza("ID35251234567800019565002000000001000000001", "x", "NFCe", config).getInfInut();
        assertEquals("65", nfce.getMod());
        assertEquals("2", nfce.getSerie());
    }
}
