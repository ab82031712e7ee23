package com.rendavo.mcl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin on the stand-in server as Paper would: loaded from plugin.yml, time advanced in ticks. */
abstract class ServerTest {

    @TempDir
    File pluginsFolder;
    Server server;
    World world;
    MinecartChunkLoaderPlugin plugin;
    final List<String> log = new ArrayList<>();

    /**
     * A strong reference: java.util.logging holds loggers weakly, and a collected logger would
     * lose the filter.
     */
    private final Logger logger = Logger.getLogger("MinecartChunkLoader");

    /** Starts with this config.yml, or with the jar's default when null. */
    void start(String config) throws Exception {
        if (config != null) {
            // Written before the plugin loads, so enabling reads it instead of writing the
            // default.
            writeConfig(config);
        }
        server = new Server(pluginsFolder);
        world = server.createWorld("world");
        // Records the plugin's log lines instead of printing them.
        logger.setFilter(record -> !log.add(record.getLevel() + " " + record.getMessage()));
        plugin = (MinecartChunkLoaderPlugin) server.loadPlugin(getClass().getClassLoader());
    }

    /** The default config, a player online and a cart at block (8, 64, 8), past the first scan. */
    void startWithCart() throws Exception {
        start(null);
        server.join("alex", false);
        world.spawnMinecart(8, 64, 8, EntityType.MINECART);
        ticks(20);
    }

    @AfterEach
    void stop() {
        server.disablePlugins();
        // The logger is shared by every test in the JVM.
        logger.setFilter(null);
    }

    Path configFile() {
        return pluginsFolder.toPath().resolve("MinecartChunkLoader/config.yml");
    }

    void writeConfig(String config) throws Exception {
        Files.createDirectories(configFile().getParent());
        Files.writeString(configFile(), config);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    Set<List<Integer>> held(World in) {
        // The plugin has no entry until it first takes a ticket.
        return in.getPluginChunkTickets().getOrDefault(plugin, Set.of());
    }

    /** Runs a command line from the console; its messages as plain text, one a line. */
    String command(String line) {
        final List<Component> messages = new ArrayList<>();
        server.dispatchCommand(messages::add, line);
        return String.join("\n", messages.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList());
    }
}
