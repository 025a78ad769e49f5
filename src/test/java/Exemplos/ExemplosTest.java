/*
 * Runs the Get and SendPost examples against the local web API that Ambiente.inicia starts.
 */
package Exemplos;

import static org.junit.jupiter.api.Assertions.*;

import br.com.elrizo.nfe4.util.APIUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Ambiente;

/**
 * The examples against the web API stand-in, which sends its bodies chunked.
 */
class ExemplosTest {

    @BeforeAll
    static void inicia() throws Exception {
        Ambiente.inicia();
    }

    @Test
    void getGravaODocumentoSemTamanhoDeclarado() throws Exception {
        File nota = new File("NFe/1.xml");
        // Removed first, so the byte comparison proves Get wrote the file rather than finding an
        // old one.
        nota.delete();
        Get.main(new String[0]);
        assertArrayEquals(Files.readAllBytes(new File(Ambiente.API, "pendentes/1.xml").toPath()), Files.readAllBytes(nota.toPath()));
    }

    @Test
    void sendPostRelataRespostaDeErro() {
        String nfe = APIUtil.NFe;
        // An unknown path makes the server answer with an error; the finally block restores the
        // field, which other tests read.
        APIUtil.NFe = "desconhecido/";
        try {
            assertThrows(IOException.class, () -> SendPost.main(new String[0]));
        } finally {
            APIUtil.NFe = nfe;
        }
    }
}
