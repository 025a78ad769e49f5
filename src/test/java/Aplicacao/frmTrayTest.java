/*
 * Starts the tray program through main after Ambiente.inicia brings up the local servers, then
 * checks the status fields in CarregaXml and the log area. The tests share static state, so values
 * one test sets, such as CarregaXml.Tempo, stay for the other.
 */
package Aplicacao;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Ambiente;

/**
 * The program started as a user starts it, against the web API and SEFAZ stand-ins.
 */
class frmTrayTest {

    @BeforeAll
    static void inicia() throws Exception {
        Ambiente.inicia();
    }

    /**
     * Polls every 100 ms up to 400 times, about 40 seconds, then asserts once more so a timeout
     * fails the test.
     */
    private static void espera(java.util.function.BooleanSupplier condicao) throws Exception {
        for (int i = 0; i < 400 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condicao.getAsBoolean());
    }

    @Test
    void iniciaEProcessaOsPendentes() throws Exception {
        // A 2-second countdown makes the first poll come soon.
        CarregaXml.Tempo = "2";
        CarregaXml.TempoRestante = "2";
        frmTray.main(new String[0]);
        espera(() -> frmTray.TrayForm.isShowing());
        // One poll: the NF-e is authorised and its results posted, the MDF-e downloaded.
        espera(() -> new File("MDFe/5.xml").isFile());
        espera(() -> frmGerenciador.frame.logArea.getText().contains("Iniciando envio"));
        assertTrue(Ambiente.retorno(1, "xmlConsulta").contains("<cStat>100</cStat>"));
        assertTrue(frmGerenciador.frame.logArea.getText().contains("Autorizado o uso da NF-e"));
        assertEquals("5", CarregaXml.NumeroNF);
        assertEquals("MDF-e", CarregaXml.Acao);
        // Items with a result leave the list; the count starts again.
        assertTrue(br.com.elrizo.nfe4.resource.TempResource.objLista(CarregaXml.ChaveAcesso).stream().noneMatch(t -> t.getId() == 1));
        // Passes once TempoRestante is no longer "0", that is, once the countdown has restarted.
        espera(() -> !CarregaXml.TempoRestante.equals("0"));
    }

    @Test
    void statusVerdeEVermelho() throws Exception {
        frmTray.TrayForm.verificaStatus();
        assertEquals("", CarregaXml.NumeroNF);
        // With the API stopped, verificaStatus takes its error branch; the finally block restarts
        // the API for later tests.
        Ambiente.paraApi();
        try {
            frmTray.TrayForm.verificaStatus();
            assertEquals(" 0 ", CarregaXml.NumeroNF);
            assertEquals("Verifique sua conexão com internet...", CarregaXml.Processo);
            assertEquals("ERRO", CarregaXml.Acao);
        } finally {
            Ambiente.reiniciaApi();
        }
    }
}
