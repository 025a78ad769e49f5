package br.com.elrizo.model;

/**
 * Evento de cancelamento ou carta de correção de uma NF-e.
 */
public class EventoModel extends Temp {

    public String getChave() {
        return chave;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public String getCnpj() {
        return cnpj;
    }

    /**
     * Motivo is the only field with a setter here. The rest arrive from the API's JSON and are
     * only read.
     */
    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public int getnSeqEvento() {
        return nSeqEvento;
    }
}
