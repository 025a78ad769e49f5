// Stand-in for the old certificate library's CertificadoService: hands the work on to
// java_certificado's br.com.swconsultoria.certificado.CertificadoService.
package br.com.samuelweb.certificado;

import br.com.samuelweb.certificado.exception.CertificadoException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CertificadoService {

    public static List<Certificado> listaCertificadosWindows() throws CertificadoException {
        List<Certificado> certificados = new ArrayList<>();
        try {
            for (br.com.swconsultoria.certificado.Certificado cert : br.com.swconsultoria.certificado.CertificadoService.listaCertificadosWindows()) {
                certificados.add(new Certificado(cert));
            }
        } catch (br.com.swconsultoria.certificado.exception.CertificadoException e) {
            throw new CertificadoException(e.getMessage(), e);
        }
        return certificados;
    }

    public static void inicializaCertificado(Certificado certificado, InputStream cacert) throws CertificadoException {
        try {
            br.com.swconsultoria.certificado.CertificadoService.inicializaCertificado(certificado.certificado, cacert);
        } catch (br.com.swconsultoria.certificado.exception.CertificadoException e) {
            throw new CertificadoException(e.getMessage(), e);
        }
    }
}
