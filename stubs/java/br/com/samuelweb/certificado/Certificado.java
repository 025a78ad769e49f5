// Stand-in for the old certificate library's Certificado: wraps java_certificado's Certificado.
package br.com.samuelweb.certificado;

import java.time.ZoneId;
import java.util.Date;

public class Certificado {

    final br.com.swconsultoria.certificado.Certificado certificado;

    Certificado(br.com.swconsultoria.certificado.Certificado certificado) {
        this.certificado = certificado;
    }

    public String getNome() {
        return certificado.getNome();
    }

    public Long getDiasRestantes() {
        return certificado.getDiasRestantes();
    }

    public Date getValidade() {
        return Date.from(certificado.getDataHoraVencimento().atZone(ZoneId.systemDefault()).toInstant());
    }
}
