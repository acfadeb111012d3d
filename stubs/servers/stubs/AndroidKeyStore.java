/*
 * Android Keystore stand-in: replaces the platform's "AndroidKeyStore" provider, which Robolectric
 * lacks. Keys made through KeyPairGenerator.getInstance("EC", "AndroidKeyStore") with a
 * KeyGenParameterSpec are ordinary software EC keys kept in memory under the spec's alias;
 * KeyStore.getInstance("AndroidKeyStore") finds, hands out and deletes them. install() registers it
 * (in place of one left by an earlier test) with no keys.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStore extends Provider {
    static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

    AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "Android Keystore stand-in");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    public static synchronized void install() {
        Security.removeProvider("AndroidKeyStore");
        keys.clear();
        Security.addProvider(new AndroidKeyStore());
    }

    /** The public key wrapped as the certificate the platform keeps beside each key. */
    static Certificate certificate(PublicKey key) {
        // The encoding is the bare public key, not a signed X.509 certificate as on the platform,
        // and verify accepts any key.
        return new Certificate("X.509") {
            @Override public byte[] getEncoded() { return key.getEncoded(); }
            @Override public void verify(PublicKey k) {}
            @Override public void verify(PublicKey k, String provider) {}
            @Override public String toString() { return "AndroidKeyStore certificate " + key; }
            @Override public PublicKey getPublicKey() { return key; }
        };
    }

    static final class Generator extends KeyPairGeneratorSpi {
        String alias;
        AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        @Override public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore keys need a KeyGenParameterSpec");
        }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                Object params = spec.getClass().getMethod("getAlgorithmParameterSpec").invoke(spec);
                if (params != null) curve = (AlgorithmParameterSpec) params;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Not a KeyGenParameterSpec", e);
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(curve);
                // A plain software key pair whose private key can be read out, unlike the
                // platform's keystore, where private key material stays inside the keystore.
                KeyPair pair = generator.generateKeyPair();
                keys.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] {c};
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : certificate(pair.getPublic());
        }
        /**
         * Gives the current time on each call, not the time the key was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        /**
         * Importing keys or certificates throws here, while the platform's Android Keystore
         * accepts them through setEntry.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        /**
         * Trusted certificate entries are never reported, unlike the platform's store.
         */
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        /**
         * Always null, whereas the platform's store looks the certificate up.
         */
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
