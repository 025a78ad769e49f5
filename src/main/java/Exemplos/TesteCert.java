/*
 * Lists the certificates in the Windows store, prints alias, days left and validity for any whose
 * name equals CarregaXml.CertAlias, then initializes the first certificate in the list with a CA
 * store read from the file "caminhoCacert".
 */
package Exemplos;

import Aplicacao.CarregaXml;

import br.com.samuelweb.certificado.Certificado;
import br.com.samuelweb.certificado.CertificadoService;
import br.com.samuelweb.certificado.exception.CertificadoException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.util.List;

public class TesteCert {

    public static void main(String[] args) throws NoSuchProviderException {
        try {

            List<Certificado> certificados = certificadosRepositorio();
            certificados.forEach(cert -> {
            if(cert.getNome().equals(CarregaXml.CertAlias)){
                System.out.println("Alias Certificado :" + cert.getNome());
                System.out.println("Dias Restantes Certificado :" + cert.getDiasRestantes());
                System.out.println("Validade Certificado :" + cert.getValidade());
                }
            });    
                      
            // Takes the first certificate regardless of the alias match; an empty list makes
            // get(0) throw IndexOutOfBoundsException, which the catch does not handle.
            Certificado certificado = certificados.get(0);
            // The path is relative to the working directory, and the stream is closed once
            // initialization returns.
            try (FileInputStream cacert = new FileInputStream(new File("caminhoCacert"))) {
                CertificadoService.inicializaCertificado(certificado, cacert);
            }

           
        } catch (CertificadoException | IOException e) {
            System.err.println(e.getMessage());
        }
    }

    private static List<Certificado> certificadosRepositorio() throws CertificadoException, NoSuchProviderException {
        return CertificadoService.listaCertificadosWindows();
    }
}
