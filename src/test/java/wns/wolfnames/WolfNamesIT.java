/*
 * Integration tests that load the built WolfNames plugin jar into an in-process server and drive
 * it with console text lines, checking printed output, entity state and the files the plugin
 * writes. Before each test a fresh temporary folder gets a plugins directory with a metrics config
 * and the jar, a Console starts over it, and the player Alex joins. After each test the server
 * stops and the whole log must be free of errors. run() feeds lines and returns only the output
 * printed since its previous call, so each assertion sees just its own commands' text. Some tests
 * reach past the console to the server objects to teleport entities, swap an owner or fire events
 * directly.
 */
package wns.wolfnames;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.EntityDeathEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/** Each test starts the stand-in server on the built plugin jar and drives it as its console does. */
class WolfNamesIT {
    /**
     * A fresh folder per test serves as the server root; its plugins/ subfolder holds the jar and
     * everything the plugin writes.
     */
    @TempDir
    Path dir;
    /**
     * Collects all server output for the test; run() slices new text from it and stop() scans all
     * of it.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Console console;
    /**
     * Length of the log already handed out by run(), so each call returns only what was printed
     * after the previous one.
     */
    private int seen;

    @BeforeEach
    void start() throws Exception {
        // The metrics config exists with enabled: false before the plugin starts; the enable test
        // later checks that serverUuid was added to it.
        Files.createDirectories(dir.resolve("plugins/bStats"));
        Files.writeString(dir.resolve("plugins/bStats/config.yml"), "enabled: false\n");
        // The jar path comes from the plugin.jar system property, which the build must set; if it
        // is missing, System.getProperty gives null and Path.of throws, so setup fails.
        Files.copy(Path.of(System.getProperty("plugin.jar")), dir.resolve("plugins/WolfNames.jar"));
        console = new Console(dir.toFile(), new PrintStream(out, true, UTF_8));
        // Every test starts with Alex online, which wolf() and the player commands rely on.
        run("join Alex");
    }

    @AfterEach
    void stop() {
        // Stopping comes first so anything printed while shutting down is in the log that is
        // checked.
        run("stop");
        String log = out.toString(UTF_8);
        // Server prints "Error occurred while enabling/disabling" when a plugin throws, so such a
        // line, or any other containing Error, fails the test with the whole log as its message.
        assertFalse(log.contains("Error") || log.contains("Could not pass"), log);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        String log = out.toString(UTF_8);
        // Only text past the last handed-out offset belongs to these lines; a call with no lines
        // would return whatever direct server calls printed since.
        String printed = log.substring(seen);
        seen = log.length();
        return printed;
    }

    /** Spawns a wolf, has the player tame it, and renames it with the plugin's name command. */
    private void wolf(String player, String label, String name) {
        // Spawn and tame run in one call so the taming message is in the returned text; the regex
        // takes the randomly chosen name after "named", which the rename below starts from.
        Matcher named = Pattern.compile("named (\\S+) with").matcher(run("spawn wolf " + label, "tame " + player + " " + label));
        // Fails here if taming printed no name, as happens when Alex is already at the tame limit.
        assertTrue(named.find());
        // Renames the wolf to the caller's name with a red collar, so the test can address it by a
        // known name.
        run("cmd " + player + " wolfnames name " + named.group(1) + " " + name + " red");
    }

    private LivingEntity entity(String label) {
        // Searches the first world's entities by getName against the spawn label; an unknown label
        // fails the test through the AssertionError below.
        for (Entity entity : console.getServer().getWorlds().get(0).getEntities()) {
            if (entity.getName().equals(label)) {
                return (LivingEntity) entity;
            }
        }
        throw new AssertionError("no " + label);
    }

    private String file(String name) throws Exception {
        return Files.readString(dir.resolve("plugins/" + name));
    }

    // ================== Start and data ==================

    @Test
    void enableWritesFilesStartsMetricsAndReadsConfig() throws Exception {
        // The startup output was already consumed by the join in start(), so the enable message is
        // looked for in the full log.
        String log = out.toString(UTF_8);
        assertTrue(log.contains("WolfNames Enhanced has been enabled!"), log);
        assertTrue(file("WolfNames/config.yml").contains("tame-limit: 3"));
        assertTrue(Files.exists(dir.resolve("plugins/WolfNames/data.yml")));
        assertTrue(file("bStats/config.yml").contains("serverUuid"));
        assertTrue(run("cmd Alex wolfnames").contains("WolfNames Enhanced Commands"));

        // The new config has one name, a limit of 1 and a localized message with a {limit}
        // placeholder; after reload the first tame must pick Rex and the second must show the
        // filled-in limit.
        Files.writeString(dir.resolve("plugins/WolfNames/config.yml"),
                "wolfnames: [Rex]\ntame-limit: 1\nlocalization:\n  en:\n    tame-limit-reached: at most {limit}\n");
        run("reload", "spawn wolf w1", "spawn wolf w2");
        assertTrue(run("tame Alex w1").contains("Your wolf has been named Rex"));
        assertTrue(run("tame Alex w2").contains("[Alex] at most 1"));
    }

    @Test
    void reloadKeepsEveryWolfField() throws Exception {
        wolf("Alex", "w1", "Rex");
        // The 35 levels pay 30 for the trait change and 5 for the first teleport level; op lets
        // Alex force the evolution; the 180-damage hit kills z1, z2 deals 3, and the 5-block move
        // is counted after the ticks.
        run("op Alex", "xp Alex 35", "cmd Alex wolfnames trait Rex brave", "cmd Alex wolfnames upgrade Rex teleport",
                "cmd Alex wolfnames evolve Rex", "spawn monster z1 2 64 0", "hit w1 z1 180", "spawn monster z2",
                "hit z2 w1 3", "tick", "tp w1 5 64 0", "tick 200");
        // Setting attack to 1.0 right before reload, then expecting attack=5.20, shows reload sets
        // the Wolf tier's value again.
        entity("w1").getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(1.0);
        // Waits just over a second so Time Alive reads 0m 1s after the reload, showing the stored
        // age survives it.
        Thread.sleep(1100);
        String log = run("reload", "show w1", "cmd Alex wolfnames info Rex", "cmd Alex wolfnames stats Rex");
        // Each expected line covers one stored field: attack, tier, level, trait, ability level,
        // kills, damage both ways, distance and age.
        for (String line : new String[] {"attack=5.20", "Tier: Wolf", "Level: 2 (0.0/200 XP)", "Trait: brave", "Teleport: ★☆☆☆☆",
                "Total Kills: 1", "Damage Dealt: 180.0", "Damage Taken: 3.0", "Distance Traveled: 5.0 blocks", "Time Alive: 0m 1s"}) {
            assertTrue(log.contains(line), line + " in " + log);
        }
        assertTrue(file("WolfNames/data.yml").contains("teleport: 1"));
    }

    // ================== Game events ==================

    @Test
    void tamingNamesAPupAndStopsAtTheLimit() throws Exception {
        String log = run("spawn wolf w1", "tame Alex w1");
        // Taming picks the name and collar itself; both are captured to check the config's name
        // list and the wolf's collar.
        Matcher named = Pattern.compile("named (\\S+) with a collar color of (\\S+)\\.").matcher(log);
        assertTrue(named.find(), log);
        assertTrue(file("WolfNames/config.yml").contains("- " + named.group(1)));
        // A fresh Pup shows 8.0 of 10.0 health, attack 4.00 and speed 0.300.
        assertTrue(run("show w1").contains("name=[Pup] " + named.group(1) + " health=8.0/10.0 attack=4.00 speed=0.300"));
        assertTrue(run("show w1").contains("collar=" + named.group(2).toUpperCase()));

        // w1 to w3 reach the default limit of 3, so taming w4 is refused and it stays without
        // owner.
        run("spawn wolf w2", "tame Alex w2", "spawn wolf w3", "tame Alex w3", "spawn wolf w4");
        assertTrue(run("tame Alex w4").contains("[Alex] You can only have 3 tamed wolves."));
        assertTrue(run("show w4").contains("owner=none"));
    }

    @Test
    void sneakClickShowsTheInfoPanel() {
        wolf("Alex", "w1", "Rex");
        String log = run("click Alex w1 sneak");
        assertTrue(log.contains("Name: [Pup] Rex") && log.contains("Level: 1 (0.0/100 XP)") && log.contains("Kills: 0"), log);
        // An untamed wolf has no stored data, so sneak-clicking it gives the no-data message
        // instead of a panel.
        assertTrue(run("spawn wolf w2", "click Alex w2 sneak").contains("No data found for this wolf."));
    }

    @Test
    void feedingABoneGivesXpAndHealthAndLevelsUp() {
        wolf("Alex", "w1", "Rex");
        // Ten bones: the first click leaves 9, as checked below.
        run("hold Alex bone 10");
        assertTrue(run("click Alex w1").contains("Fed [Pup] Rex (+10 XP)"));
        assertTrue(run("show w1").contains("health=10.0/10.0"));
        assertTrue(run("show Alex").contains("hand=BONE x9"));
        // Clicks 2 to 9 bring XP to 90; the tenth click adds the last 10, reaching the 100 needed
        // and Level 2.
        for (int i = 0; i < 8; i++) {
            run("click Alex w1");
        }
        assertTrue(run("click Alex w1").contains("leveled up to Level 2!"));
        // The eleventh click has no bone left, so XP stays at 0.0 of the 200 needed for level 3.
        assertTrue(run("click Alex w1", "cmd Alex wolfnames info Rex").contains("Level: 2 (0.0/200 XP)"));
    }

    @Test
    void aWolfsHitCountsDamageXpAndOneKill() {
        wolf("Alex", "w1", "Rex");
        // A 6-damage hit on a live monster already gives 13.0 XP; the 14-damage hit then kills it,
        // so Damage Dealt is 6 + 14 = 20.0 and kills is 1.
        run("spawn monster z1 2 64 0", "hit w1 z1 6");
        assertTrue(run("cmd Alex wolfnames info Rex").contains("Level: 1 (13.0/100 XP)"));
        assertTrue(run("hit w1 z1 14").contains("z1 died"));
        String log = run("cmd Alex wolfnames stats Rex");
        assertTrue(log.contains("Total Kills: 1") && log.contains("Damage Dealt: 20.0"), log);
    }

    @Test
    void attackAbilitiesChangeTheHit() {
        wolf("Alex", "w1", "Rex");
        // 25 levels pays the first level of the five abilities at 5 levels each, the Pup price
        // seen in the upgrade tests.
        run("xp Alex 25", "spawn monster z1 2 64 0");
        for (String ability : new String[] {"speed_boost", "strength_boost", "life_steal", "poison_fangs", "frost_aura"}) {
            run("cmd Alex wolfnames upgrade Rex " + ability);
        }
        // With these abilities the 6-damage hit lands as 6.5, the monster gets the SLOWNESS and
        // POISON effects, and the wolf heals from 8.0 to 8.7 and gains SPEED.
        assertTrue(run("hit w1 z1 6").contains("z1 took 6.5 damage"));
        assertTrue(run("show z1").contains("effects=[SLOWNESS:0/60, POISON:0/80]"));
        String wolf = run("show w1");
        assertTrue(wolf.contains("health=8.7/10.0") && wolf.contains("SPEED:0/120"), wolf);
    }

    @Test
    void aWolfIsHitAndCountsDamageTaken() {
        wolf("Alex", "w1", "Rex");
        assertTrue(run("spawn monster z1", "hit z1 w1 3").contains("w1 took 3.0 damage"));
        assertTrue(run("cmd Alex wolfnames stats Rex").contains("Damage Taken: 3.0"));

        // A protective wolf whose owner is in another world, then offline, still takes its hits.
        run("xp Alex 30", "cmd Alex wolfnames trait Rex protective");
        Wolf wolf = (Wolf) entity("w1");
        Player alex = (Player) entity("Alex");
        alex.teleport(new Location(new World(System.out), 0, 64, 0));
        run("hit z1 w1 1");
        // A bare AnimalTamer with Alex's name and id, not a Player object, takes the Player's
        // place as owner while keeping the same id.
        wolf.setOwner(new AnimalTamer() {
            public String getName() {
                return "Alex";
            }

            public UUID getUniqueId() {
                return alex.getUniqueId();
            }
        });
        run("hit z1 w1 1");
        // Owner and position are put back before the stats command reads the total.
        wolf.setOwner(alex);
        alex.teleport(wolf.getLocation());
        // 3 + 1 + 1 = 5.0: neither owner situation stopped a hit from counting.
        assertTrue(run("cmd Alex wolfnames stats Rex").contains("Damage Taken: 5.0"));
    }

    @Test
    void defenceAbilitiesReduceTheHitAndRegenerate() {
        wolf("Alex", "w1", "Rex");
        run("xp Alex 20", "cmd Alex wolfnames upgrade Rex damage_resistance", "cmd Alex wolfnames upgrade Rex damage_resistance",
                "cmd Alex wolfnames upgrade Rex regeneration", "spawn monster z1");
        // Two damage_resistance levels cut the 5-damage hit to 4.5, and regeneration gives the
        // wolf a REGENERATION effect.
        assertTrue(run("hit z1 w1 5").contains("w1 took 4.5 damage"));
        assertTrue(run("show w1").contains("REGENERATION:0/120"));
    }

    @Test
    void shieldAtLevelTenBlocksAHitThenCoolsDown() {
        wolf("Alex", "w1", "Rex");
        // 475 levels buys all ten shield levels; the upgrade-cost test shows that sum leaves Alex
        // at level=0.
        run("xp Alex 475", "spawn monster z1");
        for (int i = 0; i < 10; i++) {
            run("cmd Alex wolfnames upgrade Rex shield");
        }
        // The first hit is blocked entirely; the second lands in full, so the shield does not
        // block twice in a row.
        assertTrue(run("hit z1 w1 3").contains("w1 took no damage"));
        assertTrue(run("hit z1 w1 3").contains("w1 took 3.0 damage"));
    }

    @Test
    void guardianAngelCanSaveAWolfFromAKillingBlow() {
        run("spawn monster z1");
        // Guardian Angel is chance-based, so up to 30 fresh wolves are tried, each upgraded ten
        // levels and hit for 100; the first save ends the test.
        for (int i = 0; i < 30; i++) {
            wolf("Alex", "w" + i, "Rex" + i);
            // A new grant of 475 covers each wolf's ten upgrade levels.
            run("xp Alex 475");
            for (int level = 0; level < 10; level++) {
                run("cmd Alex wolfnames upgrade Rex" + i + " guardian_angel");
            }
            String log = run("hit z1 w" + i + " 100");
            if (log.contains("was saved by Guardian Angel!")) {
                assertTrue(log.contains("w" + i + " took no damage"));
                // A saved wolf is left at 5.0 of its 10.0 health instead of dying.
                assertTrue(run("show w" + i).contains("health=5.0/10.0"));
                return;
            }
            assertTrue(log.contains("w" + i + " died"));
        }
        throw new AssertionError("Guardian Angel at level 10 saved no wolf in 30 tries");
    }

    @Test
    void aDeathFromAWolfsLastHitCountsOnce() {
        wolf("Alex", "w1", "Rex");
        // The 5-damage hit makes w1 the last damager of z1; the death event is then fired twice by
        // hand, and the kill must still count once.
        run("spawn monster z1", "hit w1 z1 5");
        LivingEntity victim = entity("z1");
        victim.setHealth(0);
        console.getServer().getPluginManager().callEvent(new EntityDeathEvent(victim));
        console.getServer().getPluginManager().callEvent(new EntityDeathEvent(victim));
        assertTrue(run("cmd Alex wolfnames stats Rex").contains("Total Kills: 1"));
    }

    @Test
    void teleportBringsAWolfFartherThanItsReach() {
        wolf("Alex", "w1", "Rex");
        // The teleport level costs 5. At 15 blocks out the wolf is sqrt(15² + 1²) ≈ 15.03 from
        // Alex and stays put.
        run("xp Alex 5", "cmd Alex wolfnames upgrade Rex teleport", "tp w1 15 64 0", "move Alex 0 64 1");
        assertTrue(run("show w1").contains("at 15.0 64.0 0.0"));
        // At sqrt(15.1² + 2²) ≈ 15.23 it is brought to Alex's spot, so the reach ends between
        // those two distances.
        run("tp w1 15.1 64 0", "move Alex 0 64 2");
        assertTrue(run("show w1").contains("at 0.0 64.0 1.0"));
    }

    @Test
    void passiveTaskTracksDistanceFixesSpeedAndGivesEffects() {
        wolf("Alex", "w1", "Rex");
        wolf("Alex", "w2", "Max");
        run("xp Alex 20");
        for (String ability : new String[] {"night_vision", "jump_boost", "fire_resistance", "pack_leader"}) {
            run("cmd Alex wolfnames upgrade Rex " + ability);
        }
        entity("w1").getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).setBaseValue(1.0);
        // One tick of the passive task resets the 1.0 speed to 0.300 and gives w1 the effects of
        // its three upgrades.
        String leader = run("tick", "show w1");
        for (String part : new String[] {"speed=0.300", "NIGHT_VISION:0/220", "JUMP_BOOST:0/220", "FIRE_RESISTANCE:0/220"}) {
            assertTrue(leader.contains(part), part + " in " + leader);
        }
        // w2 has no upgrades of its own yet shows three effects once Rex has pack_leader.
        assertTrue(run("show w2").contains("[SPEED:0/220, STRENGTH:0/220, RESISTANCE:0/220]"));
        // The 10-block move is counted; the 90-block jump is not added, leaving 10.0.
        run("tp w1 10 64 0", "tick 200", "tp w1 100 64 0", "tick 200");
        assertTrue(run("cmd Alex wolfnames stats Rex").contains("Distance Traveled: 10.0 blocks"));
        // A move to another world is not counted either, and the next move there is.
        World other = new World(System.out);
        entity("w1").teleport(new Location(other, 100, 64, 0));
        run("tick 200");
        entity("w1").teleport(new Location(other, 103, 64, 0));
        // 10.0 + 3.0 = 13.0.
        assertTrue(run("tick 200", "cmd Alex wolfnames stats Rex").contains("Distance Traveled: 13.0 blocks"));
    }

    @Test
    void autoSaveWritesDataEvery6000Ticks() throws Exception {
        wolf("Alex", "w1", "Rex");
        // One bone feed gives 10 XP; after 5999 ticks the file still shows 0.0, and the 6000th
        // tick writes 10.0.
        run("hold Alex bone 1", "click Alex w1", "tick 5999");
        assertTrue(file("WolfNames/data.yml").contains("experience: 0.0"));
        run("tick");
        assertTrue(file("WolfNames/data.yml").contains("experience: 10.0"));
    }

    // ================== Commands ==================

    @Test
    void noArgumentShowsHelpAndTheConsoleIsRefused() {
        assertTrue(run("cmd Alex wolfnames").contains("/wolfnames summon <name> - Teleport your wolf"));
        // The console sender is refused before the subcommand or wolf name is looked at.
        assertTrue(run("cmd console wolfnames info Rex").contains("[console] This command is for players only."));
    }

    @Test
    void summonBringsTheWolf() {
        wolf("Alex", "w1", "Rex");
        // Alex moves first, so the wolf must land on his new spot.
        assertTrue(run("move Alex 5 64 5", "cmd Alex wolfnames summon Rex").contains("[Alex] [Pup] Rex has been summoned to you."));
        assertTrue(run("show w1").contains("at 5.0 64.0 5.0"));
    }

    @Test
    void nameKeepsThePrefixAndChangesTheCollar() {
        wolf("Alex", "w1", "Rex");
        // The rename keeps the [Pup] prefix; an unknown colour and a missing argument each give
        // their own message.
        assertTrue(run("cmd Alex wolfnames name Rex Max blue").contains("Name: [Pup] Max"));
        assertTrue(run("show w1").contains("name=[Pup] Max") && run("show w1").contains("collar=BLUE"));
        assertTrue(run("cmd Alex wolfnames name Max Bob plaid").contains("Invalid color. Use a valid dye color."));
        assertTrue(run("cmd Alex wolfnames name Max").contains("Usage: /wolfnames name <old> <new> <color>"));
        // A name ending in "]" is kept whole behind the prefix, and the wolf is found by it.
        assertTrue(run("cmd Alex wolfnames name Max Bob] green").contains("Name: [Pup] Bob]"));
        assertTrue(run("show w1").contains("collar=GREEN"));
        assertTrue(run("cmd Alex wolfnames info Bob]").contains("Name: [Pup] Bob]"));
    }

    @Test
    void infoShowsThePanel() {
        wolf("Alex", "w1", "Rex");
        String log = run("cmd Alex wolfnames info Rex");
        assertTrue(log.contains("═══ Wolf Information ═══") && log.contains("Health: 8.0/10.0"), log);
    }

    @Test
    void upgradeTakesLevelsAndSavesAtOnce() throws Exception {
        wolf("Alex", "w1", "Rex");
        // Howl's first level costs 5 of the 7 levels, leaving level=2, and data.yml shows howl: 1
        // without waiting for the autosave.
        assertTrue(run("xp Alex 7", "cmd Alex wolfnames upgrade Rex howl").contains("Upgraded Howl to level 1 for [Pup] Rex"));
        assertTrue(run("show Alex").contains("level=2"));
        assertTrue(file("WolfNames/data.yml").contains("howl: 1"));
    }

    @Test
    void upgradeCostGrowsWithLevelAndTierAndIsRefused() {
        wolf("Alex", "w1", "Rex");
        assertTrue(run("cmd Alex wolfnames upgrade Rex flying").contains("Invalid ability."));
        // The first shield level costs 5, so 4 is refused.
        assertTrue(run("xp Alex 4", "cmd Alex wolfnames upgrade Rex shield").contains("You need 5 levels"));
        run("xp Alex 475");
        for (int i = 0; i < 10; i++) {
            run("cmd Alex wolfnames upgrade Rex shield");
        }
        assertTrue(run("show Alex").contains("level=0"));
        // After ten levels shield refuses further upgrades however many levels Alex has.
        assertTrue(run("xp Alex 1000", "cmd Alex wolfnames upgrade Rex shield").contains("already at its maximum level"));
        run("op Alex", "cmd Alex wolfnames evolve Rex");
        // At Wolf tier a first howl level costs 10, twice the Pup's 5.
        assertTrue(run("xp Alex 9", "cmd Alex wolfnames upgrade Rex howl").contains("You need 10 levels"));
    }

    @Test
    void abilitiesListsThem() {
        String log = run("cmd Alex wolfnames abilities");
        assertTrue(log.contains("Wolf Abilities (Max Level: 10)") && log.contains("• Guardian Angel - Chance to cheat death"), log);
    }

    @Test
    void packHoldsTheWolvesAndCountsTheirKills() {
        wolf("Alex", "w1", "Rex");
        // The pack takes only the wolves Alex has now, so Max, tamed later, is not in it.
        assertTrue(run("cmd Alex wolfnames pack create").contains("Pack created with 1 wolves!"));
        assertTrue(run("cmd Alex wolfnames pack create").contains("You already have a pack."));
        wolf("Alex", "w2", "Max");
        run("spawn monster z1", "hit w1 z1 20", "spawn monster z2", "hit w2 z2 20");
        String log = run("cmd Alex wolfnames pack info");
        // Only Rex is counted: size 1 and its one kill, not Max's.
        assertTrue(log.contains("Pack Size: 1") && log.contains("Total Kills: 1"), log);
        assertTrue(run("cmd Alex wolfnames pack disband", "cmd Alex wolfnames pack").contains("You don't have a pack."));
    }

    @Test
    void statsShowsOneWolfOrAll() {
        wolf("Alex", "w1", "Rex");
        run("spawn monster z1", "hit w1 z1 6", "hit z1 w1 3");
        String log = run("cmd Alex wolfnames stats Rex");
        // K/D 2.00 equals the 6 damage dealt over the 3 taken, with no kills yet.
        assertTrue(log.contains("K/D Ratio: 2.00") && log.contains("Time Alive: 0m 0s"), log);
        assertTrue(run("cmd Alex wolfnames stats").contains("[Pup] Rex: Lv1 Pup (0 kills)"));
    }

    @Test
    void evolveNeedsPermissionAndRaisesTheTier() {
        wolf("Alex", "w1", "Rex");
        assertTrue(run("cmd Alex wolfnames evolve Rex").contains("You don't have permission to force evolution."));
        String log = run("op Alex", "cmd Alex wolfnames evolve Rex");
        assertTrue(log.contains("has evolved to Wolf tier!") && log.contains("Forced evolution for [Wolf] Rex"), log);
        // Evolving keeps health at 8.0 but raises max health to 20.0, attack to 5.20 and speed to
        // 0.330.
        assertTrue(run("show w1").contains("name=[Wolf] Rex health=8.0/20.0 attack=5.20 speed=0.330"));
    }

    @Test
    void traitListsAndChangesForThirtyLevels() {
        wolf("Alex", "w1", "Rex");
        assertTrue(run("cmd Alex wolfnames trait").contains("Available traits: aggressive, protective"));
        assertTrue(run("cmd Alex wolfnames trait Rex calm").contains("You need 30 levels to change traits."));
        // Exactly 30 levels is enough for the change.
        assertTrue(run("xp Alex 30", "cmd Alex wolfnames trait Rex calm").contains("Changed [Pup] Rex's trait to calm"));
        assertTrue(run("cmd Alex wolfnames info Rex").contains("Trait: calm"));
        assertTrue(run("cmd Alex wolfnames trait Rex sleepy").contains("Invalid trait."));
    }

    @Test
    void topRanksTheLoadedWolves() {
        run("spawn monster z0");
        for (int i = 0; i < 10; i++) {
            wolf("Alex", "d" + i, "Dead" + i);
            // Each of ten wolves kills a monster with 180 damage and is then killed by z0, so they
            // leave the world with higher stats than Rex or Max.
            run("spawn monster m" + i, "hit d" + i + " m" + i + " 180", "hit z0 d" + i + " 100");
        }
        wolf("Alex", "w1", "Rex");
        wolf("Alex", "w2", "Max");
        // Rex has 10 damage and one kill on the animal, Max 15 damage on z0 and none, so kills
        // rank Rex first and damage ranks Max first.
        run("spawn animal a1", "hit w1 a1 10", "hit w2 z0 15");
        assertTrue(run("cmd Alex wolfnames top kills").contains("#1 [Pup] Rex - Pup Lv1\n[Alex] #2 [Pup] Max"));
        assertTrue(run("cmd Alex wolfnames top damage").contains("#1 [Pup] Max - Pup Lv1\n[Alex] #2 [Pup] Rex"));
        assertTrue(run("cmd Alex wolfnames top").contains("#2 [Pup]"));
    }

    @Test
    void refreshNeedsPermissionAndReappliesTierStats() {
        wolf("Alex", "w1", "Rex");
        entity("w1").getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).setBaseValue(1.0);
        assertTrue(run("cmd Alex wolfnames refresh").contains("You don't have permission to refresh wolves."));
        assertTrue(run("op Alex", "cmd Alex wolfnames refresh").contains("Successfully refreshed 1 wolves"));
        // Refresh puts the Pup attack of 4.00 back after it was set to 1.0.
        assertTrue(run("show w1").contains("attack=4.00"));
    }

    @Test
    void unknownSubcommandOrWolfIsReported() {
        assertTrue(run("cmd Alex wolfnames fly").contains("[Alex] Invalid command. Use /wolfnames for help."));
        assertTrue(run("cmd Alex wolfnames info Nobody").contains("[Alex] No wolf with that name was found."));
    }

    @Test
    void tabCompletesEachArgument() {
        wolf("Alex", "w1", "Rex");
        // The trailing space gives an empty last argument, since the server splits with limit -1,
        // so completion is for the first argument.
        assertTrue(run("tab Alex wolfnames ").contains("summon, name, info, upgrade"));
        // assertEquals pins the whole output: Rex is the only name offered.
        assertEquals("Rex\n", run("tab Alex wolfnames info "));
        assertEquals("create, disband, info\n", run("tab Alex wolfnames pack "));
        assertEquals("kills, damage, level\n", run("tab Alex wolfnames top "));
        assertTrue(run("tab Alex wolfnames upgrade Rex ").startsWith("speed_boost, strength_boost"));
        assertTrue(run("tab Alex wolfnames trait Rex ").startsWith("aggressive, protective"));
        assertTrue(run("tab Alex wolfnames name Rex Max ").startsWith("white, orange"));
    }

    // ================== Rules ==================

    @Test
    void xpDependsOnTheVictimAndOverflowsIntoLevels() {
        wolf("Alex", "w1", "Rex");
        run("join Bob", "spawn monster z1", "spawn animal a1", "spawn wither b1", "spawn ender_dragon b2",
                "spawn elder_guardian b3");
        // z1 gives 10, a1 2 and Bob 50; the three bosses then give 500 each: 62 + 500 = 562 passes
        // 100 and 200, leaving 262 of 300 at level 3.
        String[][] steps = {{"z1", "Level: 1 (10.0/100"}, {"a1", "Level: 1 (12.0/100"}, {"Bob", "Level: 1 (62.0/100"},
                {"b1", "Level: 3 (262.0/300"}, {"b2", "Level: 5 (62.0/500"}, {"b3", "Level: 6 (62.0/600"}};
        for (String[] step : steps) {
            String log = run("hit w1 " + step[0] + " 0", "cmd Alex wolfnames info Rex");
            assertTrue(log.contains(step[1]), step[1] + " in " + log);
        }
    }

    @Test
    void theTenthLevelRaisesTheTierOnce() {
        wolf("Alex", "w1", "Rex");
        // Level 10 needs 100 + 200 + … + 900 = 4500 XP, so the expected 50.0/1000 means this
        // single hit yielded 4550 XP and crossed nine levels at once.
        String log = run("spawn monster z1", "hit w1 z1 9080");
        assertTrue(log.contains("leveled up to Level 10!") && log.contains("has evolved to Wolf tier!"), log);
        assertTrue(run("cmd Alex wolfnames info Rex").contains("Level: 10 (50.0/1000 XP)"));
        // Reaching level 10 evolves the wolf exactly once, to the same Wolf stats the forced
        // evolution gives.
        assertTrue(run("show w1").contains("name=[Wolf] Rex health=8.0/20.0 attack=5.20"));
    }
}
