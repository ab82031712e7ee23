// Stands in for Paper: the server that loads plugins, advances ticks and holds worlds and players, with
// a console to drive it by hand. It plays the host's part only; it is not a Minecraft server.
package org.bukkit;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private final File pluginsFolder;
    private final List<World> worlds = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Commands commands = new Commands();
    private int currentTick;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Loads the plugin that plugin.yml on this class loader names, enables it, then takes its commands. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        final Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        final String name = (String) description.get("name");
        final JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name));
        plugins.add(plugin);
        plugin.onEnable();
        plugin.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new RegistrarEvent<>(commands));
        return plugin;
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Disabling " + plugin.getName());
            // Only onDisable runs; Bukkit's disabling also cancels the plugin's scheduled tasks
            // and unregisters its listeners, neither of which happens here.
            plugin.onDisable();
        }
        plugins.clear();
    }

    /** Advances the server one tick and runs the tasks due on it. */
    public void tick() {
        currentTick++;
        scheduler.tick(currentTick);
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public World createWorld(String name) {
        final World world = new World(name);
        worlds.add(world);
        return world;
    }

    /** Unloads a world through WorldUnloadEvent; a cancelled unload keeps it. Its tickets go with it. */
    public boolean unloadWorld(World world) {
        // No world is refused; Bukkit's unloadWorld also takes a save flag and returns false for
        // the main world or one with players in it.
        final WorldUnloadEvent event = new WorldUnloadEvent(world);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        world.getPluginChunkTickets().clear();
        return worlds.remove(world);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    public World getWorld(UUID uid) {
        return worlds.stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    public Player join(String name, boolean op) {
        final Player player = new Player(name, op);
        players.put(name, player);
        return player;
    }

    /** A player who leaves also leaves the cart they ride. */
    public void quit(String name) {
        final Player player = players.remove(name);
        for (World world : worlds) {
            for (Entity entity : world.getEntities()) {
                entity.getPassengers().remove(player);
            }
        }
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /** Runs a command line by its label or an alias; false, with a message, when unknown or refused. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        final String[] words = line.strip().split(" ", -1);
        final BasicCommand command = commands.get(words[0]);
        if (command == null || !allowed(sender, command)) {
            sender.sendMessage(Component.text(command == null ? "Unknown command: " + words[0]
                : "You do not have permission to use this command.", NamedTextColor.RED));
            return false;
        }
        command.execute(() -> sender, Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Suggestions for the last word of a command line; a trailing space starts a new, empty word. */
    public Collection<String> suggest(CommandSender sender, String line) {
        final String[] words = line.stripLeading().split(" ", -1);
        final BasicCommand command = commands.get(words[0]);
        if (command == null || !allowed(sender, command)) {
            return List.of();
        }
        return command.suggest(() -> sender, Arrays.copyOfRange(words, 1, words.length));
    }

    private static boolean allowed(CommandSender sender, BasicCommand command) {
        return command.permission() == null || sender.hasPermission(command.permission());
    }

    /** Loads each plugin jar named, then runs console lines from standard input until "stop". */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        final Server server = new Server(new File("plugins"));
        for (String jar : args) {
            server.loadPlugin(new URLClassLoader(new URL[]{new File(jar).toURI().toURL()},
                Server.class.getClassLoader()));
        }
        final CommandSender console = message ->
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        final List<Minecart> carts = new ArrayList<>();
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            try {
                server.runConsoleLine(line, console, carts);
            } catch (RuntimeException e) {
                System.out.println("Bad line '" + line.strip() + "': " + e);
            }
        }
        server.disablePlugins();
        server.runConsoleLine("tickets", console, carts);
    }

    private void runConsoleLine(String line, CommandSender console, List<Minecart> carts) {
        final String[] words = line.strip().split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "world" -> createWorld(words[1]);
            case "unload" -> System.out.println(unloadWorld(world(words[1])) ? "Unloaded." : "Unload cancelled.");
            case "cart" -> {
                final String type = words.length > 5 ? words[5].toUpperCase(Locale.ROOT) : "MINECART";
                carts.add(world(words[1]).spawnMinecart(Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), EntityType.valueOf(type)));
                System.out.println("Cart " + carts.size());
            }
            case "move" -> {
                final Minecart cart = carts.get(Integer.parseInt(words[1]) - 1);
                cart.teleport(new Location(cart.getLocation().getWorld(), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4])));
            }
            case "remove" -> carts.get(Integer.parseInt(words[1]) - 1).remove();
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> quit(words[1]);
            case "ride" -> carts.get(Integer.parseInt(words[1]) - 1).addPassenger(player(words[2]));
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    tick();
                }
                System.out.println("Tick " + currentTick);
            }
            case "tickets" -> {
                int total = 0;
                for (World world : worlds) {
                    for (Map.Entry<Plugin, Set<List<Integer>>> held : world.getPluginChunkTickets().entrySet()) {
                        System.out.println(world.getName() + ", " + held.getKey().getName() + ": "
                            + held.getValue().size() + " " + held.getValue());
                        total += held.getValue().size();
                    }
                }
                System.out.println("Chunk tickets held: " + total);
            }
            case "as" -> dispatchCommand(player(words[1]), line.strip().split("\\s+", 3)[2]);
            case "tab" -> System.out.println(suggest(console, line.stripLeading().substring(3).stripLeading()));
            default -> dispatchCommand(console, line);
        }
    }

    private World world(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElseThrow();
    }

    private Player player(String name) {
        return Objects.requireNonNull(players.get(name), name);
    }
}
