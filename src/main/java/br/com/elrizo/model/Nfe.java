/*
 * Pending NF-e from the API, adding only a settable situacao text.
 */
package br.com.elrizo.model;

public class Nfe extends Temp {

    private String situacao;

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }
}
