package br.com.elrizo.model;

/**
 * Documento pendente como a API o envia: id, tipo (1 NF-e, 2 cancelamento, 3 carta de correção,
 * 4 inutilização, 5 MDF-e), ambiente, estado e os campos do modelo do seu tipo.
 */
public class Temp {

    private long id;
    private int tipo;
    private String ambiente;
    private String estado;
    private String chave;
    private String protocolo;
    private String cnpj;
    private String motivo;
    private int nSeqEvento;
    private String idInutilizacao;

    public long getId() {
        return id;
    }

    public int getTipo() {
        return tipo;
    }

    public String getAmbiente() {
        return ambiente;
    }

    public String getEstado() {
        return estado;
    }
}
