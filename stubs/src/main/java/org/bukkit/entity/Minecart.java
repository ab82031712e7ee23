// Stands in for Paper: a minecart of any of the minecart entity types.
package org.bukkit.entity;

import org.bukkit.Location;

public class Minecart extends Entity {

    public Minecart(EntityType type, Location location) {
        super(type, location);
    }
}
