package br.com.elrizo.model;

/**
 * Documento pendente como a API o envia: id, tipo (1 NF-e, 2 cancelamento, 3 carta de correção,
 * 4 inutilização, 5 MDF-e), ambiente, estado e os campos do modelo do seu tipo, que estende esta
 * classe.
 */
public class Temp {

    /**
     * Gson fills these fields straight from the JSON keys, so the names must match the API's keys.
     * A missing key leaves 0 or null.
     */
    protected long id;
    protected int tipo;
    protected String ambiente;
    protected String estado;
    protected String chave;
    protected String protocolo;
    protected String cnpj;
    protected String motivo;
    protected int nSeqEvento;
    protected String idInutilizacao;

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

    public String getMotivo() {
        return motivo;
    }
}
