/*
 * Turns tamed wolves into companions that level up. Taming names a wolf, gives it a collar colour
 * and a WolfData record keyed by its UUID. Damage, death, interact and move events then read that
 * record and grow it through experience, tiers, abilities, traits and combos. All state sits in
 * concurrent maps built in onEnable, and both the event handlers and two repeating tasks share
 * them, so onEnable must build the maps and load data.yml before anything else reads them. Players
 * spend their own experience levels through /wolfnames subcommands to raise abilities or change
 * traits, and records are written back to data.yml on changes, periodically and on disable.
 */
package wns.wolfnames;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Boss;
import org.bukkit.entity.ElderGuardian;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

import org.bstats.bukkit.Metrics;

/**
 * One instance serves as the plugin, the event listener and the tab completer, so onEnable
 * registers this same object for events and for the wolfnames command's completions.
 */
public class WolfNames extends JavaPlugin implements Listener, TabCompleter {

    // Constants
    private static final int MAX_ABILITY_LEVEL = 10;
    /**
     * Keys for WolfData's ability map. The list also validates the upgrade argument, sets the
     * order of the info panel and decides which abilities saveData writes, so a key stored in
     * data.yml but missing here is loaded and then never written again.
     */
    private static final List<String> ABILITIES = Arrays.asList(
            "speed_boost", "strength_boost", "regeneration", "howl", "fire_resistance",
            "invisibility", "damage_resistance", "thunder_strike", "life_steal", "teleport",
            "shield", "frost_aura", "poison_fangs", "night_vision", "jump_boost",
            "pack_leader", "bloodlust", "guardian_angel"
    );

    /**
     * A trait is drawn from this list when a record is created, and the trait command accepts only
     * these names. applyTraitEffects acts on aggressive, protective, brave, stealthy and
     * energetic.
     */
    private static final List<String> WOLF_TRAITS = Arrays.asList(
            "aggressive", "protective", "playful", "loyal", "independent",
            "cunning", "brave", "stealthy", "energetic", "calm"
    );

    // Data structures
    private List<String> randomNames;
    /**
     * Most tamed wolves a player may own in their current world at taming time. It is read from
     * tame-limit with a default of 3.
     */
    private int tameLimit;
    /**
     * Localised texts by key for the configured language. getMessage returns the key itself when
     * an entry is absent.
     */
    private Map<String, String> messages;
    /**
     * Progress records keyed by wolf UUID. Entries are added on taming, on load, and on upgrade or
     * refresh of a wolf that has none. No method here removes an entry, so a record stays after
     * its wolf dies.
     */
    private Map<UUID, WolfData> wolfData;
    /**
     * Epoch milliseconds of each wolf's last howl, used for the 30-second cooldown. A missing
     * entry reads as 0, so a wolf's first howl is never held back.
     */
    private Map<UUID, Long> lastHowlUse;
    /**
     * At most one pack per owner, keyed by the owner's player UUID. Packs live only in memory,
     * because saveData and loadData handle wolf records alone.
     */
    private Map<UUID, PackData> packs;
    /**
     * data.yml inside the plugin folder. It holds one section per wolf under "wolves".
     */
    private File dataFile;
    /**
     * In-memory YAML tree for dataFile. saveData writes each record into it and then saves the
     * whole tree.
     */
    private YamlConfiguration dataConfig;

    // Wolf tiers
    private enum WolfTier {
        /**
         * A Pup has 10 max health, 4.0 base attack and base speed 0.3. applyTierBonuses scales
         * these from the values of each later constant.
         */
        PUP(0, ChatColor.WHITE + "Pup", 1.0, 10, 1.0),
        WOLF(1, ChatColor.GRAY + "Wolf", 1.3, 20, 1.1),
        ALPHA(2, ChatColor.GOLD + "Alpha", 1.6, 30, 1.2),
        LEGENDARY(3, ChatColor.LIGHT_PURPLE + "Legendary", 2.0, 40, 1.3),
        MYTHIC(4, ChatColor.DARK_PURPLE + "Mythic", 2.5, 50, 1.35),
        /**
         * Last tier. evolveTier stops here because its level 5 equals values().length - 1.
         */
        DIVINE(5, ChatColor.AQUA + "Divine", 3.0, 60, 1.4);

        /**
         * Must equal the constant's position in the declaration, because evolveTier uses level + 1
         * as an index into values(); it also sets the upgrade cost multiplier.
         */
        private final int level;
        private final String displayName;
        /**
         * Scales the 4.0 base attack and the strength_boost bonus. For an Alpha, 4.0 × 1.6 gives
         * 6.4 attack.
         */
        private final double statMultiplier;
        /**
         * Set as the base value of the max-health attribute, in health points.
         */
        private final int maxHealth;
        /**
         * Multiplies base speed 0.3. The largest value, Divine's 1.4, gives 0.42, which stays
         * under the 0.45 cap.
         */
        private final double speedMultiplier;

        WolfTier(int level, String displayName, double statMultiplier, int maxHealth, double speedMultiplier) {
            this.level = level;
            this.displayName = displayName;
            this.statMultiplier = statMultiplier;
            this.maxHealth = maxHealth;
            this.speedMultiplier = speedMultiplier;
        }
    }

    // Random number generator
    private final Random random = new Random();

    // Economy support (optional)
    private boolean useEconomy = false;
    /**
     * Integer per key under ability-costs in config.yml, filled by loadConfigValues.
     */
    private Map<String, Integer> abilityCosts;

    // Cooldown tracking
    private Map<UUID, Long> lastShieldUse;
    /**
     * Location of each wolf on the previous passive-task run. The next run measures distance
     * traveled from it.
     */
    private Map<UUID, Location> lastWolfLocations;
    /**
     * UUIDs of victims counted as kills within the last 20 ticks. Both kill paths check this set,
     * so a death that the damage handler predicted is not counted a second time by the death
     * handler.
     */
    private Set<UUID> recentKills; // Track kills to prevent spam

    /**
     * Order matters here. Config and messages load first, the maps are built before events are
     * registered, and loadData runs before refreshAllWolves, so wolves that already have stored
     * records keep them instead of being set up as new Pups.
     */
    @Override
    public void onEnable() {
        int pluginId = 22593;
        // Starts bStats metrics for this plugin.
        new Metrics(this, pluginId);
        getLogger().info("WolfNames Enhanced has been enabled!");

        // Writes the bundled config.yml if it is absent, which also creates the plugin folder that
        // data.yml goes into below.
        saveDefaultConfig();
        loadConfigValues();
        loadLocalization();

        // Initialize data structures
        wolfData = new ConcurrentHashMap<>();
        lastHowlUse = new ConcurrentHashMap<>();
        packs = new ConcurrentHashMap<>();
        lastShieldUse = new ConcurrentHashMap<>();
        lastWolfLocations = new ConcurrentHashMap<>();
        recentKills = ConcurrentHashMap.newKeySet();

        // When the command is missing from plugin.yml, getCommand returns null, and requireNonNull
        // makes enabling fail right here.
        Objects.requireNonNull(getCommand("wolfnames")).setTabCompleter(this);
        getServer().getPluginManager().registerEvents(this, this);

        // Data persistence
        dataFile = new File(getDataFolder(), "data.yml");
        // Creates an empty data.yml on first run. A failure is only printed, and enabling
        // continues.
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        // Fills wolfData from the file before any wolf is refreshed or any event reads the map.
        loadData();

        // Fix any existing wolves with incorrect speeds
        refreshAllWolves();

        // Start periodic tasks
        startPassiveEffectsTask();
        // The passive task starts at once and repeats every 200 ticks. Autosave waits 6000 ticks
        // before its first run.
        startAutoSaveTask();
    }

    @Override
    public void onDisable() {
        getLogger().info("WolfNames Enhanced has been disabled!");
        // Writes every record one last time. Packs, cooldowns and kill marks are not part of the
        // file and are lost.
        saveData();
    }

    // ================== Wolf Management ==================

    @EventHandler(priority = EventPriority.HIGH)
    public void onWolfTame(EntityTameEvent event) {
        // Only tames by a player count. The limit counts that player's tamed wolves in their
        // current world at this moment, so with a limit of 3 a fourth tame is cancelled.
        if (!(event.getEntity() instanceof Wolf) || !(event.getOwner() instanceof Player)) {
            return;
        }

        Player player = (Player) event.getOwner();
        List<Wolf> playerWolves = getPlayerWolves(player);

        if (playerWolves.size() >= tameLimit) {
            event.setCancelled(true);
            player.sendMessage(getMessage("tame-limit-reached").replace("{limit}", String.valueOf(tameLimit)));
            return;
        }

        Wolf wolf = (Wolf) event.getEntity();

        // Remove any inherited speed effects FIRST
        wolf.removePotionEffect(PotionEffectType.SPEED);
        wolf.removePotionEffect(PotionEffectType.JUMP_BOOST);
        wolf.removePotionEffect(PotionEffectType.STRENGTH);
        wolf.removePotionEffect(PotionEffectType.RESISTANCE);

        String randomName = getRandomName();
        DyeColor randomColor = getRandomColor();

        // The plain random name is set first. initializeWolfData then rebuilds it as "[Pup] name"
        // through applyTierBonuses and updateWolfName, while the chat message below still shows
        // the plain name. If a record already exists for this UUID, initializeWolfData leaves the
        // wolf unchanged.
        wolf.setCustomName(randomName);
        wolf.setCustomNameVisible(true);
        wolf.setCollarColor(randomColor);

        // Initialize wolf data with PUP tier
        initializeWolfData(wolf, player);

        player.sendMessage(ChatColor.GREEN + "Your wolf has been named " + ChatColor.GOLD + randomName +
                ChatColor.GREEN + " with a collar color of " + ChatColor.GOLD + randomColor.name().toLowerCase() +
                ChatColor.GREEN + ".");

        // Spawn particles for taming
        spawnTameEffects(wolf);
    }

    /**
     * A sneaking right-click shows the info panel for any wolf, tamed or not, and returns before
     * any feeding. A plain right-click with a bone on a tamed wolf that has a record feeds it,
     * whoever its owner is.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Wolf)) return;

        Player player = event.getPlayer();
        Wolf wolf = (Wolf) event.getRightClicked();

        // Shift + right-click for info
        if (player.isSneaking()) {
            showWolfInfo(player, wolf);
            return;
        }

        // Feed with bone to gain XP
        if (player.getInventory().getItemInMainHand().getType() == Material.BONE && wolf.isTamed()) {
            // feedWolf checks for a record itself. Wolves without one are ignored.
            feedWolf(player, wolf);
        }
    }

    /**
     * A wolf as attacker and a wolf as victim are handled in two separate blocks, so
     * wolf-against-wolf damage runs both. Attack abilities change the event's damage first, so the
     * damage total, life steal and XP below all use the raised amount.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Wolf attacking
        if (event.getDamager() instanceof Wolf) {
            Wolf wolf = (Wolf) event.getDamager();
            UUID wolfId = wolf.getUniqueId();

            WolfData data = wolfData.get(wolfId);
            // Only wolves with a record gain abilities, stats or XP. The damage recorded is the
            // raw getDamage value after applyAttackAbilities has raised it, before armour
            // reduction.
            if (data != null) {
                // Apply abilities
                applyAttackAbilities(wolf, event);

                // Track damage dealt
                data.addDamageDealt(event.getDamage());

                // Apply life steal and other on-hit effects
                if (event.getEntity() instanceof LivingEntity) {
                    LivingEntity victim = (LivingEntity) event.getEntity();

                    // Life Steal
                    if (data.hasAbility("life_steal") && data.getAbilityLevel("life_steal") > 0) {
                        // Heals 10% of the hit per level. An 8-damage hit at level 3 heals 8 × 0.3
                        // = 2.4, capped at max health.
                        double healAmount = event.getDamage() * (0.1 * data.getAbilityLevel("life_steal"));
                        wolf.setHealth(Math.min(wolf.getHealth() + healAmount, wolf.getMaxHealth()));
                        wolf.getWorld().spawnParticle(Particle.HEART, wolf.getLocation(), 5, 0.3, 0.3, 0.3);
                    }

                    // Poison Fangs
                    if (data.hasAbility("poison_fangs") && data.getAbilityLevel("poison_fangs") > 0) {
                        // Poison lasts 60 + 20 × level ticks at amplifier level - 1, so level 3
                        // gives 120 ticks of Poison III.
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 60 + (20 * data.getAbilityLevel("poison_fangs")),
                                data.getAbilityLevel("poison_fangs") - 1));
                        victim.getWorld().spawnParticle(Particle.ITEM_SLIME, victim.getLocation(), 10, 0.3, 0.3, 0.3);
                    }

                    // Frost Aura
                    if (data.hasAbility("frost_aura") && data.getAbilityLevel("frost_aura") > 0) {
                        // Slowness lasts 40 + 20 × level ticks. Its amplifier is level - 1 capped
                        // at 4, so levels 5 to 10 all give Slowness V.
                        victim.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40 + (20 * data.getAbilityLevel("frost_aura")),
                                Math.min(data.getAbilityLevel("frost_aura") - 1, 4)));
                        victim.getWorld().spawnParticle(Particle.SNOWFLAKE, victim.getLocation(), 15, 0.3, 0.3, 0.3);
                    }
                }

                // Calculate experience based on actual damage and target
                double expGain = calculateExpGain(event);
                data.addExperience(expGain);
                checkLevelUp(wolf, data);

                // Track kills
                if (event.getEntity() instanceof LivingEntity) {
                    LivingEntity target = (LivingEntity) event.getEntity();
                    // The victim has not yet taken this hit, so the kill is predicted from current
                    // health minus final damage. For example, 6 health against 7 final damage
                    // gives -1 and counts as a kill.
                    double remainingHealth = target.getHealth() - event.getFinalDamage();

                    if (remainingHealth <= 0) {
                        // Use a unique key for this specific kill event
                        UUID targetId = target.getUniqueId();
                        // The mark lets onEntityDeath skip this death. It is cleared after 20
                        // ticks, one second at normal tick rate.
                        if (!recentKills.contains(targetId)) {
                            recentKills.add(targetId);
                            data.incrementKills();
                            triggerKillEffects(wolf, data);

                            // Clean up after 1 second
                            new BukkitRunnable() {
                                @Override
                                public void run() {
                                    recentKills.remove(targetId);
                                }
                            }.runTaskLater(this, 20L);
                        }
                    }
                }
            }
        }

        // Wolf taking damage
        if (event.getEntity() instanceof Wolf) {
            // A wolf as victim. Wolves without a record take no part in defensive abilities.
            Wolf wolf = (Wolf) event.getEntity();
            UUID wolfId = wolf.getUniqueId();

            WolfData data = wolfData.get(wolfId);
            // The damage total taken after applyDefenseAbilities is the value that damage
            // resistance has already lowered.
            if (data == null) return;

            // Apply defensive abilities
            applyDefenseAbilities(wolf, event);

            // Track damage taken
            data.addDamageTaken(event.getDamage());
        }
    }

    /**
     * Counts kills that the damage handler did not already mark, judged by the victim's last
     * damage cause. The killer must be a tamed wolf with a record. The victim is marked for 20
     * ticks in the same way, so both paths together count each death at most once.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        UUID entityId = entity.getUniqueId();

        // Check if this was caused by a wolf
        if (!recentKills.contains(entityId) && entity.getLastDamageCause() instanceof EntityDamageByEntityEvent) {
            // getLastDamageCause is the last damage event the victim received, so only its direct
            // damager counts, not earlier attackers.
            EntityDamageByEntityEvent damageEvent = (EntityDamageByEntityEvent) entity.getLastDamageCause();

            if (damageEvent.getDamager() instanceof Wolf) {
                Wolf wolf = (Wolf) damageEvent.getDamager();
                if (wolf.isTamed()) {
                    UUID wolfId = wolf.getUniqueId();
                    WolfData data = wolfData.get(wolfId);

                    if (data != null) {
                        recentKills.add(entityId);
                        data.incrementKills();
                        triggerKillEffects(wolf, data);

                        // Clean up after 1 second
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                recentKills.remove(entityId);
                            }
                        }.runTaskLater(this, 20L);
                    }
                }
            }
        }
    }

    // ================== Ability System ==================

    @EventHandler
    public void onWolfDamage(EntityDamageEvent event) {
        // Receives damage to a wolf from any cause, not only from entities.
        if (!(event.getEntity() instanceof Wolf)) return;

        Wolf wolf = (Wolf) event.getEntity();
        UUID wolfId = wolf.getUniqueId();
        WolfData data = wolfData.get(wolfId);

        if (data == null) return;

        // Guardian Angel - can survive killing blows
        if (data.hasAbility("guardian_angel") && data.getAbilityLevel("guardian_angel") > 0) {
            // Acts only on a blow whose final damage is at least the wolf's current health, with a
            // 5% chance per level, so level 10 saves half the time.
            if (event.getFinalDamage() >= wolf.getHealth() &&
                    random.nextDouble() < (0.05 * data.getAbilityLevel("guardian_angel"))) {
                event.setCancelled(true);
                // Cancelling the event drops the whole blow. Health then goes to half of max, for
                // example 15 for an Alpha with 30 max health.
                wolf.setHealth(wolf.getMaxHealth() * 0.5);
                wolf.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, wolf.getLocation(), 50, 1.0, 1.0, 1.0);
                wolf.getWorld().playSound(wolf.getLocation(), Sound.ITEM_TOTEM_USE, 1.0f, 1.0f);

                if (wolf.getOwner() instanceof Player) {
                    ((Player) wolf.getOwner()).sendMessage(ChatColor.GOLD + wolf.getCustomName() +
                            ChatColor.GREEN + " was saved by Guardian Angel!");
                }
            }
        }
    }

    /**
     * Runs on every move event of every player and scans the player's world for their wolves each
     * time.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        List<Wolf> wolves = getPlayerWolves(player);

        for (Wolf wolf : wolves) {
            UUID wolfId = wolf.getUniqueId();
            WolfData data = wolfData.get(wolfId);

            if (data == null) continue;

            // Teleport ability
            if (data.hasAbility("teleport") && data.getAbilityLevel("teleport") > 0) {
                // Teleport range is 10 + 5 × level blocks, so at level 2 a wolf more than 20
                // blocks away jumps to the player.
                double maxDistance = 10 + (5 * data.getAbilityLevel("teleport"));
                // getPlayerWolves returns only wolves in the player's world, so this distance is
                // taken between two locations in one world.
                if (wolf.getLocation().distance(player.getLocation()) > maxDistance) {
                    wolf.teleport(player.getLocation());
                    wolf.getWorld().spawnParticle(Particle.PORTAL, wolf.getLocation(), 20, 0.5, 0.5, 0.5);
                }
            }
        }
    }

    /**
     * Creates a record only for an unknown wolf: a level 1 Pup with a random trait, owned by the
     * given player. It applies the Pup attributes and renames the wolf, then writes every record
     * to disk at once.
     */
    private void initializeWolfData(Wolf wolf, Player owner) {
        UUID wolfId = wolf.getUniqueId();

        if (!wolfData.containsKey(wolfId)) {
            WolfData data = new WolfData(wolfId, owner.getUniqueId());
            // Assign a random trait
            data.setTrait(WOLF_TRAITS.get(random.nextInt(WOLF_TRAITS.size())));
            // The record must be in the map before applyTierBonuses and saveData, which read it
            // from there.
            wolfData.put(wolfId, data);

            // Apply initial tier stats
            applyTierBonuses(wolf, data);

            // Save the new wolf to dataConfig
            saveData();
        }
    }

    /**
     * Sets base attribute values from the tier rather than adding to them, so calling it again
     * gives the same result. This is what lets refreshAllWolves and evolveTier run it any number
     * of times.
     */
    private void applyTierBonuses(Wolf wolf, WolfData data) {
        WolfTier tier = data.getTier();

        // Apply health bonus
        wolf.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(tier.maxHealth);
        // Health is lowered when it is above the new max but never raised. A Wolf-tier wolf at 20
        // health that evolves to Alpha gets a max of 30 and keeps 20 health.
        wolf.setHealth(Math.min(wolf.getHealth(), tier.maxHealth));

        // Apply damage bonus
        wolf.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(4.0 * tier.statMultiplier);

        // Apply speed bonus
        double baseSpeed = 0.3;
        // Pup gives 0.3 × 1.0 = 0.3 and Alpha gives 0.3 × 1.2 = 0.36. The cap below is 0.45.
        double tierSpeed = baseSpeed * tier.speedMultiplier;
        // Cap the maximum speed
        double maxSpeed = baseSpeed * 1.5; // Maximum 0.45
        // The passive task repeats this formula with the literals 0.3 and 0.45. Both places must
        // change together, or the task will keep resetting the speed that this line set.
        wolf.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(Math.min(tierSpeed, maxSpeed));

        // Update name with tier
        updateWolfName(wolf, data);
    }

    /**
     * Builds "[<tier>] <name>". Anything up to and including the last "]" with a space after it
     * is treated as the old prefix and removed first.
     */
    private void updateWolfName(Wolf wolf, WolfData data) {
        String tierPrefix = data.getTier().displayName;
        // A wolf with no custom name gets "Wolf" as its base name.
        String baseName = wolf.getCustomName() != null ? wolf.getCustomName() : "Wolf";

        // Remove old tier prefix if exists
        if (baseName.contains("] ")) {
            // The +2 skips both "]" and the following space. A custom name without a prefix that
            // contains "] " is also cut at that point.
            baseName = baseName.substring(baseName.lastIndexOf("] ") + 2);
        }

        // "Rex" at Alpha becomes a gray "[", the gold tier name, a gray "] " and a white "Rex". On
        // the next evolution the old "[Alpha] " part is cut off before the new prefix goes on.
        wolf.setCustomName(ChatColor.GRAY + "[" + tierPrefix + ChatColor.GRAY + "] " +
                ChatColor.WHITE + baseName);
    }

    /**
     * Shows the panel for any wolf that has a record, whoever owns it. The XP needed is shown as
     * level × 100, the same threshold that checkLevelUp uses.
     */
    private void showWolfInfo(Player player, Wolf wolf) {
        UUID wolfId = wolf.getUniqueId();
        WolfData data = wolfData.get(wolfId);

        if (data == null) {
            player.sendMessage(ChatColor.RED + "No data found for this wolf.");
            return;
        }

        // formatPanel joins these lines into a single chat message, and the empty string makes a
        // blank line.
        player.sendMessage(formatPanel(
                ChatColor.BLUE + "═══ Wolf Information ═══",
                ChatColor.GOLD + "Name: " + ChatColor.WHITE + getDisplayName(wolf),
                ChatColor.GOLD + "Tier: " + data.getTier().displayName,
                ChatColor.GOLD + "Level: " + ChatColor.WHITE + data.getLevel() + " (" +
                        String.format("%.1f", data.getExperience()) + "/" + (data.getLevel() * 100) + " XP)",
                ChatColor.GOLD + "Trait: " + ChatColor.WHITE + data.getTrait(),
                ChatColor.GOLD + "Health: " + ChatColor.WHITE + String.format("%.1f/%.1f", wolf.getHealth(), wolf.getMaxHealth()),
                ChatColor.GOLD + "Kills: " + ChatColor.WHITE + data.getKills(),
                ChatColor.GOLD + "Damage Dealt: " + ChatColor.WHITE + String.format("%.1f", data.getDamageDealt()),
                ChatColor.GOLD + "Distance Traveled: " + ChatColor.WHITE + String.format("%.1f blocks", data.getDistanceTraveled()),
                "",
                ChatColor.BLUE + "═══ Abilities ═══"
        ));

        // Show abilities with stars for levels
        for (String ability : ABILITIES) {
            int level = data.getAbilityLevel(ability);
            if (level > 0) {
                // Five stars cover levels 1 to 5 and higher levels add a count. Level 3 shows
                // ★★★☆☆ and level 7 shows ★★★★★ +2.
                String stars = ChatColor.YELLOW + "★".repeat(Math.min(level, 5)) +
                        ChatColor.GRAY + "☆".repeat(Math.max(0, 5 - level));
                if (level > 5) {
                    stars += ChatColor.LIGHT_PURPLE + " +" + (level - 5);
                }
                player.sendMessage(ChatColor.GOLD + formatAbilityName(ability) + ": " + stars);
            }
        }

        // Show active combos if any
        List<String> combos = getActiveComboAbilities(data);
        // Lists combos whose ability thresholds are met. It reads ability levels only and applies
        // nothing.
        if (!combos.isEmpty()) {
            player.sendMessage("");
            player.sendMessage(ChatColor.LIGHT_PURPLE + "═══ Active Combos ═══");
            for (String combo : combos) {
                player.sendMessage(ChatColor.LIGHT_PURPLE + "★ " + combo);
            }
        }
    }

    /**
     * Uses one bone from the main hand, adds 10 XP and heals 2, capped at max health. It acts only
     * for a wolf with a record.
     */
    private void feedWolf(Player player, Wolf wolf) {
        UUID wolfId = wolf.getUniqueId();
        WolfData data = wolfData.get(wolfId);

        if (data != null) {
            ItemStack bone = player.getInventory().getItemInMainHand();
            // The stack passed the bone check in the caller, so this guards only against an empty
            // stack.
            if (bone.getAmount() > 0) {
                bone.setAmount(bone.getAmount() - 1);
                data.addExperience(10);
                wolf.setHealth(Math.min(wolf.getHealth() + 2, wolf.getMaxHealth()));
                wolf.getWorld().spawnParticle(Particle.HEART, wolf.getLocation(), 5, 0.3, 0.3, 0.3);
                player.sendMessage(ChatColor.GREEN + "Fed " + wolf.getCustomName() + " (+10 XP)");
                checkLevelUp(wolf, data);
            }
        }
    }

    /**
     * Spends experience one level at a time, each level costing the current level × 100. At level
     * 1 with 250 XP it pays 100 to reach level 2, then needs 200 and stops with 150 left.
     */
    private void checkLevelUp(Wolf wolf, WolfData data) {
        int requiredExp = data.getLevel() * 100;

        while (data.getExperience() >= requiredExp) {
            // Subtracting rather than resetting carries the leftover XP into the next level.
            data.addExperience(-requiredExp);
            data.incrementLevel();

            // Level up effects
            wolf.getWorld().spawnParticle(Particle.FIREWORK, wolf.getLocation(), 30, 0.5, 0.5, 0.5, 0.1);
            wolf.getWorld().playSound(wolf.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);

            if (wolf.getOwner() instanceof Player) {
                Player owner = (Player) wolf.getOwner();
                owner.sendMessage(ChatColor.GOLD + wolf.getCustomName() + ChatColor.GREEN +
                        " leveled up to " + ChatColor.GOLD + "Level " + data.getLevel() + "!");
            }

            // Check for tier evolution every 10 levels
            if (data.getLevel() % 10 == 0) {
                // Levels 10, 20, 30, 40 and 50 each evolve one tier, so a wolf reaches Divine at
                // level 50 and later multiples of 10 change nothing.
                evolveTier(wolf, data);
            }

            // Recalculate required XP for next level
            requiredExp = data.getLevel() * 100;
        }
    }

    /**
     * Steps up one tier and reapplies the tier stats. At Divine it does nothing and sends no
     * message. The evolve command also calls it, so a wolf's tier can run ahead of its level.
     */
    private void evolveTier(Wolf wolf, WolfData data) {
        WolfTier currentTier = data.getTier();
        WolfTier[] tiers = WolfTier.values();

        if (currentTier.level < tiers.length - 1) {
            // Correct only while each tier's level equals its position in values().
            WolfTier nextTier = tiers[currentTier.level + 1];
            data.setTier(nextTier);
            applyTierBonuses(wolf, data);

            // Evolution effects
            wolf.getWorld().spawnParticle(Particle.END_ROD, wolf.getLocation(), 100, 1.0, 1.0, 1.0, 0.2);
            wolf.getWorld().playSound(wolf.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);

            if (wolf.getOwner() instanceof Player) {
                Player owner = (Player) wolf.getOwner();
                owner.sendMessage(ChatColor.LIGHT_PURPLE + "✦ " + wolf.getCustomName() +
                        " has evolved to " + nextTier.displayName + ChatColor.LIGHT_PURPLE + " tier! ✦");
            }
        }
    }

    /**
     * Order matters here. Flat bonuses from strength and thunder are added before bloodlust
     * multiplies, and combos run last, so Shadow Strike's ×1.5 applies to the full total. Example:
     * an Alpha's 6.4 with strength level 4 becomes 9.6, and bloodlust level 5 at low health
     * doubles that to 19.2. Trait effects run first and only add potion effects.
     */
    private void applyAttackAbilities(Wolf wolf, EntityDamageByEntityEvent event) {
        UUID wolfId = wolf.getUniqueId();
        WolfData data = wolfData.get(wolfId);
        if (data == null) return;

        // Apply trait bonuses
        applyTraitEffects(wolf, data, true);

        // Speed Boost
        int speedLevel = data.getAbilityLevel("speed_boost");
        // Duration is 100 + 20 × level ticks, refreshed on every hit.
        if (speedLevel > 0) {
            // The amplifier rises every two levels and caps at 2. Levels 1 and 2 give Speed I, 3
            // and 4 give Speed II, and 5 and above give Speed III.
            int amplifier = Math.min((speedLevel - 1) / 2, 2);
            wolf.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100 + (20 * speedLevel), amplifier));
            wolf.getWorld().spawnParticle(Particle.CLOUD, wolf.getLocation(), 10, 0.3, 0.3, 0.3);
        }

        // Strength Boost
        int strengthLevel = data.getAbilityLevel("strength_boost");
        if (strengthLevel > 0) {
            // The bonus is 0.5 per level times the tier's stat multiplier, so level 4 on an Alpha
            // adds 4 × 0.5 × 1.6 = 3.2.
            double bonusDamage = strengthLevel * 0.5 * data.getTier().statMultiplier;
            event.setDamage(event.getDamage() + bonusDamage);
            wolf.getWorld().spawnParticle(Particle.CRIT, wolf.getLocation(), 15, 0.3, 0.3, 0.3);
        }

        // Thunder Strike
        int thunderLevel = data.getAbilityLevel("thunder_strike");
        // 5% chance per level. At level 10 there is a 50% chance to add 50 damage.
        if (thunderLevel > 0 && random.nextDouble() < (0.05 * thunderLevel)) {
            Entity target = event.getEntity();
            // strikeLightningEffect is visual only. The extra damage comes solely from setDamage
            // below.
            target.getWorld().strikeLightningEffect(target.getLocation());
            event.setDamage(event.getDamage() + (5 * thunderLevel));
            target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation(), 30, 0.5, 0.5, 0.5);
        }

        // Bloodlust - gains power when hurt
        int bloodlustLevel = data.getAbilityLevel("bloodlust");
        // Applies only below half of max health and multiplies by 1 + 0.2 per level, so level 5
        // doubles the hit. The howl after it is tried on every hit but fires at most once per 30
        // seconds per wolf.
        if (bloodlustLevel > 0 && wolf.getHealth() < wolf.getMaxHealth() * 0.5) {
            event.setDamage(event.getDamage() * (1 + 0.2 * bloodlustLevel));
            wolf.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, wolf.getLocation(), 10, 0.3, 0.3, 0.3);
        }

        // Howl - buffs nearby allies and debuffs enemies
        applyHowlEffect(wolf, data);

        // Check for combo abilities
        applyComboAbilities(wolf, data, event);
    }

    /**
     * Damage resistance lowers the damage before the shield roll. Regeneration is applied whether
     * or not the shield blocked the hit.
     */
    private void applyDefenseAbilities(Wolf wolf, EntityDamageByEntityEvent event) {
        UUID wolfId = wolf.getUniqueId();
        WolfData data = wolfData.get(wolfId);
        if (data == null) return;

        // Apply trait defensive bonuses
        applyTraitEffects(wolf, data, false);

        // Damage Resistance
        int damageResLevel = data.getAbilityLevel("damage_resistance");
        if (damageResLevel > 0) {
            // 5% per level, capped at 50%. Level 4 takes 20% off, and level 10 halves the hit.
            double reduction = Math.min(0.05 * damageResLevel, 0.5);
            event.setDamage(event.getDamage() * (1 - reduction));
            wolf.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, wolf.getLocation(), 5, 0.3, 0.3, 0.3);
        }

        // Shield ability
        int shieldLevel = data.getAbilityLevel("shield");
        if (shieldLevel > 0) {
            long lastUse = lastShieldUse.getOrDefault(wolfId, 0L);
            // Level 1 has a 19-second cooldown and a 10% chance. Level 10 has a 10-second cooldown
            // and a 100% chance, so every hit after the cooldown is blocked.
            long cooldown = 20000 - (1000 * shieldLevel); // 19-10 seconds based on level

            if (System.currentTimeMillis() - lastUse > cooldown && random.nextDouble() < (0.1 * shieldLevel)) {
                event.setCancelled(true);
                wolf.getWorld().spawnParticle(Particle.ENCHANTED_HIT, wolf.getLocation(), 20, 0.5, 0.5, 0.5);
                wolf.getWorld().playSound(wolf.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.0f, 1.0f);
                // The cooldown starts only on a successful block. A failed roll leaves the
                // last-use time unchanged, so the wolf can roll again on the next hit.
                lastShieldUse.put(wolfId, System.currentTimeMillis());
            }
        }

        // Regeneration
        int regenLevel = data.getAbilityLevel("regeneration");
        if (regenLevel > 0) {
            // Lasts 100 + 20 × level ticks. The amplifier follows the speed-boost steps and caps
            // at Regeneration III.
            wolf.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,
                    100 + (20 * regenLevel), Math.min((regenLevel - 1) / 2, 2)));
        }
    }

    /**
     * isAttacking says which side of the fight the caller is on. Aggressive acts only when
     * attacking, protective only when defending, and brave, stealthy and energetic act on both
     * sides. Traits without a case here do nothing.
     */
    private void applyTraitEffects(Wolf wolf, WolfData data, boolean isAttacking) {
        String trait = data.getTrait();

        // Stored traits come from WOLF_TRAITS, the trait command or data.yml. Lower-casing lets a
        // stored value in any case match.
        switch (trait.toLowerCase()) {
            case "aggressive":
                if (isAttacking) {
                    wolf.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 60, 0));
                }
                break;
            case "protective":
                // An offline owner is no Entity, and one in another world is never near.
                if (!isAttacking && wolf.getOwner() instanceof Entity) {
                    Entity owner = (Entity) wolf.getOwner();
                    if (owner.getWorld().equals(wolf.getWorld()) && owner.getLocation().distance(wolf.getLocation()) < 10) {
                        wolf.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 0));
                    }
                }
                break;
            case "brave":
                if (wolf.getHealth() < wolf.getMaxHealth() * 0.3) {
                    wolf.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 60, 1));
                    wolf.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 0));
                }
                break;
            case "stealthy":
                // Any light level below the full 15 at the wolf's block gives 2 seconds of
                // invisibility.
                if (wolf.getLocation().getBlock().getLightLevel() < 15) {
                    wolf.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 40, 0));
                }
                break;
            case "energetic":
                // A wolf already under any speed effect, such as speed_boost's, gets nothing from
                // this trait.
                if (!wolf.hasPotionEffect(PotionEffectType.SPEED)) {
                    wolf.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 60, 0));
                }
                break;
        }
    }

    /**
     * The range is 15 + 5 × level blocks horizontally and 10 vertically, so level 4 reaches 35
     * blocks. Every other wolf in range is buffed whatever its owner, players are buffed only when
     * the howling wolf is tamed, monsters are debuffed, and other entities are left alone.
     */
    private void applyHowlEffect(Wolf wolf, WolfData data) {
        int howlLevel = data.getAbilityLevel("howl");
        if (howlLevel <= 0) return;

        // Missing entries default to 0, so a wolf's first howl always passes the cooldown check.
        Long lastHowl = lastHowlUse.getOrDefault(wolf.getUniqueId(), 0L);

        // One howl per wolf every 30 seconds, measured in milliseconds against lastHowlUse.
        if (System.currentTimeMillis() - lastHowl > 30000) { // 30 second cooldown
            List<Entity> nearbyEntities = wolf.getNearbyEntities(15 + (5 * howlLevel),
                    10, 15 + (5 * howlLevel));

            for (Entity entity : nearbyEntities) {
                // The wolf check comes first, so a wolf is never handled as a monster by the later
                // branches.
                if (entity instanceof Wolf && entity != wolf) {
                    // Buff allied wolves
                    Wolf ally = (Wolf) entity;
                    // At level 4 this gives Strength IV, Resistance II and Speed II, each for 10
                    // seconds.
                    ally.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, howlLevel - 1));
                    ally.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 200, (howlLevel - 1) / 2));
                    ally.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, Math.min((howlLevel - 1) / 3, 1)));
                    ally.getWorld().spawnParticle(Particle.NOTE, ally.getLocation(), 10, 0.5, 0.5, 0.5);
                } else if (entity instanceof Player && wolf.isTamed()) {
                    // Buff nearby players
                    Player ally = (Player) entity;
                    ally.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 200, (howlLevel - 1) / 2));
                    ally.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 200, (howlLevel - 1) / 3));
                } else if (entity instanceof Monster) {
                    // Debuff enemies
                    Monster enemy = (Monster) entity;
                    // Slowness at amplifier level - 1 and Weakness at half of that, both for 5
                    // seconds.
                    enemy.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, howlLevel - 1));
                    enemy.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, (howlLevel - 1) / 2));
                    enemy.getWorld().spawnParticle(Particle.ANGRY_VILLAGER, enemy.getLocation(), 5, 0.3, 0.3, 0.3);
                }
            }

            wolf.getWorld().playSound(wolf.getLocation(), Sound.ENTITY_WOLF_HOWL, 2.0f, 1.0f);
            wolf.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, wolf.getLocation(), 1, 0, 0, 0);
            // The time is stamped after the loop, so the cooldown counts from the howl itself.
            lastHowlUse.put(wolf.getUniqueId(), System.currentTimeMillis());
        }
    }

    // ================== Combo System ==================

    private void applyComboAbilities(Wolf wolf, WolfData data, EntityDamageByEntityEvent event) {
        // Check for ability combinations (levels 8+)

        // Shadow Strike - Speed + Invisibility
        if (data.getAbilityLevel("speed_boost") >= 8 && data.getAbilityLevel("invisibility") >= 8) {
            // Shadow Strike needs both speed_boost and invisibility at 8 or higher. It multiplies
            // whatever damage the earlier steps produced.
            wolf.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 60, 0));
            event.setDamage(event.getDamage() * 1.5);
            wolf.getWorld().spawnParticle(Particle.SMOKE, wolf.getLocation(), 20, 0.5, 0.5, 0.5);
        }

        // Storm Caller - Thunder + Frost
        if (data.getAbilityLevel("thunder_strike") >= 8 && data.getAbilityLevel("frost_aura") >= 8) {
            // Storm Caller hits every living non-wolf entity within 5 blocks of the target,
            // players included. Each takes 10 damage and Slowness III. getNearbyEntities leaves
            // out the target itself, which takes only the event's damage.
            Entity target = event.getEntity();
            // AOE lightning strike
            for (Entity nearby : target.getNearbyEntities(5, 5, 5)) {
                if (nearby instanceof LivingEntity && !(nearby instanceof Wolf)) {
                    nearby.getWorld().strikeLightningEffect(nearby.getLocation());
                    ((LivingEntity) nearby).damage(10);
                    ((LivingEntity) nearby).addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
                }
            }
            wolf.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation(), 50, 2, 2, 2);
        }

        // Vampire Lord - Life Steal + Bloodlust
        if (data.getAbilityLevel("life_steal") >= 10 && data.getAbilityLevel("bloodlust") >= 10) {
            // Vampire Lord heals half of the hit's final modified damage, and it needs both
            // abilities at the maximum of 10.
            double vampiricDrain = event.getDamage() * 0.5;
            wolf.setHealth(Math.min(wolf.getHealth() + vampiricDrain, wolf.getMaxHealth()));
            wolf.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 100, 2));
            wolf.getWorld().spawnParticle(Particle.DUST, wolf.getLocation(), 30, 0.5, 0.5, 0.5,
                    new Particle.DustOptions(Color.RED, 1.0f));
        }
    }

    /**
     * Builds display lines for the info panel. The first three conditions match the thresholds in
     * applyComboAbilities.
     */
    private List<String> getActiveComboAbilities(WolfData data) {
        List<String> combos = new ArrayList<>();

        if (data.getAbilityLevel("speed_boost") >= 8 && data.getAbilityLevel("invisibility") >= 8) {
            combos.add("Shadow Strike - Invisible critical attacks");
        }
        if (data.getAbilityLevel("thunder_strike") >= 8 && data.getAbilityLevel("frost_aura") >= 8) {
            combos.add("Storm Caller - AOE lightning and freeze");
        }
        if (data.getAbilityLevel("life_steal") >= 10 && data.getAbilityLevel("bloodlust") >= 10) {
            combos.add("Vampire Lord - Extreme life drain");
        }
        if (data.getAbilityLevel("strength_boost") >= 10 && data.getAbilityLevel("damage_resistance") >= 10) {
            combos.add("Berserker - Unstoppable force");
        }
        if (data.getAbilityLevel("regeneration") >= 10 && data.getAbilityLevel("guardian_angel") >= 10) {
            combos.add("Immortal - Near invincibility");
        }

        return combos;
    }

    // ================== Event Effects ==================

    private void triggerKillEffects(Wolf wolf, WolfData data) {
        // Kill celebration
        wolf.getWorld().spawnParticle(Particle.SOUL, wolf.getLocation(), 10, 0.3, 0.3, 0.3);

        // The kill also counts for the owner's pack when this wolf is one of its members
        PackData pack = packs.get(data.getOwnerId());
        // A kill counts for the pack only when the owner has a pack and this wolf was recorded as
        // a member when the pack was created.
        if (pack != null && pack.getMembers().contains(wolf.getUniqueId())) {
            pack.incrementKills();
        }

        // Bloodlust activation
        if (data.hasAbility("bloodlust") && data.getAbilityLevel("bloodlust") > 0) {
            wolf.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 100, data.getAbilityLevel("bloodlust") - 1));
            wolf.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, Math.min((data.getAbilityLevel("bloodlust") - 1) / 3, 1)));
        }
    }

    /**
     * Base XP comes from the victim type, and half of the final damage is added to it. A zombie
     * hit for 6 gives 10 + 3 = 13 XP, and a cow hit for 4 gives 2 + 2 = 4. Victims not listed
     * start from 5.
     */
    private double calculateExpGain(EntityDamageByEntityEvent event) {
        Entity victim = event.getEntity();
        double baseExp = 5;

        // More XP for stronger enemies. The named boss types are checked first, so a Wither or an
        // Ender Dragon gives 500 although it is also a Boss, and the Ender Dragon is no Monster.
        if (victim instanceof ElderGuardian || victim instanceof Wither || victim instanceof EnderDragon) {
            baseExp = 500;
        } else if (victim instanceof Boss) {
            baseExp = 100;
        } else if (victim instanceof Monster) {
            baseExp = 10;
        } else if (victim instanceof Animals) {
            baseExp = 2;
        } else if (victim instanceof Player) {
            baseExp = 50;
        }

        // Bonus XP based on damage dealt
        baseExp += event.getFinalDamage() * 0.5;

        // Final damage is taken after armour and other reductions, so hitting an armoured target
        // gives less bonus XP.
        return baseExp;
    }

    // ================== Passive Effects Task ==================

    private void startPassiveEffectsTask() {
        // Every 200 ticks this walks all records and skips wolves that are not loaded. The effects
        // it adds last 220 ticks, 20 more than the period, so they do not lapse between runs.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Map.Entry<UUID, WolfData> entry : wolfData.entrySet()) {
                    // getEntity finds only loaded entities. An absent or non-wolf result is
                    // skipped, and its distance baseline stays where it was.
                    Entity entity = getServer().getEntity(entry.getKey());
                    if (!(entity instanceof Wolf)) continue;

                    Wolf wolf = (Wolf) entity;
                    WolfData data = entry.getValue();

                    // Track distance traveled
                    UUID wolfId = wolf.getUniqueId();
                    Location lastLocation = lastWolfLocations.get(wolfId);
                    Location currentLocation = wolf.getLocation();

                    // A move to another world is not counted, like a teleport.
                    if (lastLocation != null && lastLocation.getWorld().equals(currentLocation.getWorld())) {
                        double distance = lastLocation.distance(currentLocation);
                        // A wolf that moved 12 blocks since the last run adds 12. A 60-block jump
                        // adds nothing.
                        if (distance > 0 && distance < 50) { // Ignore huge jumps (teleports)
                            data.addDistanceTraveled(distance);
                        }
                    }
                    // The location is stored even when the distance was not counted, so the next
                    // run measures from here.
                    lastWolfLocations.put(wolfId, currentLocation);

                    // Fix any speed issues
                    double currentSpeed = wolf.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getBaseValue();
                    // Must match the formula in applyTierBonuses. Any difference above 0.01 resets
                    // the base speed, which undoes other changes to that attribute within 10
                    // seconds.
                    double expectedSpeed = Math.min(0.3 * data.getTier().speedMultiplier, 0.45);

                    // If speed is way off, reset it
                    if (Math.abs(currentSpeed - expectedSpeed) > 0.01) {
                        wolf.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(expectedSpeed);
                    }

                    // Apply passive ability effects
                    if (data.hasAbility("night_vision") && data.getAbilityLevel("night_vision") > 0) {
                        // Night vision, like the fire-resistance effect below, has one strength
                        // only. A higher ability level adds nothing.
                        wolf.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 220, 0));
                    }

                    if (data.hasAbility("jump_boost") && data.getAbilityLevel("jump_boost") > 0) {
                        // Jump boost amplifier is level - 1 capped at 4, so levels 5 to 10 give
                        // Jump Boost V.
                        wolf.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 220,
                                Math.min(data.getAbilityLevel("jump_boost") - 1, 4)));
                    }

                    if (data.hasAbility("fire_resistance") && data.getAbilityLevel("fire_resistance") > 0) {
                        wolf.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 220, 0));
                    }

                    // Pack Leader aura
                    if (data.hasAbility("pack_leader") && data.getAbilityLevel("pack_leader") > 0) {
                        applyPackLeaderAura(wolf, data);
                    }
                }
            }
        }.runTaskTimer(this, 0L, 200L);
    }

    /**
     * Buffs every tamed wolf with the same owner within 10 + 5 × level blocks, whether or not it
     * belongs to a pack. At level 10 the radius is 60, with Strength IV, Resistance III and Speed
     * II.
     */
    private void applyPackLeaderAura(Wolf leader, WolfData leaderData) {
        int level = leaderData.getAbilityLevel("pack_leader");
        double radius = 10 + (5 * level);

        for (Entity entity : leader.getNearbyEntities(radius, radius, radius)) {
            if (entity instanceof Wolf && entity != leader) {
                Wolf packMember = (Wolf) entity;
                // Owners are compared with equals, so wolves of one owner match each other and
                // wolves of other players do not.
                if (packMember.isTamed() && packMember.getOwner().equals(leader.getOwner())) {
                    packMember.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 220, (level - 1) / 3));
                    packMember.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 220, (level - 1) / 4));
                    packMember.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 220, Math.min((level - 1) / 6, 1)));
                    packMember.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, packMember.getLocation(), 2, 0.3, 0.3, 0.3);
                }
            }
        }
    }

    private void startAutoSaveTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                saveData();
            }
        }.runTaskTimer(this, 6000L, 6000L); // Save every 5 minutes
    }

    // ================== Helper Methods ==================

    private void spawnTameEffects(Wolf wolf) {
        // Shows particles and plays a sound at the wolf's position only. No state changes.
        Location loc = wolf.getLocation();
        World world = loc.getWorld();

        world.spawnParticle(Particle.HEART, loc, 20, 0.5, 0.5, 0.5, 0.1);
        world.spawnParticle(Particle.HAPPY_VILLAGER, loc, 30, 0.5, 0.5, 0.5, 0.1);
        world.spawnParticle(Particle.NOTE, loc, 10, 0.5, 0.5, 0.5, 0.1);
        world.playSound(loc, Sound.ENTITY_WOLF_AMBIENT, 1.0f, 1.5f);
    }

    // ================== Command Handling ==================

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand acts on the sender's wolves or experience levels, so the console is
        // turned away here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command is for players only.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length < 1) {
            sendHelp(player);
            return true;
        }

        // Subcommands are matched case-insensitively. Unknown ones fall through to the
        // invalid-command message.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "summon":
                handleSummonCommand(player, args);
                break;
            case "name":
                handleNameCommand(player, args);
                break;
            case "info":
                handleInfoCommand(player, args);
                break;
            case "upgrade":
                handleUpgradeCommand(player, args);
                break;
            case "abilities":
                displayAbilitiesList(player);
                break;
            case "pack":
                handlePackCommand(player, args);
                break;
            case "stats":
                handleStatsCommand(player, args);
                break;
            case "evolve":
                handleEvolveCommand(player, args);
                break;
            case "trait":
                handleTraitCommand(player, args);
                break;
            case "top":
                handleTopCommand(player, args);
                break;
            case "refresh":
                handleRefreshCommand(player);
                break;
            default:
                sendInvalidCommand(player);
                break;
        }

        // Returning true stops Bukkit from printing the plugin.yml usage text. Each handler sends
        // its own feedback.
        return true;
    }

    /**
     * Teleports the named wolf to the player's position. The search covers only wolves in the
     * player's current world.
     */
    private void handleSummonCommand(Player player, String[] args) {
        if (args.length > 1) {
            Wolf selectedWolf = getWolfByName(player, args[1]);
            if (selectedWolf != null) {
                selectedWolf.teleport(player);
                selectedWolf.getWorld().spawnParticle(Particle.PORTAL, selectedWolf.getLocation(), 30, 0.5, 0.5, 0.5);
                player.sendMessage(getMessage("wolf-teleported").replace("{name}", getDisplayName(selectedWolf)));
            } else {
                player.sendMessage(getMessage("wolf-not-found"));
            }
        } else {
            player.sendMessage(getMessage("invalid-command"));
        }
    }

    /**
     * Expects "name <old> <new> <color>". The colour is parsed first, so an unknown colour throws
     * IllegalArgumentException before the name is touched and nothing changes. The new name is a
     * single argument.
     */
    private void handleNameCommand(Player player, String[] args) {
        if (args.length > 3) {
            Wolf selectedWolf = getWolfByName(player, args[1]);
            if (selectedWolf != null) {
                try {
                    selectedWolf.setCollarColor(DyeColor.valueOf(args[3].toUpperCase()));
                    selectedWolf.setCustomName(args[2]);

                    // Reapply the tier prefix to the new name
                    WolfData data = wolfData.get(selectedWolf.getUniqueId());
                    if (data != null) {
                        // The tier prefix is put back on the new name here. Without this the name
                        // would stay without a prefix until the wolf's next evolution.
                        updateWolfName(selectedWolf, data);
                    }

                    player.sendMessage(formatPanel(
                            ChatColor.GREEN + "Wolf Updated",
                            ChatColor.GOLD + "Name: " + ChatColor.WHITE + getDisplayName(selectedWolf),
                            ChatColor.GOLD + "Collar Color: " + ChatColor.WHITE + args[3].toLowerCase()
                    ));
                } catch (IllegalArgumentException e) {
                    player.sendMessage(ChatColor.RED + "Invalid color. Use a valid dye color.");
                }
            } else {
                player.sendMessage(getMessage("wolf-not-found"));
            }
        } else {
            player.sendMessage(getMessage("usage-name"));
        }
    }

    /**
     * Shows the same panel as a sneaking right-click, found by name among the player's wolves in
     * this world.
     */
    private void handleInfoCommand(Player player, String[] args) {
        if (args.length > 1) {
            Wolf selectedWolf = getWolfByName(player, args[1]);
            if (selectedWolf != null) {
                showWolfInfo(player, selectedWolf);
            } else {
                player.sendMessage(getMessage("wolf-not-found"));
            }
        } else {
            player.sendMessage(getMessage("invalid-command"));
        }
    }

    /**
     * Upgrades are paid in the player's experience levels. The cost is (current + 1) × 5 × (tier
     * level + 1), doubled from current level 5 upward. Level 0 on a Pup costs 5, and level 5 on an
     * Alpha costs 6 × 5 × 3 × 2 = 180.
     */
    private void handleUpgradeCommand(Player player, String[] args) {
        if (args.length > 2) {
            Wolf targetWolf = getWolfByName(player, args[1]);

            if (targetWolf == null) {
                player.sendMessage(ChatColor.RED + "No wolf found with the name " + args[1]);
                return;
            }

            // Lower-casing lets LIFE_STEAL or Life_Steal match the keys in ABILITIES.
            String ability = args[2].toLowerCase().replace(" ", "_");

            if (!ABILITIES.contains(ability)) {
                player.sendMessage(ChatColor.RED + "Invalid ability. Use /wolfnames abilities to see the list.");
                return;
            }

            UUID wolfId = targetWolf.getUniqueId();
            WolfData data = wolfData.get(wolfId);

            // Creates a record for a wolf that has none, with the player running the command as
            // its owner. initializeWolfData stores before it returns, so the lookup after it finds
            // the record.
            if (data == null) {
                // Initialize for older wolves
                initializeWolfData(targetWolf, player);
                data = wolfData.get(wolfId);
            }

            int currentLevel = data.getAbilityLevel(ability);

            // Refuses at the maximum, so the cost formula only ever sees current levels 0 to 9.
            if (currentLevel >= MAX_ABILITY_LEVEL) {
                player.sendMessage(ChatColor.RED + "This ability is already at its maximum level.");
                return;
            }

            // Calculate cost based on ability level and tier
            int baseCost = (currentLevel + 1) * 5;
            int tierMultiplier = data.getTier().level + 1;
            int requiredExp = baseCost * tierMultiplier;

            // Increase cost for higher levels
            if (currentLevel >= 5) {
                requiredExp *= 2;
            }

            // Checks first and deducts after, so a failed check leaves the player's levels
            // untouched.
            if (player.getLevel() < requiredExp) {
                player.sendMessage(ChatColor.RED + "You need " + requiredExp + " levels to upgrade this ability.");
                return;
            }

            player.setLevel(player.getLevel() - requiredExp);
            data.setAbilityLevel(ability, currentLevel + 1);

            // Save immediately after upgrade
            saveData();

            targetWolf.getWorld().spawnParticle(Particle.ENCHANT, targetWolf.getLocation(), 50, 1.0, 1.0, 1.0, 0.1);
            targetWolf.getWorld().playSound(targetWolf.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);

            player.sendMessage(ChatColor.GREEN + "Upgraded " + formatAbilityName(ability) +
                    " to level " + ChatColor.GOLD + (currentLevel + 1) + ChatColor.GREEN + " for " + targetWolf.getCustomName());

            // Runs only on the step from 9 to 10, so the maximum message appears once per ability.
            if (currentLevel + 1 == MAX_ABILITY_LEVEL) {
                player.sendMessage(ChatColor.LIGHT_PURPLE + "★ " + formatAbilityName(ability) + " has reached MAXIMUM POWER! ★");
                targetWolf.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, targetWolf.getLocation(), 100, 1.0, 1.0, 1.0);
            }
        } else {
            player.sendMessage(getMessage("invalid-command"));
        }
    }

    /**
     * With no argument, or with "info", it shows the pack. Other words give the usage line.
     */
    private void handlePackCommand(Player player, String[] args) {
        if (args.length < 2) {
            displayPackInfo(player);
        } else {
            String action = args[1].toLowerCase();
            switch (action) {
                case "create":
                    createPack(player);
                    break;
                case "disband":
                    disbandPack(player);
                    break;
                case "info":
                    displayPackInfo(player);
                    break;
                default:
                    player.sendMessage(ChatColor.RED + "Usage: /wolfnames pack [create|disband|info]");
                    break;
            }
        }
    }

    /**
     * With a name it shows the detailed panel for that wolf. Without one it lists every wolf of
     * the player in this world.
     */
    private void handleStatsCommand(Player player, String[] args) {
        if (args.length > 1) {
            Wolf wolf = getWolfByName(player, args[1]);
            if (wolf != null) {
                displayDetailedStats(player, wolf);
            } else {
                player.sendMessage(ChatColor.RED + "Wolf not found.");
            }
        } else {
            displayAllWolvesStats(player);
        }
    }

    private void handleEvolveCommand(Player player, String[] args) {
        // Needs wolfnames.evolve. It forces one tier step whatever the level, and says nothing
        // when the name is missing or no wolf matches.
        if (!player.hasPermission("wolfnames.evolve")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to force evolution.");
            return;
        }

        if (args.length > 1) {
            Wolf wolf = getWolfByName(player, args[1]);
            if (wolf != null) {
                WolfData data = wolfData.get(wolf.getUniqueId());
                if (data != null) {
                    evolveTier(wolf, data);
                    player.sendMessage(ChatColor.GREEN + "Forced evolution for " + wolf.getCustomName());
                }
            }
        }
    }

    /**
     * Without an argument it lists the traits, and with a name but no trait it does nothing. The
     * fixed cost of 30 levels is checked only after the trait name and the wolf's record are
     * confirmed.
     */
    private void handleTraitCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(ChatColor.GOLD + "Available traits: " + String.join(", ", WOLF_TRAITS));
        } else if (args.length > 2) {
            Wolf wolf = getWolfByName(player, args[1]);
            if (wolf != null) {
                String trait = args[2].toLowerCase();
                if (WOLF_TRAITS.contains(trait)) {
                    WolfData data = wolfData.get(wolf.getUniqueId());
                    if (data != null) {
                        // Allow trait change for a cost
                        int cost = 30;
                        // Checks first and deducts after, so a failed check takes nothing.
                        if (player.getLevel() >= cost) {
                            player.setLevel(player.getLevel() - cost);
                            data.setTrait(trait);
                            saveData();
                            player.sendMessage(ChatColor.GREEN + "Changed " + wolf.getCustomName() +
                                    "'s trait to " + ChatColor.GOLD + trait);
                        } else {
                            player.sendMessage(ChatColor.RED + "You need " + cost + " levels to change traits.");
                        }
                    }
                } else {
                    player.sendMessage(ChatColor.RED + "Invalid trait.");
                }
            }
        }
    }

    /**
     * Needs wolfnames.refresh. It reports how many loaded tamed wolves in all worlds were reset.
     */
    private void handleRefreshCommand(Player player) {
        if (!player.hasPermission("wolfnames.refresh")) {
            player.sendMessage(ChatColor.RED + "You don't have permission to refresh wolves.");
            return;
        }

        int refreshed = refreshAllWolves();
        player.sendMessage(ChatColor.GREEN + "Successfully refreshed " + refreshed + " wolves with corrected movement speeds.");
    }

    private void handleTopCommand(Player player, String[] args) {
        // The sort key is taken from args[1]; anything unrecognised sorts by level. Wolves that are
        // not loaded are skipped before the top 10 are taken.
        List<Map.Entry<UUID, WolfData>> sortedWolves = wolfData.entrySet().stream()
                .filter(entry -> getServer().getEntity(entry.getKey()) instanceof Wolf)
                .sorted((a, b) -> {
                    // The sort key is read inside the comparator, once per comparison, with the
                    // same result each time.
                    if (args.length > 1) {
                        switch (args[1].toLowerCase()) {
                            case "kills":
                                return Integer.compare(b.getValue().getKills(), a.getValue().getKills());
                            case "damage":
                                return Double.compare(b.getValue().getDamageDealt(), a.getValue().getDamageDealt());
                            case "level":
                                return Integer.compare(b.getValue().getLevel(), a.getValue().getLevel());
                            default:
                                return Integer.compare(b.getValue().getLevel(), a.getValue().getLevel());
                        }
                    }
                    return Integer.compare(b.getValue().getLevel(), a.getValue().getLevel());
                })
                .limit(10)
                .collect(Collectors.toList());

        player.sendMessage(ChatColor.GOLD + "═══ Top 10 Wolves ═══");
        int rank = 1;
        // Each entity is looked up again to show its current name. The rank rises only for wolves
        // still loaded at that moment.
        for (Map.Entry<UUID, WolfData> entry : sortedWolves) {
            Entity entity = getServer().getEntity(entry.getKey());
            if (entity instanceof Wolf) {
                Wolf wolf = (Wolf) entity;
                WolfData data = entry.getValue();
                player.sendMessage(ChatColor.YELLOW + "#" + rank + " " + ChatColor.WHITE +
                        wolf.getCustomName() + " - " + data.getTier().displayName +
                        ChatColor.WHITE + " Lv" + data.getLevel());
                rank++;
            }
        }
    }

    /**
     * Members are fixed when the pack is made: the player's tamed wolves in the current world at
     * that time. Wolves tamed later are not added. A second create is refused until the pack is
     * disbanded.
     */
    private void createPack(Player player) {
        UUID playerId = player.getUniqueId();
        if (!packs.containsKey(playerId)) {
            PackData pack = new PackData(playerId);

            // Add all of the player's wolves in this world to the pack
            List<Wolf> wolves = getPlayerWolves(player);
            for (Wolf wolf : wolves) {
                pack.addMember(wolf.getUniqueId());
            }

            packs.put(playerId, pack);
            player.sendMessage(ChatColor.GREEN + "Pack created with " + wolves.size() + " wolves!");
        } else {
            player.sendMessage(ChatColor.RED + "You already have a pack.");
        }
    }

    private void disbandPack(Player player) {
        UUID playerId = player.getUniqueId();
        if (packs.containsKey(playerId)) {
            // Removing the entry also drops the pack's kill total, so a new pack starts from 0.
            packs.remove(playerId);
            player.sendMessage(ChatColor.YELLOW + "Pack disbanded.");
        } else {
            player.sendMessage(ChatColor.RED + "You don't have a pack.");
        }
    }

    /**
     * Pack size counts the UUIDs stored at creation, including wolves that have since died or are
     * unloaded.
     */
    private void displayPackInfo(Player player) {
        UUID playerId = player.getUniqueId();
        PackData pack = packs.get(playerId);

        if (pack == null) {
            player.sendMessage(ChatColor.RED + "You don't have a pack. Use /wolfnames pack create");
            return;
        }

        player.sendMessage(ChatColor.GOLD + "═══ Pack Information ═══");
        player.sendMessage(ChatColor.GOLD + "Pack Size: " + ChatColor.WHITE + pack.getMembers().size());
        player.sendMessage(ChatColor.GOLD + "Total Kills: " + ChatColor.WHITE + pack.getTotalKills());
        player.sendMessage(ChatColor.GOLD + "Pack Bonus: " + ChatColor.WHITE + "+10% to all stats");
    }

    /**
     * Prints nothing when the wolf has no record.
     */
    private void displayDetailedStats(Player player, Wolf wolf) {
        WolfData data = wolfData.get(wolf.getUniqueId());
        if (data == null) return;

        player.sendMessage(formatPanel(
                ChatColor.GOLD + "═══ Detailed Stats ═══",
                ChatColor.GOLD + "Name: " + ChatColor.WHITE + wolf.getCustomName(),
                ChatColor.GOLD + "Total Kills: " + ChatColor.WHITE + data.getKills(),
                ChatColor.GOLD + "Damage Dealt: " + ChatColor.WHITE + String.format("%.1f", data.getDamageDealt()),
                ChatColor.GOLD + "Damage Taken: " + ChatColor.WHITE + String.format("%.1f", data.getDamageTaken()),
                ChatColor.GOLD + "Distance Traveled: " + ChatColor.WHITE + String.format("%.1f blocks", data.getDistanceTraveled()),
                ChatColor.GOLD + "K/D Ratio: " + ChatColor.WHITE + String.format("%.2f", data.getKDRatio()),
                ChatColor.GOLD + "Time Alive: " + ChatColor.WHITE + formatTime(data.getTimeAlive())
        ));
    }

    /**
     * Wolves without a record are left out of the list.
     */
    private void displayAllWolvesStats(Player player) {
        List<Wolf> wolves = getPlayerWolves(player);

        player.sendMessage(ChatColor.GOLD + "═══ All Wolves Stats ═══");
        for (Wolf wolf : wolves) {
            WolfData data = wolfData.get(wolf.getUniqueId());
            if (data != null) {
                player.sendMessage(ChatColor.YELLOW + wolf.getCustomName() + ": " +
                        ChatColor.WHITE + "Lv" + data.getLevel() + " " + data.getTier().displayName +
                        ChatColor.GRAY + " (" + data.getKills() + " kills)");
            }
        }
    }

    /**
     * Scans loaded tamed wolves in every world, and gives a record first to one that lacks it when
     * its owner is an online Player. Each counted wolf loses its speed, jump, strength and
     * resistance effects and then gets its tier attributes and name prefix again. Returns the
     * number of wolves refreshed.
     */
    private int refreshAllWolves() {
        int count = 0;
        for (World world : getServer().getWorlds()) {
            for (Wolf wolf : world.getEntitiesByClass(Wolf.class)) {
                if (wolf.isTamed()) {
                    UUID wolfId = wolf.getUniqueId();
                    WolfData data = wolfData.get(wolfId);

                    // An offline owner is no Player, so such a wolf without a record is skipped
                    // and not counted.
                    if (data == null && wolf.getOwner() instanceof Player) {
                        // Initialize wolf data for older wolves
                        initializeWolfData(wolf, (Player) wolf.getOwner());
                        data = wolfData.get(wolfId);
                    }

                    if (data != null) {
                        // Clear potion effects that might affect speed or stack with tier stats
                        wolf.removePotionEffect(PotionEffectType.SPEED);
                        wolf.removePotionEffect(PotionEffectType.JUMP_BOOST);
                        wolf.removePotionEffect(PotionEffectType.STRENGTH);
                        wolf.removePotionEffect(PotionEffectType.RESISTANCE);

                        // Apply correct tier bonuses
                        applyTierBonuses(wolf, data);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Shows only the two largest units. 125000 ms gives "2m 5s", and 90061000 ms gives "1d 1h".
     */
    private String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) return days + "d " + (hours % 24) + "h";
        if (hours > 0) return hours + "h " + (minutes % 60) + "m";
        return minutes + "m " + (seconds % 60) + "s";
    }

    private String formatAbilityName(String ability) {
        // Capitalises only the first letter, so "life_steal" becomes "Life steal". Callers pass
        // names from ABILITIES, none of which are empty.
        return ability.replace("_", " ").substring(0, 1).toUpperCase() + ability.replace("_", " ").substring(1);
    }

    /**
     * Each line is a subcommand with its arguments, joined into one message by formatPanel.
     */
    private void sendHelp(Player player) {
        player.sendMessage(formatPanel(
                ChatColor.BLUE + "WolfNames Enhanced Commands",
                ChatColor.GOLD + "/wolfnames summon <name>" + ChatColor.WHITE + " - Teleport your wolf",
                ChatColor.GOLD + "/wolfnames name <old> <new> <color>" + ChatColor.WHITE + " - Rename wolf",
                ChatColor.GOLD + "/wolfnames info <name>" + ChatColor.WHITE + " - Show wolf details",
                ChatColor.GOLD + "/wolfnames upgrade <name> <ability>" + ChatColor.WHITE + " - Upgrade ability",
                ChatColor.GOLD + "/wolfnames abilities" + ChatColor.WHITE + " - List all abilities",
                ChatColor.GOLD + "/wolfnames pack [create|disband|info]" + ChatColor.WHITE + " - Pack management",
                ChatColor.GOLD + "/wolfnames stats [name]" + ChatColor.WHITE + " - Show statistics",
                ChatColor.GOLD + "/wolfnames trait <name> <trait>" + ChatColor.WHITE + " - Change wolf trait",
                ChatColor.GOLD + "/wolfnames top [kills|damage|level]" + ChatColor.WHITE + " - Leaderboard"
        ));
    }

    private void sendInvalidCommand(Player player) {
        player.sendMessage(getMessage("invalid-command"));
    }

    private void displayAbilitiesList(Player player) {
        player.sendMessage(ChatColor.BLUE + "═══ Wolf Abilities (Max Level: " + MAX_ABILITY_LEVEL + ") ═══");

        player.sendMessage(ChatColor.GOLD + "Combat:");
        player.sendMessage(ChatColor.YELLOW + "• Speed Boost" + ChatColor.WHITE + " - Increases movement speed");
        player.sendMessage(ChatColor.YELLOW + "• Strength Boost" + ChatColor.WHITE + " - Enhances attack damage");
        player.sendMessage(ChatColor.YELLOW + "• Thunder Strike" + ChatColor.WHITE + " - Chance to call lightning");
        player.sendMessage(ChatColor.YELLOW + "• Life Steal" + ChatColor.WHITE + " - Heals on attack");
        player.sendMessage(ChatColor.YELLOW + "• Poison Fangs" + ChatColor.WHITE + " - Poisons enemies");
        player.sendMessage(ChatColor.YELLOW + "• Bloodlust" + ChatColor.WHITE + " - Damage boost when low health");

        player.sendMessage(ChatColor.GOLD + "Defense:");
        player.sendMessage(ChatColor.YELLOW + "• Damage Resistance" + ChatColor.WHITE + " - Reduces incoming damage");
        player.sendMessage(ChatColor.YELLOW + "• Regeneration" + ChatColor.WHITE + " - Restores health over time");
        player.sendMessage(ChatColor.YELLOW + "• Shield" + ChatColor.WHITE + " - Chance to block attacks");
        player.sendMessage(ChatColor.YELLOW + "• Fire Resistance" + ChatColor.WHITE + " - Immunity to fire damage");
        player.sendMessage(ChatColor.YELLOW + "• Guardian Angel" + ChatColor.WHITE + " - Chance to cheat death");

        player.sendMessage(ChatColor.GOLD + "Utility:");
        player.sendMessage(ChatColor.YELLOW + "• Invisibility" + ChatColor.WHITE + " - Becomes invisible");
        player.sendMessage(ChatColor.YELLOW + "• Teleport" + ChatColor.WHITE + " - Teleports to owner");
        player.sendMessage(ChatColor.YELLOW + "• Night Vision" + ChatColor.WHITE + " - See in the dark");
        player.sendMessage(ChatColor.YELLOW + "• Jump Boost" + ChatColor.WHITE + " - Higher jumps");

        player.sendMessage(ChatColor.GOLD + "AOE:");
        player.sendMessage(ChatColor.YELLOW + "• Howl" + ChatColor.WHITE + " - Buffs allies, debuffs enemies");
        player.sendMessage(ChatColor.YELLOW + "• Frost Aura" + ChatColor.WHITE + " - Slows nearby enemies");
        player.sendMessage(ChatColor.YELLOW + "• Pack Leader" + ChatColor.WHITE + " - Buffs nearby pack members");

        player.sendMessage("");
        player.sendMessage(ChatColor.LIGHT_PURPLE + "Combo abilities unlock at level 8+!");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completion depends on the argument position. Position 1 gives subcommands; position 2
        // gives wolf names, or fixed options for pack and top; position 3 gives abilities, traits
        // or a name placeholder; position 4 gives dye colours for name. Returning null in other
        // cases lets Bukkit offer online player names.
        if (command.getName().equalsIgnoreCase("wolfnames")) {
            if (args.length == 1) {
                return Arrays.asList("summon", "name", "info", "upgrade", "abilities", "pack", "stats", "evolve", "trait", "top", "refresh");
            } else if (args.length == 2) {
                // Get player's wolves for tab completion; the console has none
                List<Wolf> wolves = sender instanceof Player ? getPlayerWolves((Player) sender) : new ArrayList<>();
                // Wolf names are collected even when pack or top return fixed lists instead.
                List<String> wolfNames = new ArrayList<>();
                for (Wolf wolf : wolves) {
                    if (wolf.getCustomName() != null) {
                        String name = wolf.getCustomName();
                        // Extract just the name part without tier prefix
                        if (name.contains("] ")) {
                            // Uses the same prefix cut as getWolfByName, so every name offered is
                            // one that the lookup accepts.
                            name = name.substring(name.lastIndexOf("] ") + 2);
                        }
                        name = ChatColor.stripColor(name); // Remove any color codes
                        if (name != null && !name.isEmpty()) {
                            wolfNames.add(name);
                        }
                    }
                }

                // Add subcommand-specific completions
                if (args[0].equalsIgnoreCase("pack")) {
                    return Arrays.asList("create", "disband", "info");
                } else if (args[0].equalsIgnoreCase("top")) {
                    return Arrays.asList("kills", "damage", "level");
                } else {
                    return wolfNames;
                }
            } else if (args.length == 3) {
                if (args[0].equalsIgnoreCase("upgrade")) {
                    return ABILITIES;
                } else if (args[0].equalsIgnoreCase("trait")) {
                    return WOLF_TRAITS;
                } else if (args[0].equalsIgnoreCase("name")) {
                    return Arrays.asList("<newName>");
                }
            } else if (args.length == 4 && args[0].equalsIgnoreCase("name")) {
                // Return list of dye colors
                List<String> colors = new ArrayList<>();
                // Lower-case names are offered, and handleNameCommand upper-cases them again for
                // DyeColor.valueOf.
                for (DyeColor color : DyeColor.values()) {
                    colors.add(color.name().toLowerCase());
                }
                return colors;
            }
        }
        return null;
    }

    // ================== Configuration & Data Management ==================

    private void loadConfigValues() {
        // getStringList returns an empty list for a missing key. Either way the fallback list
        // below is used, so getRandomName always has a name to pick.
        FileConfiguration config = getConfig();
        randomNames = config.getStringList("wolfnames");
        tameLimit = config.getInt("tame-limit", 3);
        useEconomy = config.getBoolean("use-economy", false);

        if (randomNames.isEmpty()) {
            randomNames = Arrays.asList(
                    "Shadow", "Luna", "Thor", "Zeus", "Apollo", "Artemis", "Fenrir",
                    "Ghost", "Storm", "Blaze", "Frost", "Rex", "Max", "Bella",
                    "Charlie", "Rocky", "Daisy", "Duke", "Ruby", "Scout", "Hunter",
                    "Odin", "Loki", "Freya", "Valkyrie", "Titan", "Phoenix", "Dragon",
                    "Mystic", "Raven", "Wolf", "Bear", "Eagle", "Hawk", "Falcon"
            );
        }

        // Load ability costs
        abilityCosts = new HashMap<>();
        // Copies each direct key under ability-costs as an integer. Nested keys are not read.
        if (config.getConfigurationSection("ability-costs") != null) {
            for (String ability : config.getConfigurationSection("ability-costs").getKeys(false)) {
                abilityCosts.put(ability, config.getInt("ability-costs." + ability));
            }
        }
    }

    private void loadLocalization() {
        FileConfiguration config = getConfig();
        messages = new HashMap<>();

        // Reads localization.<language>, with "en" as the default language. A missing section
        // leaves messages empty, so every message prints its own key.
        String lang = config.getString("language", "en");
        if (config.getConfigurationSection("localization." + lang) != null) {
            for (String key : config.getConfigurationSection("localization." + lang).getKeys(false)) {
                messages.put(key, config.getString("localization." + lang + "." + key));
            }
        }
    }

    private String getMessage(String key) {
        // getMessage("wolf-not-found") returns "wolf-not-found" when it is not configured. Callers
        // fill placeholders such as {name} and {limit} themselves.
        return messages.getOrDefault(key, key);
    }

    private String formatPanel(String title, String... lines) {
        // Every line, the last included, ends in a newline, and the whole panel goes out as one
        // chat message.
        StringBuilder panel = new StringBuilder();
        panel.append(title).append("\n");
        for (String line : lines) {
            panel.append(line).append("\n");
        }
        return panel.toString();
    }

    private String getRandomName() {
        // randomNames is never empty after loadConfigValues, so nextInt always gets a positive
        // bound.
        return randomNames.get(random.nextInt(randomNames.size()));
    }

    private DyeColor getRandomColor() {
        // Every dye colour has the same chance.
        DyeColor[] colors = DyeColor.values();
        return colors[random.nextInt(colors.length)];
    }

    private String getDisplayName(Wolf wolf) {
        // Used for display only. Lookups by name go through getWolfByName.
        return wolf.getCustomName() != null ? wolf.getCustomName() : "Unnamed";
    }

    /**
     * Matching ignores case and uses the part after the last "] ", compared both with colour codes
     * stripped and as it stands. When two wolves share a name, the first one in the world's entity
     * order wins.
     */
    private Wolf getWolfByName(Player player, String wolfName) {
        List<Wolf> wolves = getPlayerWolves(player);
        // Returns null when the player has no wolves in this world or no name was given.
        if (wolves.isEmpty() || wolfName == null) return null;

        Optional<Wolf> selectedWolf = wolves.stream()
                .filter(wolf -> {
                    String name = wolf.getCustomName();
                    if (name != null) {
                        // Check both with and without tier prefix
                        if (name.contains("] ")) {
                            name = name.substring(name.lastIndexOf("] ") + 2);
                        }
                        String strippedName = ChatColor.stripColor(name);
                        return wolfName.equalsIgnoreCase(strippedName) || wolfName.equalsIgnoreCase(name);
                    }
                    return false;
                })
                .findFirst();
        return selectedWolf.orElse(null);
    }

    /**
     * Scans only the player's current world and keeps wolves whose owner equals the player. Every
     * caller therefore sees only that world: the tame limit, teleport, summon, packs, stats and
     * tab completion.
     */
    private List<Wolf> getPlayerWolves(Player player) {
        List<Wolf> playerWolves = new ArrayList<>();
        for (Wolf wolf : player.getWorld().getEntitiesByClass(Wolf.class)) {
            if (wolf.getOwner() != null && wolf.getOwner().equals(player)) {
                playerWolves.add(wolf);
            }
        }
        return playerWolves;
    }

    private void saveData() {
        // Save all wolf data to dataConfig
        for (Map.Entry<UUID, WolfData> entry : wolfData.entrySet()) {
            // Each record goes under wolves.<uuid>, overwriting the keys already there. Sections
            // in the file for UUIDs that are not in wolfData stay as they were.
            String path = "wolves." + entry.getKey().toString();
            WolfData data = entry.getValue();

            dataConfig.set(path + ".owner", data.getOwnerId().toString());
            dataConfig.set(path + ".tier", data.getTier().name());
            dataConfig.set(path + ".level", data.getLevel());
            dataConfig.set(path + ".experience", data.getExperience());
            dataConfig.set(path + ".trait", data.getTrait());
            dataConfig.set(path + ".kills", data.getKills());
            dataConfig.set(path + ".damage_dealt", data.getDamageDealt());
            dataConfig.set(path + ".damage_taken", data.getDamageTaken());
            dataConfig.set(path + ".distance_traveled", data.getDistanceTraveled());
            // Time alive is stored as a duration rather than a start time, so it keeps counting
            // from the right value after a restart.
            dataConfig.set(path + ".time_alive", data.getTimeAlive());

            for (String ability : ABILITIES) {
                // Abilities at level 0 are not written.
                if (data.hasAbility(ability)) {
                    dataConfig.set(path + ".abilities." + ability, data.getAbilityLevel(ability));
                }
            }
        }

        try {
            // The whole tree is written to disk on the calling thread. An IOException is only
            // printed.
            dataConfig.save(dataFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each wolf loads inside its own try, so one bad entry is logged and skipped. A key that is
     * not a UUID, a missing owner or an unknown tier name all throw. Missing values fall back to
     * Pup, level 1, 0 XP and the trait loyal.
     */
    private void loadData() {
        if (dataConfig.isConfigurationSection("wolves")) {
            for (String key : dataConfig.getConfigurationSection("wolves").getKeys(false)) {
                try {
                    UUID wolfId = UUID.fromString(key);
                    String path = "wolves." + key;

                    UUID ownerId = UUID.fromString(dataConfig.getString(path + ".owner"));
                    WolfData data = new WolfData(wolfId, ownerId);

                    // valueOf needs the exact constant name that saveData writes, such as "ALPHA".
                    data.setTier(WolfTier.valueOf(dataConfig.getString(path + ".tier", "PUP")));
                    data.setLevel(dataConfig.getInt(path + ".level", 1));
                    data.setExperience(dataConfig.getDouble(path + ".experience", 0));
                    data.setTrait(dataConfig.getString(path + ".trait", "loyal"));
                    data.setKills(dataConfig.getInt(path + ".kills", 0));
                    data.setDamageDealt(dataConfig.getDouble(path + ".damage_dealt", 0));
                    data.setDamageTaken(dataConfig.getDouble(path + ".damage_taken", 0));
                    data.setDistanceTraveled(dataConfig.getDouble(path + ".distance_traveled", 0));
                    // time_alive is saved as a duration; the wolf's start time is now less that.
                    data.setStartTime(System.currentTimeMillis() - dataConfig.getLong(path + ".time_alive", 0));

                    if (dataConfig.isConfigurationSection(path + ".abilities")) {
                        for (String ability : dataConfig.getConfigurationSection(path + ".abilities").getKeys(false)) {
                            // Ability keys are taken as stored and are not checked against
                            // ABILITIES. Levels above 10 are clamped by setAbilityLevel.
                            data.setAbilityLevel(ability, dataConfig.getInt(path + ".abilities." + ability));
                        }
                    }

                    wolfData.put(wolfId, data);
                } catch (Exception e) {
                    getLogger().warning("Failed to load wolf data for " + key + ": " + e.getMessage());
                }
            }
        }
    }

    // ================== Inner Classes ==================

    private static class WolfData {
        private final UUID wolfId;
        private final UUID ownerId;
        /**
         * A new record starts as a level 1 Pup with 0 XP and the trait loyal. initializeWolfData
         * then replaces the trait with a random one.
         */
        private WolfTier tier = WolfTier.PUP;
        private int level = 1;
        private double experience = 0.0;
        private String trait = "loyal";
        /**
         * Ability levels by key. An absent key reads as level 0.
         */
        private final Map<String, Integer> abilities = new HashMap<>();

        // Statistics
        private int kills = 0;
        private double damageDealt = 0.0;
        private double damageTaken = 0.0;
        private double distanceTraveled = 0.0;
        /**
         * Start time in epoch milliseconds. loadData moves it back by the saved duration.
         */
        private long startTime = System.currentTimeMillis();

        public WolfData(UUID wolfId, UUID ownerId) {
            this.wolfId = wolfId;
            this.ownerId = ownerId;
        }

        public UUID getWolfId() {
            return wolfId;
        }

        public UUID getOwnerId() {
            return ownerId;
        }

        public WolfTier getTier() {
            return tier;
        }

        public void setTier(WolfTier tier) {
            this.tier = tier;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public void incrementLevel() {
            this.level++;
        }

        public double getExperience() {
            return experience;
        }

        public void setExperience(double experience) {
            this.experience = experience;
        }

        public void addExperience(double amount) {
            this.experience += amount;
        }

        public String getTrait() {
            return trait;
        }

        public void setTrait(String trait) {
            this.trait = trait;
        }

        public int getAbilityLevel(String ability) {
            return abilities.getOrDefault(ability, 0);
        }

        public void setAbilityLevel(String ability, int level) {
            // Clamps only the upper end: 12 becomes 10, and negative values are stored unchanged.
            abilities.put(ability, Math.min(level, MAX_ABILITY_LEVEL));
        }

        public boolean hasAbility(String ability) {
            // True only for a stored level above 0.
            return abilities.containsKey(ability) && abilities.get(ability) > 0;
        }

        // Statistics getters/setters
        public int getKills() {
            return kills;
        }

        public void setKills(int kills) {
            this.kills = kills;
        }

        public void incrementKills() {
            this.kills++;
        }

        public double getDamageDealt() {
            return damageDealt;
        }

        public void setDamageDealt(double damage) {
            this.damageDealt = damage;
        }

        public void addDamageDealt(double damage) {
            this.damageDealt += damage;
        }

        public double getDamageTaken() {
            return damageTaken;
        }

        public void setDamageTaken(double damage) {
            this.damageTaken = damage;
        }

        public void addDamageTaken(double damage) {
            this.damageTaken += damage;
        }

        public double getDistanceTraveled() {
            return distanceTraveled;
        }

        public void setDistanceTraveled(double distance) {
            this.distanceTraveled = distance;
        }

        public void addDistanceTraveled(double distance) {
            this.distanceTraveled += distance;
        }

        public long getTimeAlive() {
            // Measured in milliseconds from the start time up to now.
            return System.currentTimeMillis() - startTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public double getKDRatio() {
            // 30 damage dealt and 12 taken gives 2.5. With nothing taken it returns the damage
            // dealt itself, which avoids dividing by zero.
            return damageTaken > 0 ? damageDealt / damageTaken : damageDealt;
        }
    }

    private static class PackData {
        /**
         * The owner's player UUID, the same key the packs map uses.
         */
        private final UUID leaderId;
        /**
         * Wolf UUIDs in the pack. Being a set, it holds each wolf at most once.
         */
        private final Set<UUID> members = new HashSet<>();
        /**
         * Kills by member wolves, raised by triggerKillEffects.
         */
        private int totalKills = 0;

        public PackData(UUID leaderId) {
            this.leaderId = leaderId;
        }

        public void addMember(UUID wolfId) {
            members.add(wolfId);
        }

        public void removeMember(UUID wolfId) {
            members.remove(wolfId);
        }

        public Set<UUID> getMembers() {
            // Returns the live set, so callers see its current members and any change they make
            // goes into the pack itself.
            return members;
        }

        public int getTotalKills() {
            return totalKills;
        }

        public void incrementKills() {
            totalKills++;
        }
    }
}
