// Stands in for Paper: the registrar that holds commands by label and alias, in any case.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Commands {

    private final Map<String, BasicCommand> commands = new HashMap<>();

    /**
     * The description is ignored here; Paper shows it in help.
     */
    public void register(String label, String description, Collection<String> aliases, BasicCommand command) {
        commands.put(label.toLowerCase(Locale.ROOT), command);
        for (String alias : aliases) {
            commands.put(alias.toLowerCase(Locale.ROOT), command);
        }
    }

    /** The command under this label or alias, or null. */
    public BasicCommand get(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }
}
