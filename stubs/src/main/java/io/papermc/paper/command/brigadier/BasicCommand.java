// Stands in for Paper: a command run with its arguments split on spaces.
package io.papermc.paper.command.brigadier;

import java.util.Collection;
import java.util.List;

public interface BasicCommand {

    void execute(CommandSourceStack source, String[] args);

    default Collection<String> suggest(CommandSourceStack source, String[] args) {
        return List.of();
    }

    /** The permission a sender needs, or null for none. */
    default String permission() {
        return null;
    }
}
