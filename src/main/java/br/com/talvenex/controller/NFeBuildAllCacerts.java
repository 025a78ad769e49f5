/*
 * Builds the JKS file by collecting server hosts, reading each host's certificate chain during a
 * TLS handshake, and storing every certificate read. caminho starts from an empty keystore on each
 * call, so the written file holds only the certificates read in that run. It returns the file's
 * relative path.
 */
package br.com.talvenex.controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Monta o repositório de confiança keystore/NFeCacerts (JKS, senha "changeit") com os certificados
 * que os servidores da SEFAZ apresentam na porta 443. Os servidores são os das tabelas de
 * cancelamento, carta de correção e inutilização, de todos os estados e dos dois ambientes; um
 * servidor que não responde é pulado.
 */
public class NFeBuildAllCacerts {

    private static final String ARQUIVO = "keystore/NFeCacerts";
    private static final int SSL_PORT = 443;
    private static final int TIMEOUT = 5000;

    public String caminho() throws Exception {
        Set<String> servidores = new TreeSet<>();
        // Runs over state codes 11 to 53; a table entry of "" gives no host.
        for (int estado = 11; estado <= 53; estado++) {
            String[] enderecos = {
                NFeCancelamento.webServiceCancelamento(estado), NFeCancelamento.webServiceCancelamentoProducao(estado),
                NFCeCancelamento.webServiceCancelamento(estado), NFCeCancelamento.webServiceCancelamentoProducao(estado),
                NFeCartaCorrecao.webServiceCCe(estado), NFeCartaCorrecao.webServiceCCeProducao(estado),
                NFeInutilizacao.webService(estado), NFeInutilizacao.webServiceProducao(estado)};
            for (String endereco : enderecos) {
                if (!endereco.isEmpty()) {
                    // Only the host is kept and the TreeSet drops repeats, so a server named in
                    // several tables or for both environments is contacted once, in sorted order.
                    servidores.add(new URL(endereco).getHost());
                }
            }
        }

        KeyStore ks = KeyStore.getInstance("JKS");
        // Loading with null creates an empty store in memory.
        ks.load(null, null);
        // Aceita qualquer cadeia só para ler os certificados que o servidor apresenta.
        final X509Certificate[][] cadeia = new X509Certificate[1][];
        TrustManager registra = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // Records the chain and throws nothing, so the handshake goes on.
                cadeia[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{registra}, new SecureRandom());
        for (String servidor : servidores) {
            // Cleared per host, so a host whose handshake fails before a chain arrives does not
            // reuse the previous host's chain.
            cadeia[0] = null;
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
                socket.connect(new java.net.InetSocketAddress(servidor, SSL_PORT), TIMEOUT);
                // The read timeout also bounds waits during the handshake.
                socket.setSoTimeout(TIMEOUT);
                socket.startHandshake();
            } catch (Exception e) {
                System.out.println("| Servidor sem resposta: " + servidor + " - " + e.getMessage());
            }
            // A chain received before a later handshake failure is still stored.
            if (cadeia[0] != null) {
                for (int i = 0; i < cadeia[0].length; i++) {
                    // Aliases are the host plus a 1-based index in the order the server sent the
                    // chain, e.g. host-1 and host-2 for two certificates.
                    ks.setCertificateEntry(servidor + "-" + (i + 1), cadeia[0][i]);
                }
            }
        }

        File file = new File(ARQUIVO);
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, "changeit".toCharArray());
        }
        return ARQUIVO;
    }
}
