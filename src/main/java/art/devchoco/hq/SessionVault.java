/*
 * Keeps one string encrypted at rest in a private shared-preferences file, using an AES-GCM key
 * kept in the Android keystore under a fixed alias. store encrypts a value of 1 to 200 characters
 * and writes the IV and ciphertext together as Base64 strings. load reads both back and decrypts
 * them, and returns an empty string when either entry is absent. Both paths go through
 * getOrCreateKey, which reuses the keystore key when one exists, so the first call of either
 * method creates it. When decryption fails, load clears every entry in the file and then throws.
 */
package art.devchoco.hq;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.text.Charsets;

public final class SessionVault {
    public final String keyAlias;
    public final SharedPreferences prefs;

    public SessionVault(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so the file is readable only by this app.
        prefs = context.getSharedPreferences("hq_session_vault", 0);
        keyAlias = "art.devchoco.hq.refresh.v1";
    }

    /**
     * The keystore must be loaded, here with no parameters, before lookup; an absent entry, or one
     * that is not a secret key, leads to generating a new key under the same alias.
     */
    public final SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore instance = KeyStore.getInstance("AndroidKeyStore");
        instance.load(null);
        String alias = this.keyAlias;
        Key key = instance.getKey(alias, null);
        if (key instanceof SecretKey) {
            return (SecretKey) key;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // Purpose 3 is PURPOSE_ENCRYPT (1) plus PURPOSE_DECRYPT (2); requiring randomized
        // encryption means the cipher picks the IV when encrypting, so callers never supply one.
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias, 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).build());
        SecretKey generatedKey = keyGenerator.generateKey();
        return generatedKey;
    }

    public final String load() {
        String empty = "";
        String iv = this.prefs.getString("iv", null);
        if (iv == null) {
            return empty;
        }
        String ciphertext = this.prefs.getString("ciphertext", null);
        if (ciphertext == null) {
            return empty;
        }
        try {
            Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE and flag 2 is Base64.NO_WRAP, the same flag store
            // uses; the stored IV is rebuilt into a GCM spec with a 128-bit tag.
            instance.init(2, getOrCreateKey(), new GCMParameterSpec(128, Base64.decode(iv, 2)));
            // doFinal checks the GCM tag, so an altered IV or ciphertext, or a key that was
            // replaced, raises an exception here.
            byte[] plaintext = instance.doFinal(Base64.decode(ciphertext, 2));
            return new String(plaintext, Charsets.UTF_8);
        } catch (Exception e) {
            // Stored data that can no longer be decrypted is dropped before failing.
            if (this.prefs.edit().clear().commit()) {
                // Once the file is cleared, the next load finds no IV and returns an empty string
                // instead of failing again.
                throw new IllegalStateException("Session vault unavailable");
            }
            throw new IllegalStateException("Check failed.");
        }
    }

    public final void store(String value) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        int length = value.length();
        // The length counts UTF-16 characters, not bytes: an empty value or a 201-character value
        // is rejected, while 200 multi-byte characters pass.
        if (length > 0 && length <= 200) {
            Cipher instance = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 1 is ENCRYPT_MODE; no IV is passed, so the cipher generates a fresh one, which
            // getIV reads back below.
            instance.init(1, getOrCreateKey());
            byte[] bytes = value.getBytes(Charsets.UTF_8);
            byte[] encrypted = instance.doFinal(bytes);
            // IV and ciphertext go into one commit, so they are replaced together and load never
            // pairs a new IV with an old ciphertext.
            if (!this.prefs.edit().putString("iv", Base64.encodeToString(instance.getIV(), 2)).putString("ciphertext", Base64.encodeToString(encrypted, 2)).commit()) {
                throw new IllegalStateException("Check failed.");
            }
            return;
        }
        throw new IllegalArgumentException("Failed requirement.");
    }
}
