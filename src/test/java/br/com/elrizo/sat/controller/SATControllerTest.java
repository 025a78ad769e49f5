/*
 * Drives SATController's queries, sale and cancellation through the library at target/sat.dll. The
 * session number is kept in numerosessao.txt in the working directory, and each test rewrites that
 * file before it depends on the number. Query replies are pipe-separated fields, led by the
 * session number used.
 */
package br.com.elrizo.sat.controller;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * SATController through SAT and DriverSAT on the device library stand-in (target/sat.dll).
 */
class SATControllerTest {

    /**
     * JUnit makes a fresh instance for each test method, so a change to bibliotecaSAT or
     * codigoAtivacao stays within one test.
     */
    private final SATController sat = new SATController();
    private final File sessao = new File("numerosessao.txt");

    @BeforeEach
    void usaBiblioteca() {
        sat.bibliotecaSAT = "target/sat.dll";
    }

    private File arquivo(String nome, String conteudo) throws Exception {
        File f = new File("target", nome);
        Files.write(f.toPath(), conteudo.getBytes("UTF-8"));
        return f;
    }

    @Test
    void consultasUsamSessoesSeguidas() throws Exception {
        // Each call uses the stored number and then stores the next one: 41 goes to consultaSAT
        // and 42 to the status query, which leaves 43 in the file.
        Files.write(sessao.toPath(), "CHAVE_NUMERO_SESSAO=41\n".getBytes());
        assertEquals("41|08000|SAT em operacao", sat.consultaSAT());
        assertTrue(sat.consultarStatusOperacional().startsWith("42|10000|"));
        assertTrue(new String(Files.readAllBytes(sessao.toPath()), "ISO-8859-1").contains("CHAVE_NUMERO_SESSAO=43"));
    }

    @Test
    void vendaECancelamentoDevolvemOsXml() throws Exception {
        File venda = arquivo("venda.xml", "<CFe><infCFe versaoDadosEnt=\"0.07\"><ide><CNPJ>11111111111111</CNPJ></ide>"
                + "<emit><CNPJ>12345678000195</CNPJ></emit><det nItem=\"1\"><prod><xProd>CAFÉ</xProd></prod></det></infCFe></CFe>");
        String cfe = sat.enviarDadosVenda(venda.getPath());
        assertTrue(cfe.contains("<infCFe Id=\"CFe35"), cfe);
        assertTrue(cfe.contains("<nserieSAT>900000001</nserieSAT>"));
        assertTrue(cfe.contains("<xProd>CAFÉ</xProd>"));
        // Pulls the key, CFe followed by 44 digits, out of the Id attribute of the returned XML;
        // the emitter CNPJ sits inside that key.
        String chave = cfe.replaceAll("(?s).*Id=\"(CFe\\d{44})\".*", "$1");
        assertTrue(chave.contains("12345678000195"));

        String canc = sat.cancelaVenda("<CFeCanc><infCFe chCanc=\"" + chave + "\"><ide><CNPJ>11111111111111</CNPJ></ide>"
                + "<emit/></infCFe></CFeCanc>", chave);
        assertTrue(canc.startsWith("<CFeCanc><infCFe Id=\"CFe"), canc);
        assertTrue(canc.contains("chCanc=\"" + chave + "\""));
        // The same sale cannot be cancelled twice: the refusal gives an empty string.
        assertEquals("", sat.cancelaVenda(canc, chave));
    }

    @Test
    void vendaRecusadaDevolveARespostaCrua() throws Exception {
        sat.codigoAtivacao = "000";
        File venda = arquivo("venda2.xml", "<CFe><infCFe><ide/></infCFe></CFe>");
        // A refused sale returns the raw pipe-separated reply rather than XML, while a refused
        // cancellation or an unreadable sale file gives an empty string.
        assertTrue(sat.enviarDadosVenda(venda.getPath()).matches("\\d+\\|06001\\|1004\\|.*"));
        assertEquals("", sat.cancelaVenda("<CFeCanc/>", "CFe1"));
        assertEquals("", sat.enviarDadosVenda("target/nao-existe.xml"));
    }

    @Test
    void falhasNaoDevolvemRespostaAnteriorNemRepetemSessao() throws Exception {
        Files.write(sessao.toPath(), "CHAVE_NUMERO_SESSAO=7\n".getBytes());
        assertNotNull(sat.consultarStatusOperacional());
        assertNotNull(sat.consultaSAT());
        // A session number that is not numeric makes both queries return null instead of reusing
        // the replies above.
        Files.write(sessao.toPath(), "CHAVE_NUMERO_SESSAO=sete\n".getBytes());
        assertNull(sat.consultarStatusOperacional());
        assertNull(sat.consultaSAT());
        // A library path that does not load falls back to the process's libraries, with no linkage
        // error escaping.
        Files.write(sessao.toPath(), "CHAVE_NUMERO_SESSAO=9\n".getBytes());
        // Clearing before and after keeps the instance built from the missing path out of the
        // other tests, which load target/sat.dll.
        SAT.clearSAT();
        sat.bibliotecaSAT = "target/nao-existe.dll";
        try {
            assertNotNull(SAT.getInstance(sat.bibliotecaSAT));
            assertDoesNotThrow(sat::consultaSAT);
        } finally {
            SAT.clearSAT();
        }
    }
}
