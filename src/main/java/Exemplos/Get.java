/*
 * Downloads one NFe XML from the API and saves it under the NFe folder of the working directory.
 * It sends a GET for id 1, requires HTTP 200, takes the file name from the Content-Disposition
 * header, checks that the name resolves inside the folder, reads the whole body into memory and
 * writes it out. Any exception is caught and printed.
 */
package Exemplos;

import br.com.elrizo.nfe4.util.APIUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Get {

    public static void main(String[] args) {
        try {
            String filename = null;

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(APIUtil.endPoint + "" + APIUtil.NFe + "getXmlNfe?nfeid=1");
            getRequest.addHeader("accept", "application/xml");

            HttpResponse response = httpClient.execute(getRequest);

            // A non-200 status throws, which the catch below prints, so no file is written.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new RuntimeException("Failed : HTTP error code : "
                        + response.getStatusLine().getStatusCode());
            }

            Header[] disposicao;
            disposicao = response.getHeaders("Content-Disposition");

            HeaderElement[] elementos;
            // Assumes a Content-Disposition header exists; without it disposicao[0] throws.
            elementos = disposicao[0].getElements();

            long tamanho;
            byte[] content = null;

            tamanho = response.getEntity().getContentLength();
            // The read buffer size comes from Content-Length; an unknown length (-1) or an empty
            // body uses a fixed block.
            content = new byte[tamanho > 0 ? (int) tamanho : 4096];

            File fileTemp = null;

            File pastaNFe = new File("NFe").getCanonicalFile();
            // getParameterByName returns null when the header has no filename parameter, and the
            // getValue call then throws.
            String nomeArquivo = elementos[0].getParameterByName("filename").getValue();
            fileTemp = new File(pastaNFe, nomeArquivo).getCanonicalFile();
            // Both paths are canonical, so a name such as "../x.xml" resolves outside NFe and is
            // rejected, as is a name that resolves to the folder itself.
            if (!fileTemp.toPath().startsWith(pastaNFe.toPath()) || fileTemp.equals(pastaNFe)) {
                throw new RuntimeException("Nome de arquivo inválido : " + nomeArquivo);
            }
            // createNewFile leaves an existing file alone; the FileOutputStream below then
            // replaces its contents.
            fileTemp.createNewFile();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int nRead;

            InputStream inputStream = response.getEntity().getContent();
            // Reads in chunks of content.length until read returns -1; the whole body is collected
            // in buffer before anything is written to disk.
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

            httpClient.getConnectionManager().shutdown();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
