/*
 * A lazily created singleton wraps a native SAT library bound through JNA. The constructor loads
 * the library from the given path, falling back to Native.loadLibrary(DriverSAT.class) with no
 * path. Each public instance method passes its arguments to the native function of the same name
 * and returns its string reply unchanged. All callers share one instance through the static sat
 * field, and clearSAT drops it so the next getInstance loads the library again, possibly from
 * another path.
 */
package br.com.elrizo.sat.controller;

import br.com.elrizo.sat.hardware.DriverSAT;

import com.sun.jna.Native;

import java.io.File;

public class SAT {

    private static SAT sat;
    private DriverSAT driverSAT;

    /**
     * If both loads fail, the error is only printed and driverSAT stays null, so construction
     * still succeeds and the first forwarding call throws NullPointerException.
     */
    private SAT(String caminhoDLL) throws Exception {
        try {
            driverSAT = null;
            File arquivo = new File(caminhoDLL);
            // The path is made absolute so that JNA treats it as a file to open, not as a library
            // name to search for.
            driverSAT = Native.loadLibrary(arquivo.getAbsolutePath(),
                    DriverSAT.class);
        } catch (Exception | UnsatisfiedLinkError e) {
            try {
                driverSAT = Native.loadLibrary(DriverSAT.class);
            } catch (Exception | UnsatisfiedLinkError ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * caminhoDLL matters only while no instance exists; later calls return the cached instance
     * whatever path they pass.
     */
    public static SAT getInstance(String caminhoDLL) {
        if (sat == null) {
            try {
                sat = new SAT(caminhoDLL);
            } catch (Exception e) {
                e.printStackTrace();
                // Leaving sat null means the next getInstance call tries to build the instance
                // again.
                sat = null;
            }
        }
        return sat;
    }

    /**
     * The reply is returned as the native call gives it; SATController splits such replies on '|'
     * to read their fields.
     */
    public String AtivarSAT(int numeroSessao, int subComando, String codigoAtivacao, String CNPJ, int cUF) {
        return driverSAT.AtivarSAT(numeroSessao, subComando, codigoAtivacao, CNPJ, cUF);
    }

    public String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado) {
        return driverSAT.ComunicarCertificadoICPBRASIL(numeroSessao, codigoDeAtivacao, certificado);
    }

    public String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
        return driverSAT.EnviarDadosVenda(numeroSessao, codigoDeAtivacao, dadosVenda);
    }

    public String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento) {
        return driverSAT.CancelarUltimaVenda(numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);
    }

    public String ConsultarSAT(int numeroSessao) {
        return driverSAT.ConsultarSAT(numeroSessao);
    }

    public String TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
        return driverSAT.TesteFimAFim(numeroSessao, codigoDeAtivacao, dadosVenda);
    }

    public String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) {
        return driverSAT.ConsultarStatusOperacional(numeroSessao, codigoDeAtivacao);
    }

    public String ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao) {
        return driverSAT.ConsultarNumeroSessao(numeroSessao, codigoDeAtivacao, cNumeroDeSessao);
    }

    public String ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao) {
        return driverSAT.ConfigurarInterfaceDeRede(numeroSessao, codigoDeAtivacao, dadosConfiguracao);
    }

    public String AssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String CNPJvalue, String assinaturaCNPJs) {
        return driverSAT.AssociarAssinatura(numeroSessao, codigoDeAtivacao, CNPJvalue, assinaturaCNPJs);
    }

    public String AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao) {
        return driverSAT.AtualizarSoftwareSAT(numeroSessao, codigoDeAtivacao);
    }

    public String ExtrairLogs(int numeroSessao, String codigoDeAtivacao) {
        return driverSAT.ExtrairLogs(numeroSessao, codigoDeAtivacao);
    }

    public String BloquearSAT(int numeroSessao, String codigoDeAtivacao) {
        return driverSAT.BloquearSAT(numeroSessao, codigoDeAtivacao);
    }

    public String DesbloquearSAT(int numeroSessao, String codigoDeAtivacao) {
        return driverSAT.DesbloquearSAT(numeroSessao, codigoDeAtivacao);
    }

    public String TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigo, String confNovoCodigo) {
        return driverSAT.TrocarCodigoDeAtivacao(numeroSessao, codigoDeAtivacao, opcao, novoCodigo, confNovoCodigo);
    }

    /**
     * After this call, the next getInstance builds a new instance and reloads the library from the
     * path it is given.
     */
    public static void clearSAT() {
        sat = null;
    }
}
