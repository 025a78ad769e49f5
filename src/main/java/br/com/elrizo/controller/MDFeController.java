/*
 * Builds the NFe library's configuration for a Temp document from its environment flag, its state
 * code and the certificate held in CertificadoUtil, logging progress to the shared GUI log area.
 * The certificado field is read as it stands, so CertificadoUtil.iniciaCertificado has to run
 * first for it to be set.
 */
package br.com.elrizo.controller;

import Aplicacao.frmGerenciador;

import br.com.elrizo.model.Temp;
import br.com.elrizo.nfe4.util.CertificadoUtil;
import br.com.elrizo.nfe4.util.EstadosUtil;
import br.com.swconsultoria.certificado.exception.CertificadoException;
import br.com.swconsultoria.nfe.dom.ConfiguracoesNfe;
import br.com.swconsultoria.nfe.dom.enuns.AmbienteEnum;

import java.io.Serializable;

public class MDFeController implements Serializable {

    public static void enviarLoteXML(Temp mdfe) throws CertificadoException {
        frmGerenciador.frame.logArea.append("Iniciando envio\n");

        frmGerenciador.frame.logArea.append("Iniciando certificado \n");

        AmbienteEnum ambiente;
        // Only the exact string "1" selects production; any other value selects homologation,
        // including an empty string, while a null value throws NullPointerException.
        if (mdfe.getAmbiente().equals("1")) {
            ambiente = AmbienteEnum.PRODUCAO;
        } else {
            ambiente = AmbienteEnum.HOMOLOGACAO;
        }

        // An unlisted state code makes getEstadoEnum return null, and that null is passed on
        // unchanged.
        ConfiguracoesNfe.criarConfiguracoes(EstadosUtil.getEstadoEnum(mdfe.getEstado()), ambiente, CertificadoUtil.certificado, "/schemas");
    }
}
