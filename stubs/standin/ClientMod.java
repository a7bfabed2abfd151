package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the client mod on a player's game client (not the real mod): it answers each
 * CHALLENGE with a RESPONSE in the format the README gives, on the next tick.
 */
public class ClientMod {
    static final String CHANNEL = "evvero:verify";

    private final ConsoleServer server;
    private final StandInPlayer player;
    /** What the client reports: its mods, its version (none when empty), protocol and UUID. */
    private final String mods, version, uuid;
    private final int protocol;
    /** Every message the plug-in sent this client, as text. */
    public final List<String> received = new ArrayList<>();

    ClientMod(ConsoleServer server, StandInPlayer player, String mods, String version, int protocol, String uuid) {
        this.server = server;
        this.player = player;
        this.mods = mods;
        this.version = version;
        this.protocol = protocol;
        this.uuid = uuid;
    }

    void receive(String channel, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        received.add(text);
        JsonObject challenge = JsonParser.parseString(text).getAsJsonObject();
        if (!channel.equals(CHANNEL) || !"CHALLENGE".equals(challenge.get("type").getAsString())) return;
        try {
            byte[] response = answer(challenge).getBytes(StandardCharsets.UTF_8);
            server.scheduler.runTaskLater(null, () -> server.deliver(player, CHANNEL, response), 1);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String answer(JsonObject challenge) throws GeneralSecurityException {
        String nonce = challenge.get("nonce").getAsString();
        String sessionId = challenge.get("sessionId").getAsString();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(challenge.get("hmacSecret").getAsString()), "HmacSHA256"));
        String hmac = Base64.getEncoder().encodeToString(mac.doFinal((nonce + "|" + uuid + "|" + mods).getBytes(StandardCharsets.UTF_8)));
        String payload = "nonce=" + nonce + "|sessionId=" + sessionId + "|uuid=" + uuid + "|mods=" + mods
                + (version.isEmpty() ? "" : "|sentinelVersion=" + version) + "|hmac=" + hmac;

        JsonObject response = new JsonObject();
        response.addProperty("type", "RESPONSE");
        response.addProperty("sessionId", sessionId);
        response.addProperty("protocolVersion", protocol);
        response.addProperty("ciphertext", seal(payload, challenge.get("publicKey").getAsString()));
        return response.toString();
    }

    /**
     * Base64 of: a fresh AES-256 key under RSA-OAEP with the challenge's public key, a 12-byte IV,
     * then the payload under AES-GCM.
     */
    public static String seal(String payload, String publicKeyBase64) throws GeneralSecurityException {
        KeyGenerator keys = KeyGenerator.getInstance("AES");
        keys.init(256);
        SecretKey aesKey = keys.generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(rsa.doFinal(aesKey.getEncoded()));
        out.writeBytes(iv);
        out.writeBytes(aes.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
