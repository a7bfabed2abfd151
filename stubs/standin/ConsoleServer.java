package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server running Bukkit (not the real server): a console host that loads
 * the plug-in named by plugin.yml on the classpath, ticks 20 times a second and takes the console
 * lines listed in the README. Everything it prints is kept in {@link #out}.
 */
public class ConsoleServer implements Server, PluginManager, Messenger {

    private record EventMethod(Listener listener, Method method, EventHandler handler) {}

    private static final Set<String> JOIN_OPTIONS = Set.of("op", "bedrock", "vanilla", "mods", "sentinel", "protocol", "uuid");

    public final List<String> out = new ArrayList<>();
    final Scheduler scheduler = new Scheduler();
    private final File dir;
    private final boolean onlineMode;
    /** Everyone who joined in this run, by lower-case name. */
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final List<StandInPlayer> online = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<EventMethod> eventMethods = new ArrayList<>();
    private final Set<String> outgoing = new HashSet<>();
    private final List<PluginMessageListenerRegistration> incoming = new ArrayList<>();
    private JavaPlugin plugin;

    private final CommandSender console = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(String message) { print(plain(message)); }
    };

    public ConsoleServer(File dir, boolean onlineMode) {
        this.dir = dir;
        this.onlineMode = onlineMode;
    }

    /** Starts in the current directory; the argument {@code offline} turns online mode off. */
    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer(new File("."), !Arrays.asList(args).contains("offline"));
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // end of input stops the server like "stop"
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                if (line.trim().equals("stop")) { server.stop(); System.exit(0); }
                try { server.command(line); } catch (RuntimeException e) { server.print("Error: " + e); }
            }
            try { server.tick(1); } catch (RuntimeException e) { server.print("Task failed: " + e); }
            Thread.sleep(50);
        }
    }

    /** Loads plugin.yml, creates the main class with its data folder, logger and commands, and enables it. */
    public void start() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = description.get("name").toString();
        if (description.get("commands") instanceof Map<?, ?> declared)
            declared.keySet().forEach(c -> commands.put(c.toString().toLowerCase(), new PluginCommand()));
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(dir, "plugins/" + name), logger, commands);
        plugin.onEnable();
    }

    public void stop() {
        // Only onDisable runs here. When a Bukkit server disables a plug-in, it then also cancels
        // the plug-in's scheduled tasks and unregisters its listeners and plug-in channels. This
        // stub leaves all of that to the plug-in.
        plugin.onDisable();
        print("Server stopped");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    /** One console line, as listed in the README. */
    public void command(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "join" -> join(line.trim().split("\\s+"));
            case "quit" -> disconnect(player(words[1]));
            case "send" -> deliver(player(words[1]), ClientMod.CHANNEL, words[2].getBytes(StandardCharsets.UTF_8));
            case "as" -> dispatch(player(words[1]), words[2]);
            case "tab" -> print("Completions: " + String.join(", ", complete(console, line.stripLeading().substring(3).stripLeading())));
            default -> dispatch(console, line);
        }
    }

    private void join(String[] words) {
        String name = words[1];
        if (getPlayerExact(name) != null) { print(name + " is already online"); return; }
        Map<String, String> options = new HashMap<>();
        for (String option : Arrays.copyOfRange(words, 2, words.length)) {
            String[] kv = option.split("=", 2);
            if (!JOIN_OPTIONS.contains(kv[0])) throw new IllegalArgumentException("unknown join option " + option);
            options.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        UUID uuid = uuidFor(name);
        if (options.containsKey("bedrock")) uuid = new UUID(0, uuid.getLeastSignificantBits());
        StandInPlayer player = new StandInPlayer(this, name, uuid, options.containsKey("op"));
        if (!options.containsKey("vanilla"))
            player.client = new ClientMod(this, player, options.getOrDefault("mods", ""), options.getOrDefault("sentinel", "1.0.0"),
                    Integer.parseInt(options.getOrDefault("protocol", "1")), options.getOrDefault("uuid", uuid.toString()));
        players.put(name.toLowerCase(), player);
        online.add(player);
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** Takes the player offline and fires PlayerQuitEvent. */
    void disconnect(StandInPlayer player) {
        player.online = false;
        online.remove(player);
        print(player.getName() + " left the game");
        callEvent(new PlayerQuitEvent(player));
    }

    /** The completions the sender gets for a command line; a trailing space asks for the next argument. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand cmd = commands.get(words[0].toLowerCase());
        return cmd == null ? List.of() : cmd.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].replaceFirst("^/", "").toLowerCase();
        PluginCommand cmd = commands.get(label);
        if (cmd == null) print("Unknown command: " + label);
        else cmd.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** A message from the player's client on a channel, handed to the listeners registered for it. */
    void deliver(StandInPlayer player, String channel, byte[] message) {
        if (!player.online) return;
        for (PluginMessageListenerRegistration r : List.copyOf(incoming))
            if (r.channel().equals(channel)) r.listener().onPluginMessageReceived(channel, player, message);
    }

    private void callEvent(Object event) {
        for (EventMethod m : List.copyOf(eventMethods)) {
            if (!m.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.method.invoke(m.listener, event);
            } catch (ReflectiveOperationException e) {
                print("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
            }
        }
    }

    private UUID uuidFor(String name) {
        // Offline mode gives the same name-based UUID a server derives from "OfflinePlayer:" plus
        // the name. In online mode, however, a real server takes the UUID from the player's
        // account, whereas this stub hashes "Player:" plus the name.
        String prefix = onlineMode ? "Player:" : "OfflinePlayer:";
        return UUID.nameUUIDFromBytes((prefix + name).getBytes(StandardCharsets.UTF_8));
    }

    boolean isOutgoing(Plugin plugin, String channel) { return plugin == this.plugin && outgoing.contains(channel); }

    void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /** Drops the colour codes, as a console shows them. */
    static String plain(String text) { return text.replaceAll("§.", ""); }

    @Override public Scheduler getScheduler() { return scheduler; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public boolean getOnlineMode() { return onlineMode; }
    @Override public Messenger getMessenger() { return this; }
    @Override public PluginManager getPluginManager() { return this; }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        return online.stream().filter(p -> p.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparingInt(p -> p.getName().length())).orElse(null);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer known = players.get(name.toLowerCase());
        if (known != null) return known;
        UUID uuid = uuidFor(name);
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return uuid; }
            @Override public boolean hasPlayedBefore() { return false; }
        };
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here, inherited ones included, and any one-parameter
        // type is accepted. Bukkit also picks up the listener's own non-public handlers, and it
        // skips with an error any handler whose parameter is not an event. The plugin argument is
        // ignored.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) eventMethods.add(new EventMethod(listener, method, handler));
        }
        eventMethods.sort(Comparator.comparing(m -> m.handler.priority()));
    }

    /**
     * The plugin argument is ignored and the channel name is never checked, whereas Bukkit
     * validates the name and keeps outgoing channels per plug-in.
     */
    @Override public void registerOutgoingPluginChannel(Plugin plugin, String channel) { outgoing.add(channel); }
    /**
     * Clears every outgoing channel whatever the plug-in, whereas Bukkit removes only the channels
     * of the plug-in given.
     */
    @Override public void unregisterOutgoingPluginChannel(Plugin plugin) { outgoing.clear(); }
    @Override public void unregisterIncomingPluginChannel(Plugin plugin) { incoming.removeIf(r -> r.plugin() == plugin); }

    @Override
    public PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(plugin, channel, listener);
        incoming.add(registration);
        return registration;
    }
}
