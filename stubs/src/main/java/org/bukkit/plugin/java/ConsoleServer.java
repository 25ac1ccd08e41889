/*
 * Stand-in for a Bukkit server, not the real one: a console server. It loads each plugin jar named on
 * its command line as a server does, then turns lines of standard input into players joining and
 * dying, and prints what the console and the players see.
 */
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer implements Server, PluginManager {

    public record Handler(Listener listener, Method method, Plugin plugin) {
    }

    public final List<Handler> handlers = new ArrayList<>();
    private final Map<String, ConsolePlayer> players = new HashMap<>();
    private final Set<Player> onlinePlayers = new LinkedHashSet<>();

    public ConsoleServer() {
        // Each new server replaces the one Bukkit hands calls to, whereas the real
        // Bukkit.setServer throws if a server is already set.
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        ConsoleServer server = new ConsoleServer();
        for (String jar : args) {
            server.load(Paths.get(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.command(line);
        }
    }

    /** Reads plugin.yml from the jar (or folder), creates its main class and enables it. */
    public JavaPlugin load(Path jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, getClass().getClassLoader());
        Map<?, ?> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                .getDeclaredConstructor().newInstance();
        plugin.name = (String) description.get("name");
        System.out.println("Enabling " + plugin.getName());
        plugin.onEnable();
        return plugin;
    }

    public void command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words.length == 2 && words[0].equals("join")) {
            Player player = player(words[1]);
            onlinePlayers.add(player);
            callEvent(new PlayerJoinEvent(player));
        } else if (words.length == 3 && words[0].equals("kill")) {
            die(player(words[2]), player(words[1]), words[2] + " was slain by " + words[1]);
        } else if (words.length == 2 && words[0].equals("die")) {
            die(player(words[1]), null, words[1] + " died");
        } else {
            System.out.println("Usage: join NAME | kill KILLER VICTIM | die NAME");
        }
    }

    public Player player(String name) {
        return players.computeIfAbsent(name, ConsolePlayer::new);
    }

    private void die(Player victim, Player killer, String deathMessage) {
        ((ConsolePlayer) victim).killer = killer;
        PlayerDeathEvent event = new PlayerDeathEvent(victim, deathMessage);
        callEvent(event);
        if (event.getDeathMessage() != null) {
            System.out.println(event.getDeathMessage());
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // Returns the live, modifiable set, whereas real Bukkit's getOnlinePlayers gives an
        // unmodifiable view.
        return onlinePlayers;
    }

    @Override
    public int broadcastMessage(String message) {
        System.out.println(message);
        // Sends to every online player, whereas real Bukkit sends only to players holding the
        // bukkit.broadcast.user permission.
        onlinePlayers.forEach(player -> player.sendMessage(message));
        return onlinePlayers.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, and any single parameter type is accepted, whereas real
        // Bukkit also takes the listener's non-public methods and rejects parameters that are not
        // events.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(listener, method, plugin));
            }
        }
    }

    /** A handler's exception is printed with the plugin's and the event's name, and the server goes on. */
    @Override
    public void callEvent(Object event) {
        // Handlers run in registration order with no priorities or cancelling, unlike real Bukkit,
        // which runs them by EventPriority.
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException e) {
                    Throwable error = e.getCause() == null ? e : e.getCause();
                    System.out.println("Error in " + handler.plugin().getName() + " handling "
                            + event.getClass().getSimpleName() + ": " + error);
                    error.printStackTrace();
                }
            }
        }
    }

    private static class ConsolePlayer implements Player {

        private final String name;
        private Player killer;

        ConsolePlayer(String name) {
            this.name = name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }

        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + name + "] " + message);
        }

        @Override
        public void sendTitle(String title, String subtitle) {
            System.out.println("[title to " + name + "] " + title + " / " + subtitle);
        }

        @Override
        public Player getKiller() {
            return killer;
        }
    }
}
