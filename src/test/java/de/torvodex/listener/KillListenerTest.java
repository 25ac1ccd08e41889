/*
 * Checks KillListener's streak tiers and messages by loading the built plugin into one
 * ConsoleServer and feeding it the console's join, kill and die lines. Tiers are read straight
 * from the listener's five streak maps, and messages from captured standard output. The server is
 * static and shared by all tests, so each test uses its own player names.
 */
package de.torvodex.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.ConsoleServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.torvodex.main.main;

class KillListenerTest {

    static ConsoleServer server = new ConsoleServer();
    static KillListener listener;

    @BeforeAll
    static void load() throws Exception {
        // The compiled classes and plugin.yml must already be in target/classes, so the build has
        // to run before these tests.
        server.load(Paths.get("target/classes"));
        // Every handler from main's single registerEvents call holds the same listener, so index 0
        // gives it whatever order getMethods returns.
        listener = (KillListener) server.handlers.get(0).listener();
    }

    /** The tier (1 to 5) that holds the player's streak, 0 for none; fails if several do. */
    int tier(String name) {
        List<Map<Player, Player>> tiers = List.of(listener.firstStreak, listener.secondStreak,
                listener.thirdStreak, listener.fourthStreak, listener.fifthStreak);
        int tier = 0;
        for (int i = 0; i < tiers.size(); i++) {
            if (tiers.get(i).containsKey(server.player(name))) {
                assertEquals(0, tier, name + " stands in two tiers");
                // Map index 0 to 4 becomes tier 1 to 5.
                tier = i + 1;
            }
        }
        return tier;
    }

    @Test
    void loadedPluginClearsDeathMessages() {
        PlayerDeathEvent event = new PlayerDeathEvent(server.player("Steve"), "Steve died");
        Bukkit.getPluginManager().callEvent(event);
        assertNull(event.getDeathMessage());
    }

    @Test
    void killStartsStreakAndDeathEndsIt() {
        server.command("join Alex");
        server.command("join Bob");
        server.command("kill Alex Bob");
        assertEquals(1, tier("Alex"));
        assertEquals(0, tier("Bob"));
        server.command("kill Bob Alex");
        assertEquals(0, tier("Alex"));
        assertEquals(1, tier("Bob"));
        // A death with no killer still ends Bob's streak.
        server.command("die Bob");
        assertEquals(0, tier("Bob"));
        assertEquals(0, tier("Alex"));
    }

    @Test
    void deathEndsOnlyTheVictimsStreak() {
        server.command("join Carl");
        server.command("join Dora");
        server.command("join Emil");
        server.command("kill Carl Emil");
        server.command("kill Dora Emil");
        assertEquals(1, tier("Carl"));
        assertEquals(1, tier("Dora"));
        // Whatever tier this kill gives Emil, Carl's next kill of Emil must clear it.
        server.command("kill Emil Ghost"); // Ghost is not online
        server.command("kill Carl Emil");
        assertEquals(0, tier("Emil"));
    }

    @Test
    void killerRisesOneTierEachKillUpToTheFifth() {
        server.command("join Killer");
        for (int kill = 1; kill <= 6; kill++) {
            server.command("join Victim" + kill);
            server.command("kill Killer Victim" + kill);
            // Kills 1 to 5 give tiers 1 to 5, and the sixth kill leaves Killer at 5.
            assertEquals(Math.min(kill, 5), tier("Killer"));
        }
    }

    @Test
    void coderIsGreetedOnJoinInAnyCase() {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            // The lowercase name checks that the coder is matched without regard to case.
            server.command("join " + main.PLUGIN_CODER.toLowerCase());
            server.command("join Guest");
        } finally {
            System.setOut(out);
        }
        String printed = seen.toString();
        // First and last index agree only if "[to " occurs at most once. With the next check, the
        // two joins print exactly one player message, and titles, printed as "[title to ", are not
        // counted.
        assertEquals(printed.indexOf("[to "), printed.lastIndexOf("[to "), printed);
        assertTrue(printed.contains("[to " + main.PLUGIN_CODER.toLowerCase() + "]"), printed);
        assertFalse(printed.contains("[to Guest]"), printed);
    }
}
