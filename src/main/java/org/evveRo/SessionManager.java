/*
 * Creates and tracks one challenge session per player UUID, each with a fresh 2048-bit RSA key
 * pair, a 16-character session ID, a random nonce and an HMAC secret. The private key is kept in
 * the PlayerState, while the public key sits in a separate map and is handed out as Base64.
 * removeSession clears both maps, which are concurrent maps so other threads can look sessions up
 * and remove them.
 */
package org.evveRo;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    /**
     * Keyed by player UUID; calling createSession again for the same player replaces the earlier
     * state.
     */
    private final Map<UUID, PlayerState> sessions = new ConcurrentHashMap<>();

    public PlayerState createSession(UUID playerUuid, String playerName) throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, new SecureRandom());
        KeyPair keyPair = kpg.generateKeyPair();

        // A random UUID without dashes is 32 hex characters, and the first 16 are kept.
        String sessionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // 24 random bytes encode to 32 Base64 characters; the 32-byte secret below encodes to 44
        // with padding.
        String nonce = generateRandomBase64(24);
        String hmacSecret = generateRandomBase64(32);

        PlayerState state = new PlayerState(playerUuid, playerName, sessionId, nonce, hmacSecret, keyPair.getPrivate());

        sessions.put(playerUuid, state);
        storePublicKey(playerUuid, keyPair.getPublic());

        return state;
    }

    public PlayerState getSession(UUID playerUuid) {
        return sessions.get(playerUuid);
    }

    public void removeSession(UUID playerUuid) {
        sessions.remove(playerUuid);
        publicKeys.remove(playerUuid);
    }

    /**
     * Returns the key's standard encoded form in Base64, or null once the session has been removed
     * or was never created.
     */
    public String getPublicKeyBase64(UUID playerUuid) {
        PublicKey pk = publicKeys.get(playerUuid);
        if (pk == null) return null;
        return Base64.getEncoder().encodeToString(pk.getEncoded());
    }

    private final Map<UUID, PublicKey> publicKeys = new ConcurrentHashMap<>();

    private void storePublicKey(UUID uuid, PublicKey pk) {
        publicKeys.put(uuid, pk);
    }

    private String generateRandomBase64(int bytes) {
        byte[] buf = new byte[bytes];
        new SecureRandom().nextBytes(buf);
        return Base64.getEncoder().encodeToString(buf);
    }
}
