/*
 * Gives commons-httpclient TLS sockets that present the client certificate and check servers
 * against the cacerts file. All three createSocket methods get their factory from
 * createSSLContext, which builds the SSLContext on the first socket and keeps it in sslContext.
 * setFileCacerts must be called before that first socket; once the context exists, a new path has
 * no effect.
 */
package br.com.talvenex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Fábrica de sockets TLS do commons-httpclient que apresenta o certificado do cliente com a sua
 * chave e confia nos certificados do arquivo cacerts (JKS, senha "changeit").
 */
public class SocketFactoryDinamico implements ProtocolSocketFactory {

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private String fileCacerts;
    private SSLContext sslContext;

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public void setFileCacerts(String fileCacerts) {
        this.fileCacerts = fileCacerts;
    }

    /**
     * Builds the context on the first connection and keeps it for the next ones.
     */
    private SSLContext createSSLContext() throws IOException {
        if (sslContext != null) {
            return sslContext;
        }
        try {
            // One password protects the in-memory key entry and opens the cacerts file.
            char[] senha = "changeit".toCharArray();
            KeyStore cliente = KeyStore.getInstance("PKCS12");
            // An empty in-memory PKCS12 store holding only the given key under alias "cliente",
            // with the certificate as its one-element chain.
            cliente.load(null, null);
            cliente.setKeyEntry("cliente", privateKey, senha, new Certificate[]{certificate});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(cliente, senha);

            KeyStore confiaveis = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(fileCacerts)) {
                confiaveis.load(in, senha);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(confiaveis);

            SSLContext contexto = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the default source.
            contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            sslContext = contexto;
            return sslContext;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        // Starts unconnected so the local bind comes before a connect bounded by the connection
        // timeout from params; a timeout of 0 waits without limit.
        Socket socket = createSSLContext().getSocketFactory().createSocket();
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return createSSLContext().getSocketFactory().createSocket(host, port);
    }
}
