package stubs;

import Aplicacao.frmGerenciador;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts, once per test run, the web API stand-in on a fresh copy of src/test/resources/api (port
 * 18080, as stubs/classpath/Aplicacao/config.xml says) and the SEFAZ stand-in on 443, and creates
 * the manager window the controllers log to.
 */
public final class Ambiente {

    public static final File API = new File("target/api");
    private static HttpServer api;

    private Ambiente() {
    }

    public static synchronized void inicia() throws Exception {
        if (frmGerenciador.frame == null) {
            frmGerenciador.frame = new frmGerenciador();
            new File("NFe").mkdirs();
            new File("MDFe").mkdirs();
            org.apache.commons.io.FileUtils.deleteDirectory(API);
            org.apache.commons.io.FileUtils.copyDirectory(new File("src/test/resources/api"), API);
            api = ApiStub.inicia(API, 18080);
            SefazStub.inicia(443);
        }
    }

    public static void paraApi() {
        api.stop(0);
    }

    public static void reiniciaApi() throws Exception {
        api = ApiStub.inicia(API, 18080);
    }

    /** The body of what was posted for id under the given name, or null. */
    public static String retorno(long id, String nome) throws Exception {
        File[] f = new File(API, "retornos").listFiles((d, n) -> n.startsWith(id + "-" + nome + "."));
        return f == null || f.length == 0 ? null : new String(Files.readAllBytes(f[0].toPath()), "UTF-8");
    }
}
