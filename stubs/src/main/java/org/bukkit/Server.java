// Stand-in for Bukkit's Server: a plain server with one world, its players, the plugins loaded
// from the jars in plugins/, their commands, events and scheduled tasks, and how a hit lands.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import standin.PluginClassLoader;
import standin.Scheduler;

public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final World world;
    private final List<Player> players = new ArrayList<>();
    private final PluginManager pluginManager;
    private final Scheduler scheduler = new Scheduler();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        world = new World(out);
        pluginManager = new PluginManager(out);
    }

    public PrintStream getOutput() {
        return out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Lists only the one world made in the constructor, unlike Bukkit, which returns every loaded
     * world.
     */
    public List<World> getWorlds() {
        return List.of(world);
    }

    /**
     * Hands out the live player list, unlike Bukkit, whose online-player collection cannot be
     * modified.
     */
    public Collection<? extends Player> getOnlinePlayers() {
        return players;
    }

    public void addPlayer(Player player) {
        players.add(player);
        world.addEntity(player);
    }

    /**
     * Looks only through the one world's entities, unlike Bukkit, which searches every loaded
     * world.
     */
    public Entity getEntity(UUID id) {
        for (Entity entity : world.getEntities()) {
            if (entity.getUniqueId().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Fixed at false, unlike Bukkit, where it follows the server's online-mode setting.
     */
    public boolean getOnlineMode() {
        return false;
    }

    /**
     * A fixed text, unlike Bukkit, which reports the running server's version.
     */
    public String getVersion() {
        return "stand-in";
    }

    public String getName() {
        return "StandIn";
    }

    /**
     * Matches the lowercased name only, unlike Bukkit, which also finds a command by its aliases.
     */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Loads every jar in plugins/ by its plugin.yml, registers its commands and enables it. */
    public void loadPlugins() throws Exception {
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            PluginClassLoader loader = new PluginClassLoader(jar, getClass().getClassLoader());
            PluginDescriptionFile description;
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                description = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(pluginsFolder, description.getName()), loader);
            description.getCommands().forEach((name, properties) ->
                    commands.put(name.toLowerCase(), new PluginCommand(name, (String) properties.get("usage"), plugin)));
            plugins.add(plugin);
            try {
                plugin.setEnabled(true);
            } catch (Throwable e) {
                out.println("Error occurred while enabling " + description.getName() + ": " + e);
                e.printStackTrace(out);
                disable(plugin);
            }
        }
    }

    /** Disables every plugin: each saves in onDisable, and loses its handlers, tasks and commands. */
    public void disablePlugins() {
        for (JavaPlugin plugin : new ArrayList<>(plugins)) {
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable e) {
            out.println("Error occurred while disabling " + plugin.getDescription().getName() + ": " + e);
        }
        pluginManager.unregisterAll(plugin);
        scheduler.cancelTasks(plugin);
        commands.values().removeIf(command -> command.getExecutor() == plugin);
        plugins.remove(plugin);
    }

    /** Runs a command line (without the slash); a false result shows the command's usage. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))
                && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** What the command's tab completer offers; null from it offers the online players' names. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        List<String> offered = completer == null ? null
                : completer.onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (offered == null) {
            offered = new ArrayList<>();
            for (Player player : players) {
                offered.add(player.getName());
            }
        }
        return offered;
    }

    /**
     * A hit: the damage event goes to the listeners; unless cancelled, the final damage is taken
     * from health and becomes the last damage cause, and at 0 health the victim dies and is removed.
     */
    public void damage(Entity damager, LivingEntity victim, double amount) {
        EntityDamageEvent event = damager == null ? new EntityDamageEvent(victim, amount)
                : new EntityDamageByEntityEvent(damager, victim, amount);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            out.println(victim.getName() + " took no damage");
            return;
        }
        victim.setHealth(Math.max(0, victim.getHealth() - event.getFinalDamage()));
        victim.setLastDamageCause(event);
        if (victim.getHealth() > 0) {
            out.println(String.format("%s took %.1f damage, health %.1f/%.1f", victim.getName(),
                    event.getFinalDamage(), victim.getHealth(), victim.getMaxHealth()));
        } else {
            pluginManager.callEvent(new EntityDeathEvent(victim));
            victim.remove();
            out.println(victim.getName() + " died");
        }
    }
}
