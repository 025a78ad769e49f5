package br.com.talvenex.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Leitura e gravação dos arquivos XML da NF-e, em UTF-8.
 */
public class NFeAutorizacao {

    public static String lerXML(String arquivo) throws IOException {
        // Reads the whole file at once. A missing file throws instead of giving an empty string.
        return new String(Files.readAllBytes(new File(arquivo).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Grava o XML no caminho dado, criando as pastas que faltam; um arquivo existente é
     * substituído.
     */
    public static void salvarArquivo(String arquivo, String xml) throws IOException {
        // Made absolute so getParentFile is not null for a bare name such as "x.xml".
        File file = new File(arquivo).getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }
}
