/*
 * On enable, registers one KillListener, given this plugin, so the server hands its events to that
 * listener.
 */
package de.torvodex.main;

import de.torvodex.listener.KillListener;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin {
    
    public static final String PLUGIN_CODER = "Torvodex";
    
    @Override
    public void onEnable() {
        Bukkit.getPluginManager().registerEvents(new KillListener(this), this);
    }
}
