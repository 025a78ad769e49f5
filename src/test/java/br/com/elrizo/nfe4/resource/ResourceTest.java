/*
 * Checks how TempResource and NFeResource behave on a stopped API, an unknown token, HTTP 404 and
 * a file name that points outside the download folder. Each failure shows up as an empty result
 * plus a log line, not as an exception.
 */
package br.com.elrizo.nfe4.resource;

import static org.junit.jupiter.api.Assertions.*;

import Aplicacao.frmGerenciador;

import br.com.elrizo.nfe4.util.APIUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Ambiente;

/**
 * The error paths of the web API client.
 */
class ResourceTest {

    @BeforeAll
    static void inicia() throws Exception {
        Ambiente.inicia();
    }

    private static String log() {
        return frmGerenciador.frame.logArea.getText();
    }

    @Test
    void listaComServidorForaOuTokenDesconhecido() throws Exception {
        // The token 12345678000195 has two pending items; an unknown token gets an empty list.
        assertEquals(2, TempResource.objLista("12345678000195").size());
        assertTrue(TempResource.objLista("99999999000199").isEmpty());
        Ambiente.paraApi();
        try {
            assertTrue(TempResource.objLista("12345678000195").isEmpty());
            assertTrue(log().contains("Connection refused"), log());
            // With the API down the post must return normally and the download return "".
            NFeResource.postXMLConsulta(1, "<x/>");
            assertEquals("", NFeResource.getXMLNFe(1));
        } finally {
            Ambiente.reiniciaApi();
        }
    }

    @Test
    void downloadsDoServidor() throws Exception {
        assertEquals("NFe/1.xml", NFeResource.getXMLNFe(1));
        assertEquals("", NFeResource.getXMLNFe(404));
        assertTrue(log().contains("Failed : HTTP error code : 404"));
        // Tipo 5 downloads go to the MDFe folder.
        assertEquals("MDFe/5.xml", TempResource.getXML(5, 5));
        assertEquals("", TempResource.getXML(404, 5));
    }

    @Test
    void nomeDeArquivoForaDaPasta() throws Exception {
        // Port 0 lets the system choose a free port; the server answers every path with a file
        // named "../fora.xml".
        HttpServer malicioso = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        malicioso.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"../fora.xml\"");
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write("<x/>".getBytes());
            ex.close();
        });
        malicioso.start();
        String endPoint = APIUtil.endPoint;
        APIUtil.endPoint = "http://127.0.0.1:" + malicioso.getAddress().getPort() + "/";
        try {
            assertEquals("", NFeResource.getXMLNFe(1));
            assertTrue(log().contains("Nome de arquivo inválido : ../fora.xml"));
            assertEquals("", TempResource.getXML(1, 5));
            // TempResource logs the same refusal with different wording.
            assertTrue(log().contains("Nome de arquivo invalido: ../fora.xml"));
            // Neither download created fora.xml in the working directory, the parent of NFe.
            assertFalse(new File("fora.xml").exists());
        } finally {
            APIUtil.endPoint = endPoint;
            malicioso.stop(0);
        }
    }
}
