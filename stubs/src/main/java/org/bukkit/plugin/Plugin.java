/* Stand-in for the Bukkit server API, not the real one: a plugin loaded by the server. */
package org.bukkit.plugin;

public interface Plugin {

    /** The name that the plugin's plugin.yml gives. */
    String getName();
}
