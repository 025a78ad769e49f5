/*
 * Talks to the configured API: objLista fetches the list of pending documents as JSON, and getXML
 * downloads one document's XML into the local MDFe folder. Both build their URLs from
 * APIUtil.endPoint followed by APIUtil.Padrao and report to the shared GUI log area. objLista uses
 * HttpURLConnection with Gson, while getXML uses Apache HttpClient and takes the file name from
 * the Content-Disposition header. Neither method throws: each failure is logged, and the caller
 * gets an empty list or an empty string, which it has to treat as failure.
 */
package br.com.elrizo.nfe4.resource;

import Aplicacao.frmGerenciador;

import br.com.elrizo.model.Temp;
import br.com.elrizo.nfe4.util.APIUtil;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TempResource {

    //listar NFEs utilizando um Json
    public static List<Temp> objLista(String token) {
        List<Temp> documentosList = new ArrayList<>();
        HttpURLConnection conn = null;
        try {

            // Once the log passes 3000 characters it is cleared, which keeps the log bounded
            // across repeated calls; update with getGraphics repaints it immediately.
            if (frmGerenciador.frame.logArea.getText().length() > 3000) {
                frmGerenciador.frame.logArea.setText("");
                frmGerenciador.frame.logArea.setCaretPosition(0);
                frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
            }

            // The token is appended without URL encoding, so the result has the form endPoint +
            // "a3/?token=abc".
            URL url = new URL(APIUtil.endPoint + "" + APIUtil.Padrao + "?token=" + token + "");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");

            if (conn.getResponseCode() == 200) {
            }

            String json = "";
            // HttpURLConnection throws from getInputStream on error status codes, so a 4xx or 5xx
            // reply goes to the outer catch and returns an empty list.
            BufferedReader br1 = new BufferedReader(new InputStreamReader((conn.getInputStream())));
            String output;
            // This runs only after the stream has opened, so a failing status code is never logged
            // here; the exception message is logged instead.
            frmGerenciador.frame.logArea.append("Retorno de notas: " + conn.getResponseCode() + "\n");
            frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
            frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
            System.out.println("Output from Server .... \n");
            // Lines are joined without their line breaks, which JSON parsing tolerates.
            while ((output = br1.readLine()) != null) {
                json += output;
            }

            // An empty body keeps the empty list. A JSON parse failure is logged and also leaves
            // the list empty, while a JSON null literal makes fromJson return null.
            if (json.length() > 0) {
                try {
                    Gson gson = new Gson();
                    Type documentosListType = new TypeToken<ArrayList<Temp>>() {
                    }.getType();
                    documentosList = gson.fromJson(json, documentosListType);
                } catch (Exception e) {
                    frmGerenciador.frame.logArea.append(e.getMessage() + "\n");
                }
            }

            return documentosList;
        } catch (Exception e) {
            frmGerenciador.frame.logArea.append(e.getMessage() + "\n");
            frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
            frmGerenciador.frame.logArea.update(frmGerenciador.frame.logArea.getGraphics());
            // Each failure returns a fresh empty list, so callers never receive null from this
            // path.
            return new ArrayList<>();
        } finally {
            // The connection is released on every path, including early returns and exceptions.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns the relative path "MDFe/" + filename, or "" after any failure. The MDFe folder must
     * already exist, because createNewFile does not create parent folders and throws IOException
     * when they are missing.
     */
    public static String getXML(long idDoc, int tipo) {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {

            frmGerenciador.frame.logArea.append("BAIXANDO XML\n");

            String filename = null;
            File fileTemp;
            String caminhoArquivo;
            byte[] content;
            // For idDoc 42 and tipo 1 the request goes to endPoint +
            // "a3/busca-xml?docId=42&tipo=1".
            HttpGet getRequest = new HttpGet(APIUtil.endPoint + "" + APIUtil.Padrao + "busca-xml?docId=" + idDoc + "&tipo=" + tipo);
            getRequest.addHeader("accept", "application/xml");

            HttpResponse response = httpClient.execute(getRequest);

            // This exception is caught below like any other, so a non-200 reply ends with the
            // message logged and "" returned.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new RuntimeException("Failed : HTTP error code : "
                        + response.getStatusLine().getStatusCode());
            }
            Header[] disposicao = response.getHeaders("Content-Disposition");
            // A reply without Content-Disposition makes disposicao[0] throw
            // ArrayIndexOutOfBoundsException, and a header without a filename parameter makes the
            // next getValue throw NullPointerException; both end in the catch.
            HeaderElement[] elementos = disposicao[0].getElements();
            // Tamanho doo arquivo baixado     
            long tamanho = response.getEntity().getContentLength();
            // Vetor de bytes para salvar conteudo do arquivo (tamanho desconhecido ou vazio usa um bloco fixo)

            content = new byte[tamanho > 0 ? (int) tamanho : 4096];
            filename = elementos[0].getParameterByName("filename").getValue();
            File pastaMDFe = new File("MDFe");
            fileTemp = new File("MDFe/" + filename);
            // Canonical paths resolve "..", so a name such as "../x.xml" points outside MDFe and
            // is rejected. The separator suffix keeps a sibling folder like "MDFe2" from passing
            // the prefix test.
            if (!fileTemp.getCanonicalPath().startsWith(pastaMDFe.getCanonicalPath() + File.separator)) {
                throw new RuntimeException("Nome de arquivo invalido: " + filename);
            }
            caminhoArquivo = "MDFe/" + filename;
            // If the file already exists, createNewFile returns false and the FileOutputStream
            // below overwrites it.
            fileTemp.createNewFile();
            // Array para salvar informacoes do buffer
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Nimoro de bytes lidos
            int nRead;

            // Leitura dos bytes do arquivo
            InputStream inputStream = response.getEntity().getContent();
            // content serves only as the read chunk, and the whole body builds up in buffer. The
            // array written to disk therefore has the length actually read, not the declared
            // Content-Length.
            while ((nRead = inputStream.read(content, 0, content.length)) != -1) {
                buffer.write(content, 0, nRead);
            }
            buffer.flush();
            content = buffer.toByteArray();

            FileOutputStream fos = new FileOutputStream(fileTemp);
            DataOutputStream outputStream = new DataOutputStream(fos);
            outputStream.write(content);
            outputStream.flush();
            outputStream.close();

            return caminhoArquivo;
        } catch (Exception e) {
            frmGerenciador.frame.logArea.append(e.getMessage() + "\n");
            frmGerenciador.frame.logArea.setCaretPosition(frmGerenciador.frame.logArea.getText().length() - 1);
            e.printStackTrace();
            return "";
        } finally {
            // Shutting down the connection manager frees the client's connections on success and
            // on failure alike.
            httpClient.getConnectionManager().shutdown();
        }
    }
}
