// Stands in for Paper: an entity with an id, a type and a place, valid until removed.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

public class Entity {

    private final UUID uid = UUID.randomUUID();
    private final EntityType type;
    private final List<Entity> passengers = new ArrayList<>();
    private Location location;
    private boolean valid = true;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    public UUID getUniqueId() {
        return uid;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Returns the live list, so editing it changes the passengers; Paper returns a list that is
     * not linked to them.
     */
    public List<Entity> getPassengers() {
        return passengers;
    }

    public boolean addPassenger(Entity passenger) {
        return passengers.add(passenger);
    }

    /** Moves within the entity's own world. */
    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    public void remove() {
        valid = false;
        if (location != null) {
            location.getWorld().getEntities().remove(this);
        }
    }
}
