/*
 * Client for the NF-e part of the web API: getXMLNFe downloads a batch XML with Apache HttpClient,
 * and each postXML method sends one result through post. Every URL is APIUtil.endPoint +
 * APIUtil.NFe + a path, so changing either static field redirects all calls. Failures go to
 * frmGerenciador.frame.logArea instead of being thrown, so that frame must exist before any call;
 * a failed download returns "" and a failed post returns normally.
 */
package br.com.elrizo.nfe4.resource;

import Aplicacao.frmGerenciador;

import br.com.elrizo.nfe4.util.APIUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Parte NF-e da API: baixa o lote e envia cada retorno. Como em TempResource, cada falha é escrita
 * no log e devolve um resultado vazio.
 */
public class NFeResource {

    /**
     * Baixa o XML do lote para a pasta NFe com o nome dado pelo servidor e devolve o caminho, ou ""
     * em caso de falha.
     */
    public static String getXMLNFe(long idNfe) {
        // A new client per call; the finally block shuts its connection manager down on every
        // path.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet getRequest = new HttpGet(APIUtil.endPoint + APIUtil.NFe + "getXmlNfe?nfeid=" + idNfe);
            getRequest.addHeader("accept", "application/xml");
            HttpResponse response = httpClient.execute(getRequest);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new RuntimeException("Failed : HTTP error code : " + response.getStatusLine().getStatusCode());
            }
            // The saved name comes from the filename parameter of Content-Disposition; a missing
            // header or parameter throws and ends in the catch like any other failure.
            HeaderElement[] elementos = response.getHeaders("Content-Disposition")[0].getElements();
            String nomeArquivo = elementos[0].getParameterByName("filename").getValue();
            // Both paths are canonical so ".." is resolved before the check: "../x" becomes the
            // parent of NFe plus x, which does not start with the NFe path, and "." becomes the
            // folder itself, caught by the equals test.
            File pastaNFe = new File("NFe").getCanonicalFile();
            File arquivo = new File(pastaNFe, nomeArquivo).getCanonicalFile();
            // Nomes que saem da pasta NFe, como "../x", são recusados antes de gravar.
            if (!arquivo.toPath().startsWith(pastaNFe.toPath()) || arquivo.equals(pastaNFe)) {
                throw new RuntimeException("Nome de arquivo inválido : " + nomeArquivo);
            }
            try (InputStream inputStream = response.getEntity().getContent()) {
                Files.copy(inputStream, arquivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // A relative path built from the server's name, e.g. "NFe/1.xml" for filename 1.xml.
            return "NFe/" + nomeArquivo;
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * The id goes into the path, so postXMLAssinado(7, xml) posts to 7/xmlAssinado; the rejection
     * posts carry JSON and no id in the path.
     */
    public static void postXMLAssinado(long idNfe, String xml) throws UnsupportedEncodingException {
        post(idNfe + "/xmlAssinado", xml, "application/xml");
    }

    public static void postXMLRecibo(long idNfe, String xml) throws UnsupportedEncodingException {
        post(idNfe + "/xmlRecibo", xml, "application/xml");
    }

    public static void postXMLConsulta(long idNfe, String xml) throws UnsupportedEncodingException {
        post(idNfe + "/xmlConsulta", xml, "application/xml");
    }

    public static void postXMLValidacao(long idNfe, String json) throws UnsupportedEncodingException {
        post(idNfe + "/xmlValidacao", json, "application/json");
    }

    public static void postXMLCancelado(long idEvento, String xml) throws UnsupportedEncodingException {
        post(idEvento + "/xmlCancelado", xml, "application/xml");
    }

    public static void postXMLCanceladoRejeicao(String json) throws UnsupportedEncodingException {
        post("xmlCanceladoRejeicao", json, "application/json");
    }

    public static void postXMLCorrigido(long idEvento, String xml) throws UnsupportedEncodingException {
        post(idEvento + "/xmlCorrigido", xml, "application/xml");
    }

    public static void postXMLxmlCorrecaoProc(long idEvento, String xml) throws UnsupportedEncodingException {
        post(idEvento + "/xmlCorrecaoProc", xml, "application/xml");
    }

    public static void postXMLCorrigidoRejeicao(String json) throws UnsupportedEncodingException {
        post("xmlCorrigidoRejeicao", json, "application/json");
    }

    /**
     * Here the XML comes before the id.
     */
    public static void postXMLInut(String xml, long idInutilizacao) throws UnsupportedEncodingException {
        post(idInutilizacao + "/xmlInut", xml, "application/xml");
    }

    public static void postXMLInutRejeitado(String json) throws UnsupportedEncodingException {
        post("xmlInutRejeitado", json, "application/json");
    }

    /**
     * Envia o corpo em UTF-8 para APIUtil.endPoint + APIUtil.NFe + caminho; uma resposta fora de 2xx
     * vai para o log.
     */
    private static void post(String caminho, String corpo, String tipo) throws UnsupportedEncodingException {
        // Encoding happens outside the try, so UnsupportedEncodingException, or a
        // NullPointerException for a null body, reaches the caller; later failures are only
        // logged.
        byte[] dados = corpo.getBytes("UTF-8");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(APIUtil.endPoint + APIUtil.NFe + caminho).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", tipo);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(dados);
            }
            int codigo = conn.getResponseCode();
            // Any 2xx passes; a 404 on 1/xmlConsulta logs "Retorno 1/xmlConsulta: 404".
            if (codigo / 100 != 2) {
                log("Retorno " + caminho + ": " + codigo);
            }
            conn.disconnect();
        } catch (Exception e) {
            log(e.getMessage());
        }
    }

    private static void log(String mensagem) {
        frmGerenciador.frame.logArea.append(mensagem + "\n");
        // Moving the caret to the last character scrolls to the newest line; the appended "\n"
        // keeps the length at least 1, so the position is never negative.
        frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
    }
}
