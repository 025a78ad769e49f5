package br.com.elrizo.model;

public class Nfe {

    private long id;
    private String ambiente;
    private String estado;
    private String situacao;

    public long getId() {
        return id;
    }

    public String getAmbiente() {
        return ambiente;
    }

    public String getEstado() {
        return estado;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }
}
