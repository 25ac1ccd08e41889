/* Stand-in for the Bukkit server API, not the real one: a player on the server. */
package org.bukkit.entity;

public interface Player {

    String getDisplayName();

    void sendMessage(String message);

    void sendTitle(String title, String subtitle);

    /** The player who killed this one in its last death, or null. */
    Player getKiller();
}
