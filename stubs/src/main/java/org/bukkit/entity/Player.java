// Stands in for Paper: an online player; only an operator holds every permission.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public final class Player extends Entity implements CommandSender {

    private final String name;
    private final boolean op;

    public Player(String name, boolean op) {
        super(EntityType.PLAYER, null);
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(Component message) {
        // Printed here; Paper delivers it to the client.
        System.out.println("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }
}
