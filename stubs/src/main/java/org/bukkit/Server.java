/* Stand-in for the Bukkit server API, not the real one: the server that Bukkit's calls go to. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    /** Sends the message to the console and every online player; returns how many players got it. */
    int broadcastMessage(String message);

    PluginManager getPluginManager();
}
