// Stands in for Paper: a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
