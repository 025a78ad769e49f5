/*
 * Runs the older cancellation, correction-letter and inutilização clients end to end. Each client
 * takes a path, reads the signed copy written beside it with a -ass suffix, and leaves the reply
 * beside it as -ret.xml. The static fields CarregaXml.UfNfe and CarregaXml.Ambiente choose which
 * state's and environment's address a client calls. Tests that change them therefore rely on the
 * reset after each test. The NF-e that the events refer to is authorised once, before any test
 * runs.
 */
package br.com.talvenex.controller;

import static org.junit.jupiter.api.Assertions.*;

import Aplicacao.CarregaXml;

import br.com.elrizo.controller.TransmiteNfeController;
import br.com.elrizo.model.Nfe;
import br.com.elrizo.nfe4.util.CertificadoUtil;

import com.google.gson.Gson;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Ambiente;

/**
 * The older direct SEFAZ clients against the stand-in's RecepcaoEvento and NfeInutilizacao2
 * services, reached at the host names of their own tables.
 */
class TalvenexTest {

    private static final String CHAVE = "35261212345678000195550010000001231123456781";
    /** A folder named xml, which the reply file names must pass through whole. */
    private static final String PASTA = "target/talvenex/xml/";

    @BeforeAll
    static void inicia() throws Exception {
        Ambiente.inicia();
        CertificadoUtil.iniciaCertificado();
        // The events refer to an NF-e the stand-in has authorised.
        TransmiteNfeController.enviarLoteXML4(new Gson().fromJson("{\"id\":1,\"ambiente\":\"2\",\"estado\":\"35\"}", Nfe.class));
        // The keystore folder is removed so the first cancellation has to build
        // keystore/NFeCacerts anew, which the first test checks. The output folder is removed too,
        // so no earlier reply files remain.
        FileUtils.deleteDirectory(new File("keystore"));
        FileUtils.deleteDirectory(new File("target/talvenex"));
    }

    /**
     * Restores state 35 and homologation after every test; several tests change these shared
     * statics, and the next test would otherwise call a different address.
     */
    @AfterEach
    void configuracao() {
        CarregaXml.UfNfe = "35";
        CarregaXml.Ambiente = "2";
    }

    /** Writes the signed copy beside the given path and returns the path. */
    private static String evento(String nome, String chave, String tpEvento) throws Exception {
        // The event Id is ID, the six-digit event type, the key and sequence 01. Only the signed
        // -ass.xml copy is written, and the clients are given the plain path that is returned.
        String xml = "<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\"><idLote>1</idLote><evento versao=\"1.00\">"
                + "<infEvento Id=\"ID" + tpEvento + chave + "01\"><cOrgao>35</cOrgao><tpAmb>2</tpAmb><CNPJ>12345678000195</CNPJ><chNFe>" + chave
                + "</chNFe><dhEvento>2026-12-12T10:00:00-03:00</dhEvento><tpEvento>" + tpEvento + "</tpEvento><nSeqEvento>1</nSeqEvento>"
                + "<verEvento>1.00</verEvento></infEvento></evento></envEvento>";
        NFeAutorizacao.salvarArquivo(PASTA + nome + "-ass.xml", xml);
        return PASTA + nome + ".xml";
    }

    @Test
    void cancelamentoNFeConstroiCacertsEAceita() throws Exception {
        String arquivo = evento("canc", CHAVE, "110111");
        assertEquals("| NOTA CANCELADA COM SUCESSO!!", new NFeCancelamento().principal(arquivo));
        assertTrue(new File("keystore/NFeCacerts").isFile());
        assertTrue(NFeAutorizacao.lerXML(PASTA + "canc-ret.xml").contains("<cStat>135</cStat>"));
    }

    @Test
    void cancelamentoNFCeAceitoERejeitado() throws Exception {
        assertEquals("| NOTA CANCELADA COM SUCESSO!!", new NFCeCancelamento().principal(evento("nfce", CHAVE, "110111")));
        // Replacing 0001231 with 0009991 gives a key under which no NF-e was authorised, so the
        // event is rejected with cStat 494.
        String rejeitado = new NFCeCancelamento().principal(evento("nfce2", CHAVE.replace("0001231", "0009991"), "110111"));
        assertEquals("Erro Cancelamento - cStat 494: Rejeição: Chave de Acesso inexistente", rejeitado);
        // Production with state 13 resolves to a different entry in the client's address table,
        // and the cancellation is still accepted.
        CarregaXml.Ambiente = "1";
        CarregaXml.UfNfe = "13";
        assertEquals("| NOTA CANCELADA COM SUCESSO!!", new NFCeCancelamento().principal(evento("nfce3", CHAVE, "110111")));
    }

    @Test
    void cartaDeCorrecao() throws Exception {
        assertEquals("*********ENVIO REALIZADO COM SUCESSO!*********", new NFeCartaCorrecao().principal(evento("cce", CHAVE, "110110")));
        assertTrue(new File(PASTA + "cce-ret.xml").isFile());
        // A rejected event in a processed batch is no success.
        assertEquals("", new NFeCartaCorrecao().principal(evento("cce2", CHAVE.replace("0001231", "0009991"), "110110")));
        // No sem-assinatura-ass.xml is ever written, so the correction letter cannot be sent.
        assertEquals("*********CARTA DE CORREÇÃO NÃO CONCLUÍDA*********", new NFeCartaCorrecao().principal("target/talvenex/sem-assinatura.xml"));
    }

    @Test
    void inutilizacao() throws Exception {
        NFeAutorizacao.salvarArquivo(PASTA + "inut-ass.xml", "<inutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"3.10\">"
                + "<infInut Id=\"ID352612345678000195550010000002000000000210\"><tpAmb>2</tpAmb><xServ>INUTILIZAR</xServ><cUF>35</cUF><ano>26</ano>"
                + "<CNPJ>12345678000195</CNPJ><mod>55</mod><serie>1</serie><nNFIni>200</nNFIni><nNFFin>210</nNFFin>"
                + "<xJust>Numeracao pulada por falha</xJust></infInut></inutNFe>");
        // The signed copy declares version 3.10; the range 200 to 210 is recorded, and the
        // -ret.xml reply echoes it back.
        assertEquals("Inutilização de número homologada 102", new NFeInutilizacao().gerarInutilizacao(PASTA + "inut.xml"));
        assertTrue(NFeAutorizacao.lerXML(PASTA + "inut-ret.xml").contains("<nNFIni>200</nNFIni>"));
        // The same range again is rejected with its reason.
        assertTrue(new NFeInutilizacao().gerarInutilizacao(PASTA + "inut.xml").endsWith("( cStat: 256)"));
    }

    @Test
    void ambienteOuEstadoSemEndereco() throws Exception {
        String arquivo = evento("falha", CHAVE, "110111");
        // Environment 3, and state 31 for NFC-e, give the clients no address, so each reports
        // failure instead of sending.
        CarregaXml.Ambiente = "3";
        assertEquals("*********NOTA NÃO CANCELADA*********", new NFeCancelamento().principal(arquivo));
        assertTrue(new NFeInutilizacao().gerarInutilizacao(arquivo).startsWith("Erro Inutilização: "));
        CarregaXml.Ambiente = "2";
        CarregaXml.UfNfe = "31";
        assertEquals("*********NOTA NÃO CANCELADA*********", new NFCeCancelamento().principal(arquivo));
    }
}
