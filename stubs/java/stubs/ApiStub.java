// Stand-in for the company's web API: an HTTP server on loopback serving a data folder.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data folder: clientes.txt (one known CNPJ/token a line), pendentes/ID.json (a pending item) and
 * pendentes/ID.xml (its document), retornos/ (every post, as ID-name.xml or .json). An item leaves
 * the pending list once a result other than xmlAssinado or xmlRecibo has been posted for it.
 * Start: java -cp target/classes stubs.ApiStub DATA_FOLDER PORT
 */
public class ApiStub {

    private static final Pattern ID_JSON = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    private final File pendentes;
    private final File retornos;
    private final File clientes;

    public ApiStub(File pasta) {
        pendentes = new File(pasta, "pendentes");
        retornos = new File(pasta, "retornos");
        clientes = new File(pasta, "clientes.txt");
        retornos.mkdirs();
    }

    public static HttpServer inicia(File pasta, int porta) throws IOException {
        ApiStub api = new ApiStub(pasta);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/", api::atende);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        inicia(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("API stand-in on http://127.0.0.1:" + args[1] + "/");
    }

    private void atende(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String metodo = ex.getRequestMethod();
            if (path.endsWith("/lista")) {
                responde(ex, cliente(parametro(query, "cnpj")) ? 200 : 404, null, null, null);
            } else if (path.endsWith("/a3/busca-xml")) {
                documento(ex, parametro(query, "docId"));
            } else if (path.endsWith("/nfe/getXmlNfe")) {
                documento(ex, parametro(query, "nfeid"));
            } else if (path.endsWith("/a3/") && metodo.equals("GET")) {
                if (!cliente(parametro(query, "token"))) {
                    responde(ex, 403, null, null, null);
                    return;
                }
                responde(ex, 200, "[" + String.join(",", listaPendentes()) + "]", "application/json", null);
            } else if (metodo.equals("POST") && path.contains("/nfe/")) {
                String[] partes = path.substring(path.indexOf("/nfe/") + 5).split("/");
                String corpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String nome = partes[partes.length - 1];
                String id = partes.length > 1 ? partes[0] : idDoJson(corpo);
                if (id == null || !id.matches("\\d+")) {
                    responde(ex, 400, "id ausente", "text/plain", null);
                    return;
                }
                String extensao = ex.getRequestHeaders().getFirst("Content-Type").contains("json") ? ".json" : ".xml";
                Files.write(new File(retornos, id + "-" + nome + extensao).toPath(), corpo.getBytes(StandardCharsets.UTF_8));
                responde(ex, 200, "ok", "text/plain", null);
            } else {
                responde(ex, 404, null, null, null);
            }
        } catch (RuntimeException e) {
            responde(ex, 500, String.valueOf(e), "text/plain", null);
        }
    }

    private boolean cliente(String cnpj) throws IOException {
        return cnpj != null && clientes.isFile() && Files.readAllLines(clientes.toPath()).contains(cnpj);
    }

    private List<String> listaPendentes() throws IOException {
        List<String> itens = new ArrayList<>();
        File[] arquivos = pendentes.listFiles((d, n) -> n.endsWith(".json"));
        if (arquivos != null) {
            java.util.Arrays.sort(arquivos);
            for (File arquivo : arquivos) {
                String id = arquivo.getName().replace(".json", "");
                if (!temResultado(id)) {
                    itens.add(new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        return itens;
    }

    private boolean temResultado(String id) {
        String[] feitos = retornos.list((d, n) -> n.startsWith(id + "-") && !n.startsWith(id + "-xmlAssinado") && !n.startsWith(id + "-xmlRecibo"));
        return feitos != null && feitos.length > 0;
    }

    private void documento(HttpExchange ex, String id) throws IOException {
        File xml = new File(pendentes, id + ".xml");
        if (id == null || !id.matches("\\d+") || !xml.isFile()) {
            responde(ex, 404, null, null, null);
            return;
        }
        responde(ex, 200, new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8), "application/xml",
                "attachment; filename=\"" + id + ".xml\"");
    }

    private static String idDoJson(String json) {
        Matcher m = ID_JSON.matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String parametro(String query, String nome) {
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                if (kv[0].equals(nome) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void responde(HttpExchange ex, int codigo, String corpo, String tipo, String disposicao) throws IOException {
        byte[] dados = corpo == null ? new byte[0] : corpo.getBytes(StandardCharsets.UTF_8);
        if (tipo != null) {
            ex.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
        }
        if (disposicao != null) {
            ex.getResponseHeaders().set("Content-Disposition", disposicao);
        }
        boolean semCorpo = ex.getRequestMethod().equals("HEAD") || dados.length == 0;
        // Bodies go chunked, with no Content-Length, as a server generating them would send them.
        ex.sendResponseHeaders(codigo, semCorpo ? -1 : 0);
        if (!semCorpo) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(dados);
            }
        }
        ex.close();
    }
}
