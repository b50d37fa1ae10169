package hu.lanroro.microseqr;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import hu.lanroro.microseqr.util.CertificateType;
import hu.lanroro.microseqr.util.CertificateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide holder of the cert store, the trust store and the digested master password.
 * setApplicationContext must be called before any method that reads or writes files, because every
 * file access goes through the context.
 */
public class KeyStoreManager {

    public static final String ALIAS = "androidteszt";
    private static final String CERT_STORE_NAME = "cert.store";
    private static final String DUMMY_STORE_NAME = "dummy.store";
    private static final String TRUST_STORE_NAME = "trust.store";
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreManager.class);
    private static final char[] CERT_STORE_PWD = "certificates".toCharArray();
    private static final char[] TRUST_STORE_PWD = "certificates".toCharArray();

    private KeyStore certStore = null;
    private Context context;
    private char[] masterPassword;
    private KeyStore trustStore = null;

    public static KeyStoreManager getInstance() {
        return KeyStoreManagerHolder.INSTANCE;
    }

    /**
     * Loaded lazily and cached. If the file does not exist yet, loadStore returns an empty store,
     * which reaches disk only when createKeyStore saves the cert store.
     */
    public KeyStore getCertStore() throws Exception {
        if (certStore == null) {
            certStore = loadStore(CERT_STORE_NAME, CERT_STORE_PWD);
        }
        return certStore;
    }

    private void saveCertStore() throws Exception {
        saveStore(CERT_STORE_NAME, certStore, CERT_STORE_PWD);
    }

    public void setApplicationContext(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * This only checks that the dummy store file exists. Whether a password is held in memory is
     * answered by hasMasterPassword.
     */
    public boolean isMasterPasswordExists() {
        return checkFile(DUMMY_STORE_NAME);
    }

    public char[] getMasterPassword() {
        return masterPassword;
    }

    /**
     * The characters are overwritten before the reference is dropped. Anyone still holding the
     * array from getMasterPassword sees only '*' characters afterwards.
     */
    public void clearMasterPassword() {
        LOGGER.debug("clearing master password");
        if (masterPassword != null) {
            Arrays.fill(masterPassword, '*');
        }
        masterPassword = null;
    }

    /**
     * Each char becomes two bytes, high byte first, so no charset is involved. For example, "ab"
     * becomes 00 61 00 62. chars must not be null.
     */
    private byte[] charsToBytes(char[] chars) {
        byte[] bytes = new byte[chars.length * 2];
        for (int i = 0; i < chars.length; i++) {
            bytes[i * 2] = (byte) (chars[i] >> 8);
            bytes[i * 2 + 1] = (byte) chars[i];
        }
        return bytes;
    }

    /**
     * Sets the master password.
     *
     * Accepts a password in human readable format,
     * digests it and keeps that digested value
     * as the master password. The digest is checked against
     * the dummy store, which is created if it does not exist yet.
     *
     * In order to avoid storing the password in string format,
     * this function accepts an array of characters.
     * The caller should clear the original password as soon as possible.
     *
     * @param readableMasterPassword The password.
     * @return True if the password is acknowledged. False means a failure.
     */
    public boolean setMasterPassword(char[] readableMasterPassword) {
        // A null or empty password leaves the current master password untouched and reports
        // success.
        if (readableMasterPassword == null || readableMasterPassword.length == 0) {
            return true;
        }

        LOGGER.debug("readableMasterPassword is {}", "********");
        // Digest the human readable password to create the password
        // for the key store
        try {
            // The 20-byte SHA-1 digest is hex-encoded into a 40-character array, and that array is
            // the store password.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            byte[] digest = messageDigest.digest(charsToBytes(readableMasterPassword));
            masterPassword = Hex.encodeHex(digest);
            LOGGER.debug("setting master password: {}", "********");
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Failed to create master password", ex);
        }

        if (!checkFile(DUMMY_STORE_NAME)) {
            LOGGER.info("Dummy store does not exists");
        }

        KeyStore dstore;
        try {
            // Loading with the digest is the password check. An existing dummy store fails to load
            // under a different digest, while a missing file yields an empty store, so the first
            // password ever given is accepted.
            dstore = loadStore(DUMMY_STORE_NAME, masterPassword);
        } catch (Exception e) {
            LOGGER.error("Password check failed!");
            masterPassword = null;
            return false;
        }
        // The dummy store is written only when absent. The first successful call therefore fixes
        // the master password, and later calls only verify against it.
        if (!checkFile(DUMMY_STORE_NAME)) {
            try {
                saveStore(DUMMY_STORE_NAME, dstore, masterPassword);
            } catch (Exception e) {
                masterPassword = null;
                LOGGER.error("Failed to store master password");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true if a master password exists.
     *
     * @return true if the master password is set
     */
    public boolean hasMasterPassword() {
        return masterPassword != null;
    }

    /**
     * Loads the key store file with the alias passed
     * as parameter, using the master password.
     *
     * @param aliasAsFileName
     *            The alias of the keystore
     *            file.
     * @return The loaded key store.
     * @throws Exception
     */
    public KeyStore getKeyStore(String aliasAsFileName) throws Exception {
        // Keystore files share their name with their alias in the cert store. A file that is not
        // registered there is refused even if it exists.
        if (!getCertStore().containsAlias(aliasAsFileName)) {
            LOGGER.error("name does not exist: {}", aliasAsFileName);
            throw new KeyStoreException("name does not exist: " + aliasAsFileName);
        }
        // Loading succeeds only if the file was saved with the current master password.
        return loadStore(aliasAsFileName, masterPassword);
    }

    /**
     * Creates a keystore and adds it to the cert store.
     *
     * Adds key and cert to the keystore
     * Adds the keystore to the cert store
     *
     * @param fileName
     *            - The file name to save the store to
     * @param key
     *            - The key in the key entry.
     * @param cert
     *            - The certificate chain in the key entry
     * @param passwordCharArray
     *            - The password used for the keystore
     * @return The created keystore.
     * @throws Exception
     *             if something goes wrong.
     */
    public KeyStore createKeyStore(String fileName, Key key, Certificate[] cert,
                                   char[] passwordCharArray) throws Exception {

        // The file name doubles as the cert store alias, so a taken name is refused before
        // anything is written.
        if (getCertStore().containsAlias(fileName)) {
            LOGGER.error("name already exists: {}", fileName);
            throw new KeyStoreException("name already exists: " + fileName);
        }
        FileInputStream fis = null;
        KeyStore newKeyStore;
        // Create new key store
        try {
            newKeyStore = KeyStore.getInstance("PKCS12");
            // load(null, null) initialises an empty store. KeyStore refuses entries until a store
            // has been loaded.
            newKeyStore.load(null, null);
            newKeyStore.setKeyEntry(ALIAS, key, passwordCharArray, cert);

            // save key store
            saveStore(fileName, newKeyStore, passwordCharArray);
        } catch (Exception e) {
            LOGGER.error("Failed to create key store", e);
            throw e;
        }
        // Check the key store by loading and reading it
        KeyStore keyStore;
        try {
            // Reading the written file back proves it opens with the given password before the
            // cert store refers to it. If this fails, the file stays on disk but is not
            // registered.
            keyStore = KeyStore.getInstance("PKCS12");
            fis = context.openFileInput(fileName);
            keyStore.load(fis, passwordCharArray);
        } catch (Exception e) {
            LOGGER.error("Failed to validate store {}", fileName, e);
            throw e;
        } finally {
            IOUtils.closeQuietly(fis);
        }

        // Add the cert to the cert store
        try {
            // cert must hold at least one X509Certificate. Only the first one is recorded, under
            // fileName.
            X509Certificate x509cert = (X509Certificate) cert[0];
            getCertStore().setCertificateEntry(fileName, x509cert);
        } catch (KeyStoreException e) {
            LOGGER.error("Failed to add cert as '" + fileName + "' to store", e);
            throw e;
        }
        // Save the cert store
        try {
            LOGGER.info("Save cert store");
            // The entry added above exists only in memory until the cert store is saved.
            saveCertStore();
        } catch (Exception e) {
            LOGGER.error("Failed to save cert store", e);
            throw e;
        }
        return newKeyStore;
    }

    /**
     * Deletes the cert from the cert store.
     * Deletes the keystore file.
     *
     * @param fileName The file name.
     * @throws Exception if something goes wrong.
     */
    public void deleteKeyStore(String fileName) throws KeyStoreException, Exception {

        // Remove cert from store
        if (getCertStore().containsAlias(fileName)) {
            // The alias is removed and saved before the file is deleted. If deleting fails, the
            // cert store no longer lists the name.
            getCertStore().deleteEntry(fileName);
            saveCertStore();
        }

        // Delete File
        if (!context.deleteFile(fileName)) {
            LOGGER.error("file not deleted: {}", fileName);
            throw new KeyStoreException("file not deleted: " + fileName);
        }
    }

    /**
     * Load a key store from an input stream.
     *
     * @param aliasAsFileName The alias / name.
     * @param passwd          The password to load with.
     * @return The key store instance
     * @throws Exception If something goes wrong
     */
    private KeyStore loadStore(String aliasAsFileName, char[] passwd) throws Exception {
        // A missing file yields an empty, initialised store rather than an error. Any other
        // failure, including a wrong password, propagates to the caller.
        KeyStore keyStore;
        FileInputStream fis = null;

        try {
            keyStore = KeyStore.getInstance("PKCS12");
        } catch (Exception e) {
            LOGGER.error("Failed to create store {}", aliasAsFileName, e);
            throw e;
        }

        try {
            fis = context.openFileInput(aliasAsFileName);
            keyStore.load(fis, passwd);
            fis.close();
            fis = null; // to avoid double close in finally
            return keyStore;
        } catch (FileNotFoundException ex) {
            LOGGER.warn("Store {} does not exists", aliasAsFileName);
            // The empty store is only in memory; nothing is written here.
            keyStore.load(null, null);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LOGGER.error("Failed to close file output stream for store {}", aliasAsFileName, e);
                }
            }
        }

        return keyStore;
    }

    /**
     * Save a key store to a file input stream.
     *
     * @param name     The name / alias.
     * @param keyStore The keystore.
     * @param passwd   The password to save with.
     * @throws Exception If something goes wrong.
     */
    private void saveStore(String name, KeyStore keyStore, char[] passwd) throws Exception {
        // All three arguments are required.
        if (keyStore == null) {
            throw new IllegalArgumentException("Store is null.");
        }
        if (passwd == null) {
            throw new IllegalArgumentException("Passwd is null.");
        }
        if (name == null) {
            throw new IllegalArgumentException("Name is null.");
        }

        // Save key store
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any existing file of this name in the app's private directory.
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            keyStore.store(fos, passwd);
            fos.flush();
        } catch (Exception e) {
            LOGGER.error("Failed to save store {}", name, e);
            throw e;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LOGGER.error("Failed to close file output stream {}", name, e);
                }
            }
        }
    }

    /**
     * Only certificates are copied. An alias already present in acceptor is overwritten by the
     * donor's certificate.
     */
    private void copyCerts(KeyStore donor, KeyStore acceptor) throws Exception {
        Enumeration<String> aliases = donor.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            LOGGER.info("Copy certificate: {}", alias);
            acceptor.setCertificateEntry(alias, donor.getCertificate(alias));
        }
    }

    /**
     * Check if the file is exists
     *
     * @param fileName The filename
     * @return true if the file exists, false otherwise
     */
    private boolean checkFile(String fileName) {
        boolean exists = false;
        // The name must match exactly an entry of the app's private file list.
        String[] filelist = context.fileList();
        if (filelist != null) {
            for (String actual : filelist) {
                if (fileName.equals(actual)) {
                    exists = true;
                    break;
                }
            }
        }
        return exists;
    }

    /**
     * Bundled certificates are copied first and system ones second. On an alias clash, the system
     * certificate therefore replaces the bundled one.
     */
    private void initTrustStore() throws Exception {
        KeyStore donor = getMscDonorKeystore();

        trustStore = loadStore(TRUST_STORE_NAME, TRUST_STORE_PWD);
        //Copy microsec trusted certificates to our own TrustStore
        copyCerts(donor, trustStore);

        //We try to import any existing certificates from the default trust store
        //to the new trust store. This default trust store should be on android
        //stored in the /system/etc/security/cacerts.bks trust store.
        //If it's not readable there won't be any default
        //trust store, so nothing to do.
        File systemTrustStoreFile = new File("/system/etc/security/cacerts.bks");
        if (systemTrustStoreFile.canRead()) {
            // Each candidate password gets a fresh stream, because a failed load has already
            // consumed the previous one. The first success ends the loop.
            String[] passlist = {"changeit", "", "ez24get"};
            boolean success = false;
            for (String pass : passlist) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(systemTrustStoreFile);
                    KeyStore systemTrustStore = KeyStore.getInstance("BKS");
                    systemTrustStore.load(fis, pass.toCharArray());
                    copyCerts(systemTrustStore, trustStore);
                    success = true;
                    break;
                } catch (Exception ex) {
                    LOGGER.warn("Failed to load system trust store: {}", ex.getMessage());
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException closeError) {
                            LOGGER.warn("Failed to close input stream: {}", systemTrustStoreFile.getName());
                        }
                    }
                }
            }
            // Failing to read the system store is only logged. The trust store is still saved with
            // the bundled certificates.
            if (!success) {
                LOGGER.error("Failed to load system trust store!");
            }
        }

        //Save TrustStore
        saveStore(TRUST_STORE_NAME, trustStore, TRUST_STORE_PWD);
    }

    /**
     * Before API 14, a file-backed trust store is built once and then reused. From API 14 on, the
     * platform CA store itself is returned, and the bundled certificates are only looked up by
     * fingerprint and logged, never added.
     */
    public KeyStore getTrustStore() throws Exception {
        if (trustStore == null) {
            if (useCustomStores()) {
                if (checkFile(TRUST_STORE_NAME)) {
                    trustStore = loadStore(TRUST_STORE_NAME, TRUST_STORE_PWD);
                } else {
                    initTrustStore();
                }
            } else {
                KeyStore donorKeyStore = getMscDonorKeystore();
                Set<String> donorFps = new HashSet<String>();
                {
                    Enumeration<String> aliases = donorKeyStore.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        X509Certificate cert = (X509Certificate) donorKeyStore.getCertificate(alias);
                        donorFps.add(new String(Hex.encodeHex(CertificateUtil.getFingerprint(cert))));
                    }
                }

                KeyStore ks = KeyStore.getInstance("AndroidCAStore");
                // The platform CA store must be loaded, with no stream, before its aliases can be
                // read.
                ks.load(null, null);

                Enumeration<String> aliases = ks.aliases();

                Set<String> cdbFps = new HashSet<String>();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                    cdbFps.add(new String(Hex.encodeHex(CertificateUtil.getFingerprint(cert))));
                }

                // Whether each bundled certificate is present is only logged; the result does not
                // change what is returned.
                for (String dfp: donorFps) {
                    boolean found = cdbFps.contains(dfp);

                    LOGGER.info("Search for donor cert '{}', Found:{}", dfp, found);

                }

                trustStore = ks;
            }
        }
        return trustStore;
    }


    /**
     * The bundled BKS store is read from a raw resource. The stream is closed even when loading
     * fails.
     */
    private KeyStore getMscDonorKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, Resources.NotFoundException, IOException {
        KeyStore donor = KeyStore.getInstance("BKS");
        InputStream is = context.getResources().openRawResource(R.raw.microsec);
        try {
            donor.load(is, "123456".toCharArray());
        } finally {
            IOUtils.closeQuietly(is);
        }
        return donor;
    }

    public List<String> getKeyAliasesByType(CertificateType type) throws Exception {
        List<String> results = new LinkedList<String>();
        Enumeration<String> aliases = getCertStore().aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Every cert store alias is classified, and only exact type matches are kept.
            if (CertificateType.getCertificateType((X509Certificate)getCertStore().getCertificate(alias)).equals(type)) {
                results.add(alias);
            }
        }

        return results;
    }

    public static boolean useCustomStores() {
        // True only below API 14.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH /* API 14 */;
    }

    /**
     * Singleton
     */
    private static class KeyStoreManagerHolder {
        /**
         * Holder idiom: the instance is created on the first getInstance call, and class
         * initialisation makes that creation thread-safe.
         */
        public static final KeyStoreManager INSTANCE = new KeyStoreManager();
    }
}
