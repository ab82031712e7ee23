// Stands in for Paper: whoever runs a command; the console, the default, holds every permission.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    void sendMessage(Component message);

    /**
     * Every sender passes unless it overrides this; Bukkit checks the sender's permissions.
     */
    default boolean hasPermission(String permission) {
        return true;
    }
}
