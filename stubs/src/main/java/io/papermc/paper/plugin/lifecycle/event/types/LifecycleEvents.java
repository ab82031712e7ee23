// Stands in for Paper: the lifecycle events a plugin can handle.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;

public final class LifecycleEvents {

    /** Fired once the plugin is enabled; its registrar takes the plugin's commands. */
    public static final LifecycleEventType<RegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>();

    private LifecycleEvents() {
    }
}
