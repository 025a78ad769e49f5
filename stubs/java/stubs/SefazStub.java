// Stand-in for SEFAZ: an HTTPS SOAP 1.2 server on loopback answering the NF-e services the program calls.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Services, told apart by the namespace of the SOAP body's element, which the address must name:
 * NFeAutorizacao4 (batch received, new receipt, or refused when an NF-e lacks a required group),
 * NFeRetAutorizacao4 (a known receipt's batch processed, each NF-e authorised by its chave, or
 * rejected as a duplicate of an earlier receipt; an unknown receipt is rejected),
 * NFeRecepcaoEvento4 and the older RecepcaoEvento (each event registered and linked to an
 * authorised NF-e, else rejected; a batch whose xJust or xCorrecao is under 15 characters is
 * refused), NfeInutilizacao4 and the older NfeInutilizacao2 (the range voided, or rejected when it
 * overlaps an earlier void). State is kept in memory.
 * Start (as root, for port 443): java -cp target/classes stubs.SefazStub [PORT]
 */
public class SefazStub {

    private static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    private static final String WSDL = "http://www.portalfiscal.inf.br/nfe/wsdl/";
    private final AtomicLong sequencia = new AtomicLong(1);
    /** Receipt number to the chaves of its batch. */
    private final Map<String, List<String>> recibos = new ConcurrentHashMap<>();
    /** Authorised chave to the receipt that authorised it. */
    private final Map<String, String> autorizadas = new ConcurrentHashMap<>();
    /** Voided ranges: "CNPJ|mod|serie" to {first, last} pairs. */
    private final Map<String, List<long[]>> inutilizadas = new ConcurrentHashMap<>();

    public static HttpsServer inicia(int porta) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/certs/sefaz.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        // No client certificate is requested, while SEFAZ demands one in the TLS handshake and
        // refuses connections without it.
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        SefazStub sefaz = new SefazStub();
        server.createContext("/", sefaz::atende);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        inicia(porta);
        System.out.println("SEFAZ stand-in on https://127.0.0.1:" + porta + "/");
    }

    private void atende(HttpExchange ex) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document soap = dbf.newDocumentBuilder().parse(ex.getRequestBody());
            Element dadosMsg = primeiroFilho((Element) soap.getElementsByTagNameNS("*", "Body").item(0));
            Element pedido = primeiroFilho(dadosMsg);
            String servico = dadosMsg.getNamespaceURI().substring(WSDL.length());
            if (!ex.getRequestURI().getPath().toLowerCase().contains(servico.toLowerCase())) {
                throw new IllegalArgumentException("Serviço " + servico + " não atendido em " + ex.getRequestURI().getPath());
            }
            String cabecUF = texto(soap.getDocumentElement(), "cUF");
            String resultado;
            String corpo;
            switch (servico) {
                case "NFeAutorizacao4":
                    resultado = "nfeResultMsg";
                    corpo = autorizacao(pedido);
                    break;
                case "NFeRetAutorizacao4":
                    resultado = "nfeResultMsg";
                    corpo = retAutorizacao(pedido);
                    break;
                case "NFeRecepcaoEvento4":
                    resultado = "nfeResultMsg";
                    corpo = evento(pedido, null);
                    break;
                case "RecepcaoEvento":
                    resultado = "nfeRecepcaoEventoResult";
                    corpo = evento(pedido, cabecUF);
                    break;
                case "NFeInutilizacao4":
                    resultado = "nfeResultMsg";
                    corpo = inutilizacao(pedido, "4.00");
                    break;
                case "NfeInutilizacao2":
                    resultado = "nfeInutilizacaoNF2Result";
                    corpo = inutilizacao(pedido, "3.10");
                    break;
                default:
                    throw new IllegalArgumentException("Serviço desconhecido: " + servico);
            }
            responde(ex, 200, "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><"
                    + resultado + " xmlns=\"" + dadosMsg.getNamespaceURI() + "\">" + corpo + "</" + resultado
                    + "></soap:Body></soap:Envelope>");
        } catch (Exception e) {
            responde(ex, 500, "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><soap:Fault>"
                    + "<soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"pt\">"
                    + e + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>");
        }
    }

    private String autorizacao(Element enviNFe) {
        NodeList infNFes = enviNFe.getElementsByTagNameNS(NFE, "infNFe");
        List<String> chaves = new ArrayList<>();
        boolean faltaGrupo = false;
        for (int i = 0; i < infNFes.getLength(); i++) {
            chaves.add(((Element) infNFes.item(i)).getAttribute("Id").replace("NFe", ""));
            // Only checks that each infNFe holds these six groups; SEFAZ also validates the
            // schema, the signature and its business rules before it accepts a batch.
            for (String grupo : new String[] {"ide", "emit", "det", "total", "transp", "pag"}) {
                faltaGrupo |= texto((Element) infNFes.item(i), grupo) == null;
            }
        }
        String cUF = chaves.isEmpty() ? "35" : chaves.get(0).substring(0, 2);
        String tpAmb = texto(enviNFe, "tpAmb");
        if (chaves.isEmpty() || faltaGrupo) {
            return "<retEnviNFe xmlns=\"" + NFE + "\" versao=\"4.00\"><tpAmb>" + tpAmb + "</tpAmb><verAplic>STUB</verAplic>"
                    + "<cStat>225</cStat><xMotivo>Rejeição: Falha no Schema XML do lote de NFe</xMotivo><cUF>" + cUF
                    + "</cUF><dhRecbto>" + agora() + "</dhRecbto></retEnviNFe>";
        }
        String nRec = String.format("%s1%012d", cUF, sequencia.getAndIncrement());
        recibos.put(nRec, chaves);
        return "<retEnviNFe xmlns=\"" + NFE + "\" versao=\"4.00\"><tpAmb>" + tpAmb + "</tpAmb><verAplic>STUB</verAplic>"
                + "<cStat>103</cStat><xMotivo>Lote recebido com sucesso</xMotivo><cUF>" + cUF + "</cUF><dhRecbto>" + agora()
                + "</dhRecbto><infRec><nRec>" + nRec + "</nRec><tMed>1</tMed></infRec></retEnviNFe>";
    }

    private String retAutorizacao(Element consReciNFe) {
        String nRec = texto(consReciNFe, "nRec");
        String tpAmb = texto(consReciNFe, "tpAmb");
        String cUF = nRec.length() > 2 ? nRec.substring(0, 2) : "35";
        List<String> chaves = recibos.get(nRec);
        StringBuilder sb = new StringBuilder("<retConsReciNFe xmlns=\"" + NFE + "\" versao=\"4.00\"><tpAmb>" + tpAmb
                + "</tpAmb><verAplic>STUB</verAplic><nRec>" + nRec + "</nRec>");
        if (chaves == null) {
            return sb.append("<cStat>106</cStat><xMotivo>Rejeição: Lote não localizado</xMotivo><cUF>").append(cUF)
                    .append("</cUF><dhRecbto>").append(agora()).append("</dhRecbto></retConsReciNFe>").toString();
        }
        sb.append("<cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>").append(cUF).append("</cUF><dhRecbto>")
                .append(agora()).append("</dhRecbto>");
        for (String chave : chaves) {
            String anterior = autorizadas.putIfAbsent(chave, nRec);
            sb.append("<protNFe versao=\"4.00\"><infProt><tpAmb>").append(tpAmb).append("</tpAmb><verAplic>STUB</verAplic><chNFe>")
                    .append(chave).append("</chNFe><dhRecbto>").append(agora()).append("</dhRecbto>");
            if (anterior == null || anterior.equals(nRec)) {
                // Each query of the same receipt draws a fresh nProt from the sequence, whereas
                // SEFAZ answers a repeated query with the protocol it gave the first time.
                sb.append("<nProt>").append(protocolo(cUF)).append("</nProt><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo>");
            } else {
                sb.append("<cStat>204</cStat><xMotivo>Rejeição: Duplicidade de NF-e [nRec:").append(anterior).append("]</xMotivo>");
            }
            sb.append("</infProt></protNFe>");
        }
        return sb.append("</retConsReciNFe>").toString();
    }

    private String evento(Element envEvento, String cabecUF) {
        NodeList infEventos = envEvento.getElementsByTagNameNS(NFE, "infEvento");
        String cOrgao = cabecUF;
        String tpAmb = "";
        for (String justificativa : new String[] {texto(envEvento, "xJust"), texto(envEvento, "xCorrecao")}) {
            if (justificativa != null && justificativa.length() < 15) {
                return "<retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\"><idLote>" + texto(envEvento, "idLote") + "</idLote><tpAmb>"
                        + texto(envEvento, "tpAmb") + "</tpAmb><verAplic>STUB</verAplic><cOrgao>" + texto(envEvento, "cOrgao")
                        + "</cOrgao><cStat>215</cStat><xMotivo>Rejeição: Falha no schema XML</xMotivo></retEnvEvento>";
            }
        }
        StringBuilder retornos = new StringBuilder();
        for (int i = 0; i < infEventos.getLength(); i++) {
            Element inf = (Element) infEventos.item(i);
            String chave = texto(inf, "chNFe");
            String tpEvento = texto(inf, "tpEvento");
            tpAmb = texto(inf, "tpAmb");
            cOrgao = cOrgao != null ? cOrgao : texto(inf, "cOrgao");
            String cStat;
            String xMotivo;
            String nProt = "";
            // A second cancellation, or a correction after a cancellation, is registered again
            // with 135 here. SEFAZ rejects a duplicate event and events on a cancelled NF-e, and
            // it also checks the event signature, which is not read here.
            if (!autorizadas.containsKey(chave)) {
                cStat = "494";
                xMotivo = "Rejeição: Chave de Acesso inexistente";
            } else if (!tpEvento.equals("110111") && !tpEvento.equals("110110")) {
                cStat = "490";
                xMotivo = "Rejeição: Tipo do evento inválido";
            } else {
                cStat = "135";
                xMotivo = "Evento registrado e vinculado a NF-e";
                nProt = "<nProt>" + protocolo(chave.substring(0, 2)) + "</nProt>";
            }
            retornos.append("<retEvento versao=\"1.00\"><infEvento><tpAmb>").append(tpAmb).append("</tpAmb><verAplic>STUB</verAplic><cOrgao>")
                    .append(texto(inf, "cOrgao")).append("</cOrgao><cStat>").append(cStat).append("</cStat><xMotivo>").append(xMotivo)
                    .append("</xMotivo><chNFe>").append(chave).append("</chNFe><tpEvento>").append(tpEvento).append("</tpEvento><nSeqEvento>")
                    .append(texto(inf, "nSeqEvento")).append("</nSeqEvento><dhRegEvento>").append(agora()).append("</dhRegEvento>")
                    .append(nProt).append("</infEvento></retEvento>");
        }
        return "<retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\"><idLote>" + texto(envEvento, "idLote") + "</idLote><tpAmb>" + tpAmb
                + "</tpAmb><verAplic>STUB</verAplic><cOrgao>" + cOrgao + "</cOrgao><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>"
                + retornos + "</retEnvEvento>";
    }

    private String inutilizacao(Element inutNFe, String versao) {
        String cnpj = texto(inutNFe, "CNPJ");
        String mod = texto(inutNFe, "mod");
        String serie = texto(inutNFe, "serie");
        String ini = texto(inutNFe, "nNFIni");
        String fin = texto(inutNFe, "nNFFin");
        String cUF = texto(inutNFe, "cUF");
        long[] faixa = {Long.parseLong(ini), Long.parseLong(fin)};
        List<long[]> faixas = inutilizadas.computeIfAbsent(cnpj + "|" + mod + "|" + serie, k -> new ArrayList<>());
        String cStat;
        String xMotivo;
        String nProt = "";
        synchronized (faixas) {
            // Only overlap with earlier voids is checked; SEFAZ also rejects a range holding a
            // number already used by an authorised NF-e, and autorizadas is not consulted here.
            boolean sobrepoe = faixas.stream().anyMatch(f -> f[0] <= faixa[1] && faixa[0] <= f[1]);
            if (faixa[0] > faixa[1]) {
                cStat = "220";
                xMotivo = "Rejeição: Faixa de numeração inicial maior que a final";
            } else if (sobrepoe) {
                cStat = "256";
                xMotivo = "Rejeição: Uma NF-e da faixa já está inutilizada na Base de dados da SEFAZ";
            } else {
                faixas.add(faixa);
                cStat = "102";
                xMotivo = "Inutilizacao de numero homologado";
                nProt = "<nProt>" + protocolo(cUF) + "</nProt>";
            }
        }
        return "<retInutNFe xmlns=\"" + NFE + "\" versao=\"" + versao + "\"><infInut><tpAmb>" + texto(inutNFe, "tpAmb")
                + "</tpAmb><verAplic>STUB</verAplic><cStat>" + cStat + "</cStat><xMotivo>" + xMotivo + "</xMotivo><cUF>" + cUF
                + "</cUF><ano>" + texto(inutNFe, "ano") + "</ano><CNPJ>" + cnpj + "</CNPJ><mod>" + mod + "</mod><serie>" + serie
                + "</serie><nNFIni>" + ini + "</nNFIni><nNFFin>" + fin + "</nNFFin><dhRecbto>" + agora() + "</dhRecbto>" + nProt
                + "</infInut></retInutNFe>";
    }

    private String protocolo(String cUF) {
        return String.format("%s1%012d", cUF, sequencia.getAndIncrement());
    }

    private static String agora() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static Element primeiroFilho(Element pai) {
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Elemento vazio: " + pai.getLocalName());
    }

    private static String texto(Element pai, String nome) {
        NodeList nos = pai.getElementsByTagNameNS("*", nome);
        return nos.getLength() > 0 ? nos.item(0).getTextContent() : null;
    }

    private static void responde(HttpExchange ex, int codigo, String xml) {
        try {
            byte[] dados = xml.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            ex.sendResponseHeaders(codigo, dados.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(dados);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }
}
