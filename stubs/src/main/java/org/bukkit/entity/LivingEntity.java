// Stand-in for the game server's API.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    int getRemainingAir();

    void setRemainingAir(int ticks);

    int getMaximumAir();

    /**
     * On the server, these health methods come from Damageable, which LivingEntity extends.
     */
    double getHealth();

    void setHealth(double health);

    void damage(double amount);

    boolean addPotionEffect(PotionEffect effect);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);
}
