/*
 * Drives TransmiteNfeController and MDFeController with Gson-built models and checks, through
 * Ambiente.retorno, what each job posted back to the web API, plus the log area and saved files.
 * The @Order numbers matter: test 2 reads the receipt number test 1 left in NF-e 1's consulta,
 * test 3 copies NF-e 1's pending XML, and the events in tests 4 and 5 refer to CHAVE. @BeforeAll
 * starts the servers and loads the certificate once for all tests.
 */
package br.com.elrizo.controller;

import static org.junit.jupiter.api.Assertions.*;

import Aplicacao.frmGerenciador;

import br.com.elrizo.model.EventoModel;
import br.com.elrizo.model.InutilizacaoModel;
import br.com.elrizo.model.Nfe;
import br.com.elrizo.model.Temp;
import br.com.elrizo.nfe4.util.CertificadoUtil;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Year;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.Ambiente;

/**
 * The NF-e jobs through java-nfe against the SEFAZ, web API and certificate store stand-ins. The
 * NF-e authorised first is the one the events then refer to.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TransmiteNfeControllerTest {

    /**
     * A 44-digit access key after "NFe": state 35, CNPJ 12345678000195, model 55, series 001,
     * number 123. Replacing "0001231" with "0009991" turns the number into 999, a key the tests
     * expect to be refused as unknown.
     */
    private static final String CHAVE = "NFe35261212345678000195550010000001231123456781";
    private static final Gson GSON = new Gson();

    @BeforeAll
    static void inicia() throws Exception {
        Ambiente.inicia();
        CertificadoUtil.iniciaCertificado();
    }

    private static String log() {
        return frmGerenciador.frame.logArea.getText();
    }

    /**
     * Gson sets the protected Temp fields by reflection, so the models need no setters; every
     * event is in environment 2, state 35.
     */
    private static EventoModel evento(long id, String chave, String motivo, int seq) {
        return GSON.fromJson("{\"id\":" + id + ",\"ambiente\":\"2\",\"estado\":\"35\",\"chave\":\"" + chave + "\",\"protocolo\":\"351000000000002 \","
                + "\"cnpj\":\"12.345.678/0001-95\",\"motivo\":\"" + motivo + "\",\"nSeqEvento\":" + seq + "}", EventoModel.class);
    }

    private static InutilizacaoModel inutilizacao(long id, String ambiente, String estado, String faixa) {
        // The year is the last two digits of the current one; the 18-digit faixa holds the start
        // and end numbers, so "000000050000000060" is the range 50 to 60 once InutilizaUtil parses
        // it.
        String idInut = "ID35" + Year.now().toString().substring(2) + "12345678000195" + "55001" + faixa;
        return GSON.fromJson("{\"id\":" + id + ",\"ambiente\":\"" + ambiente + "\",\"estado\":\"" + estado + "\",\"idInutilizacao\":\"" + idInut
                + "\",\"motivo\":\"Numeracao pulada por falha no sistema\"}", InutilizacaoModel.class);
    }

    @Test
    @Order(1)
    void enviaLoteAutorizaEPostaRetornos() throws Exception {
        TransmiteNfeController.enviarLoteXML4(GSON.fromJson("{\"id\":1,\"ambiente\":\"2\",\"estado\":\"35\"}", Nfe.class));
        assertTrue(log().contains("Autorizado o uso da NF-e"), log());
        assertTrue(Ambiente.retorno(1, "xmlAssinado").contains("<Signature"));
        // 103 is the batch received and 100 the NF-e authorised.
        assertTrue(Ambiente.retorno(1, "xmlRecibo").contains("<cStat>103</cStat>"));
        assertTrue(Ambiente.retorno(1, "xmlConsulta").contains("<cStat>100</cStat>"));
    }

    @Test
    @Order(2)
    void duplicidadeConsultaOReciboAnterior() throws Exception {
        // Extracts the nRec from the first consulta; the second send of NF-e 1 must report
        // duplicity and post a consulta of that same receipt.
        String primeiro = Ambiente.retorno(1, "xmlConsulta").replaceAll("(?s).*<nRec>(\\d+)</nRec>.*", "$1");
        TransmiteNfeController.enviarLoteXML4(GSON.fromJson("{\"id\":1,\"ambiente\":\"2\",\"estado\":\"35\"}", Nfe.class));
        assertTrue(log().contains("Rejeição: Duplicidade de NF-e [nRec:" + primeiro + "]"), log());
        String consulta = Ambiente.retorno(1, "xmlConsulta");
        assertTrue(consulta.contains("<nRec>" + primeiro + "</nRec>") && consulta.contains("<cStat>100</cStat>"), consulta);
    }

    @Test
    @Order(3)
    void loteIlegivelVaiParaValidacao() throws Exception {
        TransmiteNfeController.enviarLoteXML4(GSON.fromJson("{\"id\":2,\"ambiente\":\"2\",\"estado\":\"35\"}", Nfe.class));
        assertTrue(Ambiente.retorno(2, "xmlValidacao").contains("\"id\":2"));
        // An unreadable batch gets a validation JSON and no recibo.
        assertNull(Ambiente.retorno(2, "xmlRecibo"));

        // A batch refused on receipt (no payment group) goes there with the refusal's reason.
        String xml = new String(Files.readAllBytes(new File(Ambiente.API, "pendentes/1.xml").toPath()), "UTF-8");
        Files.write(new File(Ambiente.API, "pendentes/3.xml").toPath(), xml.replaceAll("<pag>.*</pag>", "").getBytes("UTF-8"));
        TransmiteNfeController.enviarLoteXML4(GSON.fromJson("{\"id\":3,\"ambiente\":\"2\",\"estado\":\"35\"}", Nfe.class));
        assertTrue(Ambiente.retorno(3, "xmlValidacao").contains("\"situacao\":\"225 - Rejeição: Falha no Schema XML"));
    }

    @Test
    @Order(4)
    void cancelamentoVinculadoERejeitado() throws Exception {
        TransmiteNfeController.cancelarNfe4(evento(10, CHAVE, "Cancelamento por erro de digitação", 1));
        assertTrue(Ambiente.retorno(10, "xmlCancelado").contains("<cStat>135</cStat>"));
        // The SEFAZ return is also saved under NFe, named by the key plus -Canc-ret.xml.
        assertTrue(new File("NFe/" + CHAVE + "-Canc-ret.xml").isFile());

        // Number 999 is unknown, so only the rejection is posted.
        TransmiteNfeController.cancelarNfe4(evento(11, CHAVE.replace("0001231", "0009991"), "Cancelamento por erro de digitação", 1));
        assertNull(Ambiente.retorno(11, "xmlCancelado"));
        assertTrue(Ambiente.retorno(11, "xmlCanceladoRejeicao").contains("Chave de Acesso inexistente"));

        // A refused batch has no event return; the batch's reason is posted.
        TransmiteNfeController.cancelarNfe4(evento(18, CHAVE, "Erro", 1));
        // The justification "Erro" is too short for the schema, so the whole batch is refused.
        assertTrue(Ambiente.retorno(18, "xmlCanceladoRejeicao").contains("Falha no schema XML"));
    }

    @Test
    @Order(5)
    void cartaDeCorrecaoVinculadaERejeitada() throws Exception {
        TransmiteNfeController.correcaoNfe4(evento(12, CHAVE, "Correção do endereço do destinatário", 2));
        String proc = Ambiente.retorno(12, "xmlCorrecaoProc");
        assertTrue(proc.contains("<nSeqEvento>2</nSeqEvento>") && proc.contains("<cStat>135</cStat>"), proc);
        // The processed event holds the correction upper-case and without accents.
        assertTrue(proc.contains("CORRECAO DO ENDERECO DO DESTINATARIO"));
        assertTrue(Ambiente.retorno(12, "xmlCorrigido").contains("Lote de Evento Processado"));
        assertTrue(new File("NFe/" + CHAVE + "-CCe-proc.xml").isFile());

        TransmiteNfeController.correcaoNfe4(evento(13, CHAVE.replace("0001231", "0009991"), "Correção do endereço", 1));
        assertTrue(Ambiente.retorno(13, "xmlCorrigidoRejeicao").contains("Chave de Acesso inexistente"));

        TransmiteNfeController.correcaoNfe4(evento(19, CHAVE, "Endereço", 3));
        // The one-word correction fails the schema in the same way.
        assertTrue(Ambiente.retorno(19, "xmlCorrigidoRejeicao").contains("Falha no schema XML"));
    }

    @Test
    @Order(6)
    void inutilizacaoHomologadaERejeitada() throws Exception {
        TransmiteNfeController.inutilizacaoNfe4(inutilizacao(14, "2", "35", "000000050000000060"));
        String xml = Ambiente.retorno(14, "xmlInut");
        // 102 is the range homologated; nNFIni holds 50 without leading zeros.
        assertTrue(xml.contains("<cStat>102</cStat>") && xml.contains("<nNFIni>50</nNFIni>") && xml.contains("<tpAmb>2</tpAmb>"), xml);

        TransmiteNfeController.inutilizacaoNfe4(inutilizacao(15, "2", "35", "000000055000000070"));
        // 55 to 70 overlaps the range 50 to 60 already voided, giving 256.
        assertTrue(Ambiente.retorno(15, "xmlInutRejeitado").contains("\"retorno\":\"256 - Rejeição: Uma NF-e da faixa já está inutilizada"));
    }

    @Test
    @Order(7)
    void ambienteDeProducaoEEstadoDesconhecido() throws Exception {
        TransmiteNfeController.inutilizacaoNfe4(inutilizacao(16, "1", "35", "000000080000000090"));
        // Environment 1 is carried into the request as tpAmb 1.
        assertTrue(Ambiente.retorno(16, "xmlInut").contains("<tpAmb>1</tpAmb>"));
        // An unknown state code stops the job with an exception instead of a logged error.
        assertEquals("Estado não pode ser Nulo.", assertThrows(IllegalArgumentException.class,
                () -> TransmiteNfeController.inutilizacaoNfe4(inutilizacao(17, "2", "99", "000000100000000110"))).getMessage());
    }

    @Test
    void mdfeConfiguraEstadoEAmbiente() throws Exception {
        MDFeController.enviarLoteXML(GSON.fromJson("{\"id\":5,\"tipo\":5,\"ambiente\":\"1\",\"estado\":\"35\"}", Temp.class));
        assertTrue(log().contains("Iniciando envio"));
        // The second model has an unknown state and no tipo; any exception passes.
        assertThrows(Exception.class, () -> MDFeController.enviarLoteXML(GSON.fromJson("{\"id\":5,\"ambiente\":\"2\",\"estado\":\"99\"}", Temp.class)));
    }
}
