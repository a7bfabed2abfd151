/*
 * Plugin entry point that builds the services on enable, opens the plugin channel in both
 * directions, and hands incoming payloads to the response handler. On each join, admins also get a
 * status line two seconds later. Floodgate players skip verification when allowed, and every other
 * player is sent a challenge after the configured delay. On quit, any pending timeout task is
 * cancelled and the session is dropped. The order in onEnable matters: logging is set up first,
 * the data folder exists before any manager touches its files, and config is loaded before its
 * values are read.
 */
package org.evveRo;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class EvveRo extends JavaPlugin implements Listener {

    /**
     * The same channel name is registered for incoming and outgoing messages, so the client side
     * must use this exact string.
     */
    private static final String CHANNEL = "evvero:verify";
    /**
     * Shown in the startup log line and in the admin status message.
     */
    static final String VERSION = "1.0.0";

    private ConfigManager     configManager;
    private SessionManager    sessionManager;
    private BlacklistManager  blacklistManager;
    private WhitelistManager  whitelistManager;
    private CryptoService     cryptoService;
    private ChallengeService  challengeService;
    private ResponseHandler   responseHandler;
    private CommandHandler    commandHandler;
    private ModHistoryManager modHistoryManager;

    @Override
    public void onEnable() {
        // Done before any other call so later messages go to the plugin's logger rather than the
        // fallback in Log.
        Log.init(getLogger());
        Log.startup(VERSION);

        // Must precede ConfigManager.load and the ModHistoryManager constructor, which both write
        // files into this folder.
        if (!getDataFolder().exists()) getDataFolder().mkdirs();

        configManager    = new ConfigManager(getDataFolder());
        configManager.load();
        blacklistManager = new BlacklistManager(getDataFolder());
        whitelistManager = new WhitelistManager(getDataFolder());
        sessionManager   = new SessionManager();
        cryptoService    = new CryptoService();
        // The constructor reads mod-history.json at once, creating it if missing.
        modHistoryManager = new ModHistoryManager(getDataFolder());
        challengeService = new ChallengeService(this, sessionManager, configManager);
        responseHandler  = new ResponseHandler(sessionManager, cryptoService, blacklistManager, whitelistManager, configManager, modHistoryManager);
        commandHandler   = new CommandHandler(this, blacklistManager, whitelistManager, configManager, sessionManager, challengeService, modHistoryManager);

        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        // Every message on the channel, from any player, is passed straight to
        // ResponseHandler.handle.
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, (channel, player, message) -> responseHandler.handle(player, message));

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null if "evvero" is not declared in the plugin descriptor, which
        // would make enable fail here.
        getCommand("evvero").setExecutor(commandHandler);
        getCommand("evvero").setTabCompleter(commandHandler);

        Log.ready(blacklistManager.getAll().size(), whitelistManager.getAll().size(), configManager.getChallengeTimeoutSeconds());
    }

    @Override
    public void onDisable() {
        // Cancels every task this plugin scheduled, including delayed challenges and timeout tasks
        // still waiting.
        Bukkit.getScheduler().cancelTasks(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);

        Log.shutdown();
    }

    /**
     * MONITOR priority runs after other listeners at lower priorities have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Admins get only an extra message here; they are still challenged below, since there is
        // no return.
        if (player.isOp() || player.hasPermission("evvero.admin")) {
            Bukkit.getScheduler().runTaskLater(this, () -> {
                // The player may have left during the 40-tick delay.
                if (!player.isOnline()) return;
                // Counts online players whose session exists and is still PENDING_CHALLENGE;
                // players without a session are not counted.
                long pending = Bukkit.getOnlinePlayers().stream()
                        .filter(p -> { PlayerState st = sessionManager.getSession(p.getUniqueId()); return st != null && st.status == PlayerState.Status.PENDING_CHALLENGE; })
                        .count();
                player.sendMessage("§8[§aEvveRo§8] §7v" + VERSION + " is §arunning§7. " +
                        "Blacklist: §e" + blacklistManager.getAll().size() +
                        "§7 | Whitelist: §e" + whitelistManager.getAll().size() +
                        "§7 | Pending: §e" + pending +
                        "§7 | Protocol: §e" + configManager.getProtocolVersion());
            }, 40L);
        }

        // Floodgate (Bedrock) players have UUIDs whose most significant bits are zero
        if (configManager.isAllowFloodgate() &&
            player.getUniqueId().getMostSignificantBits() == 0) {
            Log.bedrockBypass(player.getName());
            // Returning here means no challenge and no session, so onPlayerQuit later finds
            // nothing to cancel.
            return;
        }

        // Looked up now and captured by the task, so the flag reflects the whitelist at join time.
        boolean isWhitelisted = whitelistManager.isWhitelisted(player.getUniqueId());
        Bukkit.getScheduler().runTaskLater(this, () -> {
            challengeService.sendChallenge(player);
            // The flag is set only if a session exists after sendChallenge returns; otherwise it
            // is silently skipped.
            PlayerState state = sessionManager.getSession(player.getUniqueId());
            if (state != null) state.whitelistedScan = isWhitelisted;
        }, configManager.getChallengeDelayTicks());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // A timeoutTaskId of -1 means no timeout task was recorded, so nothing is cancelled.
        PlayerState state = sessionManager.getSession(event.getPlayer().getUniqueId());
        if (state != null && state.timeoutTaskId != -1)
            Bukkit.getScheduler().cancelTask(state.timeoutTaskId);
        // Removed whether or not a task was cancelled, so a rejoin starts a fresh session.
        sessionManager.removeSession(event.getPlayer().getUniqueId());
    }
}
