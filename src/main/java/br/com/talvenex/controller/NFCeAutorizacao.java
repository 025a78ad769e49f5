package br.com.talvenex.controller;

import java.io.IOException;

/**
 * Leitura dos arquivos XML da NFC-e, que seguem o formato dos da NF-e.
 */
public class NFCeAutorizacao {

    /**
     * Delegates so that both document types read files the same way, in UTF-8.
     */
    public static String lerXML(String arquivo) throws IOException {
        return NFeAutorizacao.lerXML(arquivo);
    }
}
