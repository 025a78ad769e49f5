/*
 * Looks in the Windows certificate store for the certificate whose name equals
 * CarregaXml.CertAlias and keeps it in the static certificado field, which MDFeController reads.
 * When no name matches, certificado keeps its previous value, which is null until a match is
 * found.
 */
package br.com.elrizo.nfe4.util;

import Aplicacao.CarregaXml;

import br.com.elrizo.controller.TransmiteNfeController;
import br.com.swconsultoria.certificado.Certificado;
import br.com.swconsultoria.certificado.CertificadoService;
import br.com.swconsultoria.certificado.exception.CertificadoException;

import java.security.NoSuchProviderException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertificadoUtil {

    public static Certificado certificado;

    public static void iniciaCertificado() throws NoSuchProviderException, CertificadoException {
        try {
            List<Certificado> certificados = certificadosRepositorio();
            for (Certificado cert : certificados) {
                // CertAlias is the receiver here, so a null alias throws NullPointerException; the
                // first matching name wins.
                if (CarregaXml.CertAlias.equals(cert.getNome())) {
                    certificado = cert;
                    return;
                }
            }
        } catch (br.com.samuelweb.certificado.exception.CertificadoException ex) {
            // Only the samuelweb exception type is logged and swallowed here, leaving certificado
            // unchanged; the swconsultoria CertificadoException and NoSuchProviderException reach
            // the caller.
            Logger.getLogger(TransmiteNfeController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static List<Certificado> certificadosRepositorio() throws br.com.samuelweb.certificado.exception.CertificadoException, NoSuchProviderException, CertificadoException {
        List<Certificado> certificados = CertificadoService.listaCertificadosWindows();
        return certificados;
    }
}
