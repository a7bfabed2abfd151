package org.evveRo;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the client's RESPONSE ciphertext and checks its HMAC. The ciphertext is Base64 of the
 * AES key under RSA-OAEP with the session key (one 2048-bit block), a 12-byte IV, then the payload
 * under AES-GCM.
 */
public class CryptoService {

    private static final int RSA_BLOCK = 256;
    private static final int IV_LENGTH = 12;

    /** Returns the UTF-8 plaintext, or null when it cannot be decrypted. */
    public String decrypt(String ciphertext, PrivateKey key) {
        try {
            byte[] data = Base64.getDecoder().decode(ciphertext);
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, key);
            byte[] aesKey = rsa.doFinal(Arrays.copyOf(data, RSA_BLOCK));
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, data, RSA_BLOCK, IV_LENGTH));
            int start = RSA_BLOCK + IV_LENGTH;
            return new String(aes.doFinal(data, start, data.length - start), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** True only when hmac is the Base64 HmacSHA256 of data under the Base64 secret; compared in constant time. */
    public boolean verifyHmac(String data, String hmac, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(secret), "HmacSHA256"));
            byte[] expected = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return MessageDigest.isEqual(expected, Base64.getDecoder().decode(hmac));
        } catch (Exception e) {
            return false;
        }
    }
}
