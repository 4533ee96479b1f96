// Stand-in for Bukkit's LivingEntity: health, attribute base values and potion effects by type.
package org.bukkit.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private double health;

    public LivingEntity(String name, Location location, double maxHealth) {
        super(name, location);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new AttributeInstance(maxHealth));
        // Attack damage and speed start the same for every kind of entity, unlike Bukkit, where
        // the defaults differ by type.
        attributes.put(Attribute.GENERIC_ATTACK_DAMAGE, new AttributeInstance(2.0));
        attributes.put(Attribute.GENERIC_MOVEMENT_SPEED, new AttributeInstance(0.3));
        health = maxHealth;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.get(attribute);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        if (health < 0 || health > getMaxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth() + ", not " + health);
        }
        this.health = health;
    }

    public double getMaxHealth() {
        return getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue();
    }

    /** Fires an EntityDamageEvent with no damager and applies it, as a hit does. */
    public void damage(double amount) {
        Bukkit.getServer().damage(null, this, amount);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Effects never expire here, and a new one replaces any effect of its type.
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return effects.values();
    }
}
