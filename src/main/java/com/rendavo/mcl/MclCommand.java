/*
 * Handles the /mcl admin command. With no argument or "status" it prints a report built from the
 * plugin's current settings, ticket manager and scanner. "reload" asks the plugin to rebuild its
 * settings and restart scanning. Anything else gets a usage line. Tab completion offers the two
 * subcommand names, and only for the first argument.
 */
package com.rendavo.mcl;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

public final class MclCommand implements BasicCommand {

    /**
     * The order here is the order suggestions are offered in, and each entry needs a matching case
     * in execute.
     */
    private static final List<String> SUBCOMMANDS = List.of("status", "reload");

    private final MinecartChunkLoaderPlugin plugin;

    public MclCommand(MinecartChunkLoaderPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSourceStack source, String[] args) {
        final CommandSender sender = source.getSender();
        // The first argument is lower-cased with the root locale, so "RELOAD" and "Reload" both
        // reach the reload case, and any further arguments are ignored.
        final String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "status" -> sendStatus(sender);
            case "reload" -> {
                // The reload runs before the confirmation is sent, so the message appears only if
                // reload returns without throwing.
                plugin.reload();
                sender.sendMessage(Component.text("MinecartChunkLoader config reloaded.", NamedTextColor.GREEN));
            }
            default -> sender.sendMessage(Component.text("Usage: /mcl <status|reload>", NamedTextColor.RED));
        }
    }

    @Override
    public Collection<String> suggest(CommandSourceStack source, String[] args) {
        // Only the first argument is completed; once a second one is being typed there is nothing
        // to offer.
        if (args.length > 1) {
            return List.of();
        }
        // With no arguments yet, the empty prefix matches both subcommands; a prefix of "re" or
        // "RE" yields only "reload".
        final String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        final List<String> matches = new ArrayList<>();
        for (String sub : SUBCOMMANDS) {
            if (sub.startsWith(prefix)) {
                matches.add(sub);
            }
        }
        return matches;
    }

    @Override
    public String permission() {
        // Senders without this permission node cannot run or complete the command.
        return "minecartchunkloader.admin";
    }

    private void sendStatus(CommandSender sender) {
        final Settings settings = plugin.settings();
        final ChunkTicketManager tickets = plugin.ticketManager();
        final MinecartScanner scanner = plugin.scanner();

        sender.sendMessage(Component.text("MinecartChunkLoader", NamedTextColor.AQUA));
        // Compares the number of chunks held now with the configured budget, shown as for example
        // "40 / 512".
        sender.sendMessage(line("Chunks held", tickets.activeCount() + " / " + settings.maxLoadedChunks()));
        sender.sendMessage(line("Carts tracked",
            scanner.trackedCarts() + " (" + scanner.activeCarts() + " active)"));
        sender.sendMessage(line("Radius",
            settings.radius() + " chunks (" + settings.chunksPerCart() + " per cart)"));
        sender.sendMessage(line("Scan interval", settings.scanIntervalTicks() + " ticks"));
        sender.sendMessage(line("Keep alive", settings.keepAliveTicks() + " ticks"));
        sender.sendMessage(line("Require moving", String.valueOf(settings.requireMoving())));
        sender.sendMessage(line("Require occupied", String.valueOf(settings.requireOccupied())));
        sender.sendMessage(line("Require players", String.valueOf(settings.requirePlayersOnline())));

        // A world that is no longer loaded appears under its UUID string instead of a name.
        final Map<String, Integer> perWorld = tickets.countsByWorld();
        if (perWorld.isEmpty()) {
            sender.sendMessage(line("Per world", "nothing loaded"));
        } else {
            for (Map.Entry<String, Integer> entry : perWorld.entrySet()) {
                sender.sendMessage(line("  " + entry.getKey(), entry.getValue() + " chunks"));
            }
        }
    }

    /**
     * Builds one report row: a gray "label: " prefix followed by the value in white.
     */
    private static Component line(String label, String value) {
        return Component.text(label + ": ", NamedTextColor.GRAY)
            .append(Component.text(value, NamedTextColor.WHITE));
    }
}
