package standin;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for a connected player on a Bukkit server (not the real server). */
public class StandInPlayer implements Player {
    private final ConsoleServer server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    /** The player's client mod, or null for a vanilla client that ignores the channel. */
    public ClientMod client;
    boolean online = true;

    StandInPlayer(ConsoleServer server, String name, UUID uuid, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    /** Every player seen in this run has joined before. */
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public void sendMessage(String message) { server.print("[" + name + "] " + ConsoleServer.plain(message)); }

    @Override
    public void kickPlayer(String reason) {
        if (!online) return;
        server.print(name + " was kicked: " + ConsoleServer.plain(reason));
        server.disconnect(this);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.isOutgoing(source, channel)) throw new IllegalArgumentException("Channel not registered: " + channel);
        if (online && client != null) client.receive(channel, message);
    }
}
