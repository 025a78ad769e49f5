/*
 * Sends DadosXml to the NFe "2/xmlAssinado" endpoint and prints the response body line by line.
 * The method is GET when DadosXml is empty and POST otherwise, and the body is written as UTF-8
 * before the response is read.
 */
package Exemplos;

import br.com.elrizo.nfe4.util.APIUtil;
import br.com.swconsultoria.nfe.exception.NfeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendPost {

    @SuppressWarnings({"resource", "CallToPrintln"})
    public static void main(String[] args) throws IOException, NfeException {

        String DadosXml = "";

        URL url = new URL(APIUtil.endPoint + APIUtil.NFe + "2/xmlAssinado");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setDoOutput(true);
        
        if(DadosXml.isEmpty()){
            conn.setRequestMethod("GET");
        }else{
           conn.setRequestMethod("POST"); 
        }
         
        conn.setRequestProperty("Content-Type", "application/xml");
        OutputStream out = conn.getOutputStream();
        // Closing the writer ends the request body before getInputStream reads the reply.
        try (Writer w = new OutputStreamWriter(out, "UTF-8")) {
            w.write(DadosXml);
        }

        try {
            BufferedReader br1 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String output;
            System.out.println("Output from Server .... \n");
            while ((output = br1.readLine()) != null) {
                System.out.println(output);
            }
        } catch (IOException ex) {
            conn.disconnect();
            throw ex;
        }
        conn.disconnect();
    }
}
