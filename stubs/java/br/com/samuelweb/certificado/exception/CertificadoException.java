// Stand-in for the old certificate library's exception (not served by any registry).
package br.com.samuelweb.certificado.exception;

public class CertificadoException extends Exception {

    public CertificadoException(String message, Throwable cause) {
        super(message, cause);
    }
}
