/*
 * Wraps streams in AES/CBC/PKCS5Padding encryption and decryption under one key, which the
 * constructor derives from a fixed password and the given salt. The key comes from a PBE key
 * factory when one is available, and from the padded password bytes otherwise. encrypt and decrypt
 * each re-initialise the same Cipher with the same IV, so a stream written by encrypt is read back
 * by decrypt. Because that Cipher is shared, a stream from one call must be finished before the
 * next call.
 */
package billing;

import kotlin.jvm.internal.Intrinsics;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;

public final class StreamCrypto {
    /**
     * Set once in the constructor and used by both directions.
     */
    public SecretKey secretKey;
    public static final char[] PASSWORD_CHARS = new char[]{'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'};
    /**
     * 16 bytes, the AES block size that CBC needs for its IV; the same bytes in both directions
     * let decrypt reverse encrypt.
     */
    public static final byte[] IV = new byte[]{20, 92, -128, -37, -48, -107, 68, -38, -44, 31, -63, -49, -56, 38, 111, 24};
    public Cipher cipher;

    public StreamCrypto(byte[] salt, char[] chars) {
        try {
            // The password is PASSWORD_CHARS followed by the literal characters of "android_id",
            // not a value read from the device.
            char[] suffix = "android_id".toCharArray();
            Intrinsics.checkNotNullExpressionValue(suffix, "(this as java.lang.String).toCharArray()");
            char[] password = Arrays.copyOf(PASSWORD_CHARS, PASSWORD_CHARS.length + suffix.length);
            System.arraycopy(suffix, 0, password, PASSWORD_CHARS.length, suffix.length);
            Intrinsics.checkNotNullExpressionValue(password, "result");

            byte[] keyBytes;
            try {
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
                Intrinsics.checkNotNullExpressionValue(keyFactory, "getInstance(KEYFACTORY_ALGORITHM)");
                // 1024 iterations and a 256-bit length give 32 key bytes, the size for AES-256.
                keyBytes = keyFactory.generateSecret(new PBEKeySpec(password, salt, 1024, 256)).getEncoded();
                Intrinsics.checkNotNullExpressionValue(keyBytes, "keyFactory.generateSecret(keySpec).encoded");
            } catch (Exception e) {
                // Without the key factory, the password repeated to 32 characters is the key
                StringBuilder builder = new StringBuilder();

                // For example, a 21-character password is appended twice to reach 42 characters
                // and then cut to 32. Those characters are ASCII, so UTF-8 gives 32 key bytes.
                while (builder.length() < 32) {
                    builder.append(password);
                }

                builder.delete(32, builder.length());
                String keyString = builder.toString();
                Intrinsics.checkNotNullExpressionValue(keyString, "sb.toString()");
                keyBytes = keyString.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(keyBytes, "(this as java.lang.String).getBytes(charset)");
            }

            this.secretKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipherInstance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            Intrinsics.checkNotNullExpressionValue(cipherInstance, "getInstance(CIPHER_ALGORITHM)");
            this.cipher = cipherInstance;
        } catch (GeneralSecurityException e) {
            // Key-factory failures are caught above, so this catch turns errors such as a missing
            // cipher into an unchecked RuntimeException.
            throw new RuntimeException("InvalidEnvironment", e);
        }
    }

    public final InputStream decrypt(InputStream stream) {
        try {
            // Mode 2 is Cipher.DECRYPT_MODE; the returned stream decrypts as it is read.
            this.cipher.init(2, this.secretKey, new IvParameterSpec(IV));
            return new CipherInputStream(stream, this.cipher);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("InvalidEnvironment", e);
        }
    }

    public final OutputStream encrypt(OutputStream stream) {
        try {
            // Mode 1 is Cipher.ENCRYPT_MODE; the final padded block is written only when the
            // returned stream is closed.
            this.cipher.init(1, this.secretKey, new IvParameterSpec(IV));
            return new CipherOutputStream(stream, this.cipher);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("InvalidEnvironment", e);
        }
    }
}
