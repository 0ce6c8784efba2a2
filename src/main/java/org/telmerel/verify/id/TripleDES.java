/*
 * Derives a 24-byte Triple DES key from a password with MD5 and uses it for CBC encryption with
 * PKCS5 padding. The constructor builds the key once, and encrypt and decrypt both pass through
 * doCipher, which uses the same fixed IV. So bytes encrypted by one instance decrypt with any
 * instance built from the same password.
 */
package org.telmerel.verify.id;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDES {

    private static String ENCRYPTION_KEY_TYPE = "DESede";
    private static String ENCRYPTION_ALGORITHM = "DESede/CBC/PKCS5Padding";
    /**
     * md5 writes indexes 16 to 23, so any value below 24 makes it throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int MAX_KEY_LENGTH = 24;

    private final SecretKeySpec keySpec;

    public TripleDES(final String pwd) {
        keySpec = new SecretKeySpec(md5(pwd), ENCRYPTION_KEY_TYPE);
    }

    public byte[] md5(final String inputString) {
        final byte[] keyBytes;
        try {
            // getBytes uses the platform charset, and copyOf pads the 16-byte digest with zeros up
            // to 24 bytes before the loop overwrites them.
            keyBytes = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(inputString
                    .getBytes()), MAX_KEY_LENGTH);

            // extend the 16-byte digest to a 24-byte key by repeating its first 8 bytes
            for (int j = 0, index = 16; j < 8; j++, index++) {
                keyBytes[index] = keyBytes[j];
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // The constructor then passes this null to SecretKeySpec.
            return null;
        }

        return keyBytes;
    }


    public byte[] encrypt(final byte[] plainTextBytes) throws GeneralSecurityException {

        return doCipher(plainTextBytes, Cipher.ENCRYPT_MODE);
    }

    public byte[] decrypt(final byte[] encryptedBytes) throws GeneralSecurityException {
        return doCipher(encryptedBytes, Cipher.DECRYPT_MODE);
    }

    private byte[] doCipher(final byte[] inputBytes, final int cipherMode) throws GeneralSecurityException {
        // Needs a provider registered as "BC", or getInstance throws a GeneralSecurityException.
        final Cipher bcCipher = Cipher.getInstance(ENCRYPTION_ALGORITHM, "BC");
        // Both modes use this same eight-byte IV, so decryption matches encryption.
        final IvParameterSpec iv = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});

        bcCipher.init(cipherMode, keySpec, iv);

        // Decrypt input must be a multiple of 8 bytes.
        return bcCipher.doFinal(inputBytes);
    }
}
