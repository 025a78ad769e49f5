package br.com.elrizo.model;

/**
 * Pedido de inutilização; idInutilizacao é o Id da faixa ("ID" + cUF + ano + CNPJ + modelo + série
 * + número inicial + número final).
 */
public class InutilizacaoModel extends Temp {

    /**
     * Filled by setRetorno. The tests find it in the JSON posted to xmlInutRejeitado.
     */
    private String retorno;

    public String getIdInutilizacao() {
        return idInutilizacao;
    }

    public void setRetorno(String retorno) {
        this.retorno = retorno;
    }
}
