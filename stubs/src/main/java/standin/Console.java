// Stand-in for the game: a console that starts the stand-in server in the current folder, loads
// the plugins in plugins/, and plays the game's part line by line. Players are shown what they
// are told as "[name] ...", and world effects print one line each.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ElderGuardian;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.entity.Wolf;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

public class Console {
    private final PrintStream out;
    private final Server server;
    private final World world;
    private final Map<String, Entity> labels = new HashMap<>();
    private final CommandSender consoleSender = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every permission is granted here, whereas the game's console is refused permissions
            // whose default is false.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public Console(File folder, PrintStream out) throws Exception {
        this.out = out;
        server = new Server(new File(folder, "plugins"), out);
        world = server.getWorlds().get(0);
        Bukkit.setServer(server);
        server.loadPlugins();
    }

    public Server getServer() {
        return server;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Console console = new Console(new File("."), out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!console.run(line)) {
                return;
            }
        }
        console.run("stop");
    }

    /** Runs one console line; false once the server has stopped. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    // Each player joins at 0, 64, 0 rather than where the game would place them.
                    Player player = new Player(words[1], new Location(world, 0, 64, 0), out);
                    server.addPlayer(player);
                    labels.put(words[1], player);
                    out.println(words[1] + " joined");
                }
                case "op" -> player(words[1]).setOp(true);
                case "xp" -> player(words[1]).setLevel(Integer.parseInt(words[2]));
                case "hold" -> player(words[1]).getInventory().setItemInMainHand(
                        new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])));
                case "spawn" -> spawn(words);
                case "tame" -> {
                    Player player = player(words[1]);
                    Wolf wolf = (Wolf) entity(words[2]);
                    EntityTameEvent event = new EntityTameEvent(wolf, player);
                    server.getPluginManager().callEvent(event);
                    if (event.isCancelled()) {
                        out.println(words[2] + " was not tamed");
                    } else {
                        wolf.setOwner(player);
                        out.println(words[2] + " tamed by " + words[1]);
                    }
                }
                case "click" -> {
                    Player player = player(words[1]);
                    player.setSneaking(words.length > 3 && words[3].equals("sneak"));
                    server.getPluginManager().callEvent(new PlayerInteractEntityEvent(player, entity(words[2])));
                }
                case "hit" -> server.damage(entity(words[1]), (LivingEntity) entity(words[2]), Double.parseDouble(words[3]));
                case "move" -> {
                    Player player = player(words[1]);
                    server.getPluginManager().callEvent(new PlayerMoveEvent(player));
                    player.teleport(location(words, 2));
                }
                case "tp" -> entity(words[1]).teleport(location(words, 2));
                // One light level covers the whole world here, whereas in the game light differs
                // from block to block.
                case "light" -> world.setLightLevel(Integer.parseInt(words[1]));
                // Game time moves only when this verb is given, one tick by default, unlike a real
                // server, which runs about twenty ticks a second on its own.
                case "tick" -> server.getScheduler().tick(words.length > 1 ? Long.parseLong(words[1]) : 1);
                case "show" -> show(words[1]);
                case "cmd" -> server.dispatch(words[1].equals("console") ? consoleSender : player(words[1]), commandLine(line));
                case "tab" -> out.println(String.join(", ", server.tabComplete(player(words[1]), commandLine(line))));
                case "reload" -> {
                    server.disablePlugins();
                    server.loadPlugins();
                }
                case "stop" -> {
                    server.disablePlugins();
                    return false;
                }
                default -> out.println("Unknown verb " + words[0] + ". Verbs: join op xp hold spawn tame click hit"
                        + " move tp light tick show cmd tab reload stop");
            }
        } catch (Exception e) {
            out.println("Error: " + e);
        }
        return true;
    }

    /** The command line after the verb and the sender, as typed (trailing spaces kept). */
    private String commandLine(String line) {
        String rest = line.stripLeading().split(" ", 3)[2];
        return rest.startsWith("/") ? rest.substring(1) : rest;
    }

    private Entity entity(String label) {
        Entity entity = labels.get(label);
        if (entity == null || !world.getEntities().contains(entity)) {
            throw new IllegalArgumentException("no entity " + label + " in the world");
        }
        return entity;
    }

    private Player player(String label) {
        return (Player) entity(label);
    }

    private Location location(String[] words, int from) {
        return new Location(world, Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]),
                Double.parseDouble(words[from + 2]));
    }

    private void spawn(String[] words) {
        Location at = words.length > 5 ? location(words, 3) : new Location(world, 0, 64, 0);
        LivingEntity entity = switch (words[1]) {
            case "wolf" -> new Wolf(words[2], at);
            case "monster" -> new Monster(words[2], at, 20);
            case "animal" -> new Animals(words[2], at, 10);
            case "wither" -> new Wither(words[2], at);
            case "elder_guardian" -> new ElderGuardian(words[2], at);
            case "ender_dragon" -> new EnderDragon(words[2], at);
            default -> throw new IllegalArgumentException("no kind " + words[1]);
        };
        world.addEntity(entity);
        labels.put(words[2], entity);
        out.println("spawned " + words[1] + " " + words[2] + " at " + at);
    }

    private void show(String label) {
        LivingEntity entity = (LivingEntity) entity(label);
        String name = entity.getCustomName() != null ? ChatColor.stripColor(entity.getCustomName()) : label;
        String state = String.format("%s: name=%s health=%.1f/%.1f attack=%.2f speed=%.3f effects=%s at %s", label, name,
                entity.getHealth(), entity.getMaxHealth(), entity.getAttribute(Attribute.GENERIC_ATTACK_DAMAGE).getBaseValue(),
                entity.getAttribute(Attribute.GENERIC_MOVEMENT_SPEED).getBaseValue(), entity.getActivePotionEffects(),
                entity.getLocation());
        if (entity instanceof Wolf wolf) {
            state += " collar=" + wolf.getCollarColor() + " owner=" + (wolf.isTamed() ? wolf.getOwner().getName() : "none");
        } else if (entity instanceof Player player) {
            ItemStack held = player.getInventory().getItemInMainHand();
            state += " level=" + player.getLevel() + " hand=" + held.getType() + " x" + held.getAmount();
        }
        out.println(state);
    }
}
