// Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml, run by its plugin.
package org.bukkit.command;

public class PluginCommand extends Command {
    private final String usage;
    /**
     * Fixed at construction; Bukkit's PluginCommand lets setExecutor change it.
     */
    private final CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage, CommandExecutor executor) {
        super(name);
        this.usage = usage;
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public String getUsage() {
        return usage;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
