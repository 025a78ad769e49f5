package br.com.elrizo.model;

/**
 * Pedido de inutilização; idInutilizacao é o Id da faixa ("ID" + cUF + ano + CNPJ + modelo + série
 * + número inicial + número final).
 */
public class InutilizacaoModel {

    private long id;
    private String ambiente;
    private String estado;
    private String idInutilizacao;
    private String motivo;
    private String retorno;

    public long getId() {
        return id;
    }

    public String getAmbiente() {
        return ambiente;
    }

    public String getEstado() {
        return estado;
    }

    public String getIdInutilizacao() {
        return idInutilizacao;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setRetorno(String retorno) {
        this.retorno = retorno;
    }
}
