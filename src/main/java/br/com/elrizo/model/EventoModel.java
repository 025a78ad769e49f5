package br.com.elrizo.model;

/**
 * Evento de cancelamento ou carta de correção de uma NF-e.
 */
public class EventoModel {

    private long id;
    private String ambiente;
    private String estado;
    private String chave;
    private String protocolo;
    private String cnpj;
    private String motivo;
    private int nSeqEvento;

    public long getId() {
        return id;
    }

    public String getAmbiente() {
        return ambiente;
    }

    public String getEstado() {
        return estado;
    }

    public String getChave() {
        return chave;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public String getCnpj() {
        return cnpj;
    }

    public String getMotivo() {
        return motivo;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public int getnSeqEvento() {
        return nSeqEvento;
    }
}
