/* Stand-in for the Bukkit server API, not the real one: registers listeners and calls events. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers each of the listener's @EventHandler methods for the plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs each registered handler whose parameter takes the event. */
    void callEvent(Object event);
}
