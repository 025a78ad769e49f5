/*
 * Declares the entry points of a native library as a JNA interface, one Java method per exported
 * function, with no Java logic of its own. Every method takes a session number as its first
 * argument and returns the library's reply as a String. Every method except ConsultarSAT also
 * passes an activation code.
 */
package br.com.elrizo.sat.hardware;

import com.sun.jna.Library;

/**
 * JNA binds each method by its exact name to an exported function, so renaming a method breaks the
 * binding. int maps to a C int and String to a NUL-terminated char pointer, both for arguments and
 * for the returned reply.
 */
public interface DriverSAT extends Library {

    String AtivarSAT(int numeroSessao, int subComando,
                     String codigoDeAtivacao, String cnpj, int cUF);

    String ComunicarCertificadoICPBRASIL(int numeroSessao,
                                         String codigoDeAtivacao, String certificado);

    String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao,
                                   String dadosVenda);

    String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao,
                            String chave, String dadosCancelamento);

    String ConsultarSAT(int numeroSessao);

    String TesteFimAFim(int numeroSessao, String codigoDeAtivacao,
                     String dadosVenda);

    String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao);

    String ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao,
                              int cNumeroDeSessao);

    String ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao,
                                    String dadosConfiguracao);

    String AssociarAssinatura(int numeroSessao, String codigoDeAtivacao,
                                   String cnpjValue, String assinaturaCnpjs);

    String AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao);

    String ExtrairLogs(int numeroSessao, String codigoDeAtivacao);

    String BloquearSAT(int numeroSessao, String codigoDeAtivacao);

    String DesbloquearSAT(int numeroSessao, String codigoDeAtivacao);

    /**
     * The new code is passed twice, as novoCodigo and confNovoCodigo, next to an int option
     * selecting the kind of change.
     */
    String TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao,
                             int opcao, String novoCodigo,
                             String confNovoCodigo);

}
