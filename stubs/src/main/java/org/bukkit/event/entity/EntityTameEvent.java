// Stand-in for Bukkit's EntityTameEvent: fired before the owner is set.
package org.bukkit.event.entity;

import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Unlike Bukkit's EntityTameEvent, which extends EntityEvent and has a handler list, this stub
 * extends Event directly and has neither.
 */
public class EntityTameEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private final AnimalTamer owner;
    private boolean cancelled;

    public EntityTameEvent(LivingEntity entity, AnimalTamer owner) {
        this.entity = entity;
        this.owner = owner;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public AnimalTamer getOwner() {
        return owner;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
