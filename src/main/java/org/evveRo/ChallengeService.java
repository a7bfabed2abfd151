/*
 * Starts verification for one player. It creates a session, sends that session's data as a JSON
 * challenge over the "evvero:verify" plugin channel, and schedules a timeout. The timeout kicks
 * the player if the session is still waiting for an answer. The id of the timeout task is kept on
 * the session state.
 */
package org.evveRo;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ChallengeService {

    private static final String CHANNEL = "evvero:verify";

    private final Plugin plugin;
    private final SessionManager sessions;
    private final ConfigManager config;

    public ChallengeService(Plugin plugin, SessionManager sessions, ConfigManager config) {
        this.plugin = plugin;
        this.sessions = sessions;
        this.config = config;
    }

    public void sendChallenge(Player player) {
        try {
            // The session must exist before getPublicKeyBase64, which looks its key up by the same
            // UUID.
            PlayerState state = sessions.createSession(player.getUniqueId(), player.getName());
            String publicKeyB64 = sessions.getPublicKeyBase64(player.getUniqueId());

            JsonObject challenge = new JsonObject();
            challenge.addProperty("type",            "CHALLENGE");
            challenge.addProperty("sessionId",       state.sessionId);
            challenge.addProperty("nonce",           state.nonce);
            challenge.addProperty("publicKey",       publicKeyB64);
            challenge.addProperty("hmacSecret",      state.hmacSecret);
            challenge.addProperty("protocolVersion", config.getProtocolVersion());

            byte[] payload = challenge.toString().getBytes(StandardCharsets.UTF_8);
            player.sendPluginMessage(plugin, CHANNEL, payload);

            // Seconds are turned into ticks at 20 per second, so 30 s becomes 600 ticks. When the
            // task runs, it looks the session up again and acts only if that session is still
            // PENDING_CHALLENGE. A session that was answered or removed in the meantime is left
            // alone.
            state.timeoutTaskId = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                PlayerState current = sessions.getSession(player.getUniqueId());
                if (current != null && current.status == PlayerState.Status.PENDING_CHALLENGE) {
                    Log.timeout(player.getName());
                    sessions.removeSession(player.getUniqueId());
                    if (player.isOnline()) {
                        player.kickPlayer(colorize(config.getKickMessage("timeout")));
                    }
                }
            }, config.getChallengeTimeoutSeconds() * 20L).getTaskId();

        } catch (Exception e) {
            Log.error("Failed to send challenge to " + player.getName() + ": " + e.getMessage());
            // Any failure, including one in session creation or sending, kicks the player with the
            // timeout message.
            player.kickPlayer(colorize(config.getKickMessage("timeout")));
        }
    }

    private String colorize(String msg) {
        // Every '&' becomes the section sign, so "&cBye" becomes "§cBye". This also happens to an
        // '&' that is not followed by a colour code.
        return msg.replace("&", "§");
    }
}
