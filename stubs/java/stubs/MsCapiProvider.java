// Stand-in for the Windows certificate store: a "SunMSCAPI" provider whose "Windows-MY" KeyStore
// reads a PKCS#12 file (system property windows.my, default stubs/certs/certificado.p12, password
// 1234). Registered with -Djava.security.properties=stubs/java.security.
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class MsCapiProvider extends Provider {

    public MsCapiProvider() {
        super("SunMSCAPI", "1.0", "Windows certificate store stand-in");
        put("KeyStore.Windows-MY", Loja.class.getName());
    }

    /**
     * Like the Windows store, it needs no stream on load and hands out each alias's key whatever
     * password is asked.
     */
    public static final class Loja extends KeyStoreSpi {

        private static final char[] SENHA = "1234".toCharArray();
        private KeyStore p12;

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            try (InputStream in = new FileInputStream(System.getProperty("windows.my", "stubs/certs/certificado.p12"))) {
                p12 = KeyStore.getInstance("PKCS12");
                p12.load(in, SENHA);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            try {
                return p12.getKey(alias, SENHA);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> p12.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> p12.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> p12.getCreationDate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> p12.aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> p12.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> p12.size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> p12.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> p12.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> p12.getCertificateAlias(cert));
        }

        /**
         * Throws for every key, while the SunMSCAPI Windows-MY store accepts RSA private-key
         * entries and writes them to the Windows store.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        /**
         * Adding a certificate here and deleting an entry below both throw, whereas SunMSCAPI adds
         * and removes these entries in the Windows store.
         */
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        private interface Leitura<T> {
            T le() throws Exception;
        }

        private static <T> T call(Leitura<T> leitura) {
            try {
                return leitura.le();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
