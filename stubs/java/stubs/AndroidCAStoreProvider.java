/*
 * Stand-in for the device's "AndroidCAStore" KeyStore type, which Robolectric lacks: a JCA
 * provider whose read-only store holds the CA certificates (PEM or DER) found in the folder named
 * by the system property androidcastore.dir. The Robolectric runs register it.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class AndroidCAStoreProvider extends Provider {

    public AndroidCAStoreProvider() {
        super("AndroidCAStoreStandIn", "1.0", "Device CA store stand-in");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    public static class Spi extends KeyStoreSpi {
        private final Map<String, Certificate> certificates = new TreeMap<String, Certificate>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            certificates.clear();
            File[] files = new File(System.getProperty("androidcastore.dir", "target/cacerts")).listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                try (InputStream in = new FileInputStream(file)) {
                    certificates.put("system:" + file.getName(),
                            CertificateFactory.getInstance("X.509").generateCertificate(in));
                } catch (Exception e) {
                    // not a certificate file
                }
            }
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(certificates.keySet());
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return certificates.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return certificates.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return certificates.size();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return certificates.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Certificate> entry : certificates.entrySet()) {
                if (entry.getValue().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return certificates.containsKey(alias) ? new Date() : null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            throw new UnsupportedOperationException("read-only store");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("read-only store");
        }
    }
}
