/*
 * Runs SAT operations through the SAT singleton. Each call takes a fresh session number from
 * getNumeroSessao and sends it with codigoAtivacao to the native call. For sales and
 * cancellations, procuraCampo reads fields from the pipe-separated reply, and the XML in field 7
 * is Base64-decoded when field 2 holds the success code. Session numbers are kept in
 * numerosessao.txt in the working directory, which every instance shares. Errors are printed or
 * swallowed, so callers see null, the raw reply or an empty string.
 */
package br.com.elrizo.sat.controller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

public class SATController {

    /**
     * Read on each call, so assigning it before an operation changes the code sent to the device.
     */
    public String codigoAtivacao = "123456789";
    /**
     * Only the first SAT.getInstance call uses this path, until SAT.clearSAT resets the singleton.
     */
    public String bibliotecaSAT = "./sat.dll";
    // Dados da Consulta do Status Operacional   
    private String dadosConsultaStatus;
    /**
     * Holds the latest ConsultarSAT reply and is overwritten on every call, with null after a
     * failure.
     */
    private String dadosConsultaSAT;
    private static final String CHAVE_NUMERO_SESSAO = "CHAVE_NUMERO_SESSAO";

    /**
     * On failure the error is printed and null is returned, never an earlier result.
     */
    public String consultarStatusOperacional() {
        // Consulta status operacional   
        try {
            SAT sat = SAT.getInstance(bibliotecaSAT);
            dadosConsultaStatus = sat.ConsultarStatusOperacional(getNumeroSessao(), codigoAtivacao);
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            dadosConsultaStatus = null;
        }
        return dadosConsultaStatus;
    }

    public String consultaSAT() {
        // Consulta o SAT   
        try {
            SAT sat = SAT.getInstance(bibliotecaSAT);
            dadosConsultaSAT = sat.ConsultarSAT(getNumeroSessao());
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
            dadosConsultaSAT = null;
        }
        return dadosConsultaSAT;
    }

    /**
     * Reads the whole sale file and sends it as a string decoded with the platform default
     * charset. It returns the decoded XML when field 2 is "06000" and the raw reply for any other
     * code. A missing file, a session-number failure or a native error yields "".
     */
    public String enviarDadosVenda(String arquivoDadosVenda) {
        try {
            byte[] buffer = new byte[512];
            int quantidadeLida = 0;
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            FileInputStream fis = new FileInputStream(new File(arquivoDadosVenda));
            while ((quantidadeLida = fis.read(buffer)) > 0) {
                bao.write(buffer, 0, quantidadeLida);
            }
            fis.close();
            buffer = bao.toByteArray();
            bao.close();
            SAT sat = SAT.getInstance(bibliotecaSAT);
            String retorno = sat.EnviarDadosVenda(getNumeroSessao(), codigoAtivacao, new String(buffer));
            String codigo = procuraCampo(retorno, 2);
            // For a reply "123|06000|..." procuraCampo(retorno, 2) yields "06000", the second
            // field counted from 1.
            if (codigo != null && codigo.equals("06000")) {
                String xmlNota = procuraCampo(retorno, 7);
                xmlNota = StringUtils.newStringUtf8(Base64.decodeBase64(xmlNota.getBytes()));
                return xmlNota;
            }
            return retorno;
        } catch (Exception | UnsatisfiedLinkError e) {
            return "";
        }
    }

    /**
     * Returns the decoded cancellation XML only when field 2 is "07000"; any other code, and every
     * exception, leaves the initial "".
     */
    public String cancelaVenda(String xml, String chave) {
        String xmlNota = "";
        try {
            SAT sat = SAT.getInstance(bibliotecaSAT);
            String retorno = sat.CancelarUltimaVenda(getNumeroSessao(), codigoAtivacao, chave, xml);
            String codigo = procuraCampo(retorno, 2);
            if (codigo != null && codigo.equals("07000")) {
                xmlNota = procuraCampo(retorno, 7);
                xmlNota = StringUtils.newStringUtf8(Base64.decodeBase64(xmlNota.getBytes()));
            }
        } catch (Exception | UnsatisfiedLinkError e) {
        }
        return xmlNota;
    }

    /**
     * Returns the numero-th '|'-separated field, counting from 1. For "a||b" with numero 2 it
     * returns "". When numero is past the last separator it returns the last field: "a|b" gives
     * "b" for both 2 and 5. A null reply throws inside the try, is printed, and yields "".
     */
    private String procuraCampo(String resposta, int numero) {
        String campo = "";
        String proximos;
        int contador = 0;
        int termino;
        try {
            for (int i = 0; i < resposta.length(); i++) {
                if (resposta.charAt(i) == '|') {
                    contador++;
                    if (contador == numero) {
                        return campo;
                    }
                    campo = "";
                    continue;
                }
                proximos = resposta.substring(i);
                termino = proximos.indexOf("|");
                if (termino > -1) {
                    campo = resposta.substring(i, i + termino);
                } else {
                    campo = proximos;
                }
                // Jumps i to the last character of the field, so the loop's i++ lands on the next
                // '|'; a field reached here has at least one character, so i never moves
                // backwards.
                i += campo.length() - 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return campo;
    }

    /**
     * Returns the stored number and persists it plus one, so each call yields a new session. Near
     * 999999 the value wraps: a stored 999998 returns 0 and stores 1. A session file that cannot be
     * read, parsed or written throws, so no number is used twice.
     */
    private int getNumeroSessao() {
        int numeroSessao = 0;
        try {
            // A new file is empty, so no property is found and numbering starts at 0.
            if (!new File("numerosessao.txt").exists()) {
                new File("numerosessao.txt").createNewFile();
            }
            FileInputStream fis = new FileInputStream(new File("numerosessao.txt"));
            Properties prop = new Properties();
            prop.load(fis);
            fis.close();
            String numero = prop.getProperty(CHAVE_NUMERO_SESSAO);
            if (numero != null && !numero.trim().equals("")) {
                numeroSessao = Integer.parseInt(numero);
            }
            if (numeroSessao + 1 >= 999999) {
                numeroSessao = 0;
            }
            FileOutputStream fos = new FileOutputStream(new File("numerosessao.txt"));
            prop.setProperty(CHAVE_NUMERO_SESSAO, String.valueOf(numeroSessao + 1));
            prop.store(fos, "Arquivo de configuração");
            fos.close();
        } catch (Exception e) {
            throw new IllegalStateException("Número de sessão indisponível: " + e.getMessage(), e);
        }
        return numeroSessao;
    }
}
