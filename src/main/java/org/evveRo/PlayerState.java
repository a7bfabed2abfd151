/*
 * One player's verification session. The identity and challenge material are fixed at
 * construction; status, timeout task id, reported mods, Sentinel version and the whitelist flag
 * are public fields that other code updates as the check proceeds. isExpired measures age from the
 * moment of construction.
 */
package org.evveRo;

import java.security.PrivateKey;
import java.util.List;
import java.util.UUID;

public class PlayerState {

    public enum Status { PENDING_CHALLENGE, APPROVED, REJECTED }

    public final UUID            playerUuid;
    public final String          playerName;
    public final String          sessionId;
    public final String          nonce;
    public final String          hmacSecret;
    public final PrivateKey      sessionPrivateKey;
    public final long            createdAt;
    public Status                status    = Status.PENDING_CHALLENGE;
    /**
     * -1 means no timeout task is scheduled; the quit handler checks for it before cancelling.
     */
    public int                   timeoutTaskId = -1;
    /**
     * Null until set by other code.
     */
    public List<String>          detectedMods   = null;
    public String                sentinelVersion = null;

    /**
     * Set by the join task right after the challenge is sent, and only if this session exists by
     * then.
     */
    public boolean               whitelistedScan = false;

    public PlayerState(UUID playerUuid, String playerName, String sessionId,
                       String nonce, String hmacSecret, PrivateKey sessionPrivateKey) {
        this.playerUuid        = playerUuid;
        this.playerName        = playerName;
        this.sessionId         = sessionId;
        this.nonce             = nonce;
        this.hmacSecret        = hmacSecret;
        this.sessionPrivateKey = sessionPrivateKey;
        this.createdAt         = System.currentTimeMillis();
    }

    public boolean isExpired(int timeoutSeconds) {
        // The 1000L makes the product a long. With 15 seconds the limit is 15000 ms, and the
        // session counts as expired only once its age is strictly greater.
        return (System.currentTimeMillis() - createdAt) > (timeoutSeconds * 1000L);
    }
}
