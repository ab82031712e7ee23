// Stands in for Paper: the entity types the plugin can meet, with the class of their entities.
package org.bukkit.entity;

public enum EntityType {
    MINECART(Minecart.class),
    CHEST_MINECART(Minecart.class),
    FURNACE_MINECART(Minecart.class),
    TNT_MINECART(Minecart.class),
    HOPPER_MINECART(Minecart.class),
    SPAWNER_MINECART(Minecart.class),
    COMMAND_BLOCK_MINECART(Minecart.class),
    PLAYER(Player.class),
    UNKNOWN(null);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
