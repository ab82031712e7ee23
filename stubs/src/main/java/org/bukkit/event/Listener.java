// Stands in for Paper: a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
