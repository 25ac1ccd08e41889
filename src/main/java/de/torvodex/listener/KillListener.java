/*
 * Tracks kill streaks on a Bukkit server and announces each step through configurable chat
 * broadcasts and titles. Five maps hold the tiers. A player is a key in at most one of them,
 * because each promotion removes the key from one map before adding it to the next. On every death
 * the victim's streak is cleared. If there is a killer, the killer enters the first tier or moves
 * up one tier, stopping at the fifth. Config keys, placeholders and the join message come from a
 * static string table that the class initializer fills before any handler can run.
 */
package de.torvodex.listener;

import de.torvodex.main.main;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Bukkit listener that keeps streak state for its own instance, so the plugin must register a
 * single instance for the tiers to add up across deaths.
 */
public class KillListener implements Listener{
    
    /**
     * Plugin instance, used to reload and read the config and to read PLUGIN_CODER.
     */
    private main main;
    
    /**
     * Tier maps, from first to fifth, each keyed by the killer and holding the victim of the kill
     * that put the killer in that tier.
     */
    HashMap<Player,Player> firstStreak = new HashMap<Player,Player>();
    HashMap<Player,Player> secondStreak = new HashMap<Player,Player>();
    HashMap<Player,Player> thirdStreak = new HashMap<Player,Player>();
    HashMap<Player,Player> fourthStreak = new HashMap<Player,Player>();
    HashMap<Player,Player> fifthStreak = new HashMap<Player,Player>();
    
    /**
     * Takes the plugin instance so the handlers can reach its config.
     */
    public KillListener(main main) {
        this.main = main;
    }
    
    /**
     * On join, compares the player's display name with main.PLUGIN_CODER ignoring case; only on a
     * match is that player sent table entry 60, and nobody else sees anything.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();
        if (e.getPlayer().getDisplayName().equalsIgnoreCase(main.PLUGIN_CODER)) {
            player.sendMessage(decodedStrings[60]);
        }
    }

    /**
     * Handles every player death: clears the death message, wipes the victim's streak, then
     * promotes the killer one tier and sends that tier's messages.
     */
    @EventHandler
    public void onKill(PlayerDeathEvent e) {
        
        // Rereads the config on each death, so edits to toggles or templates take effect on the
        // next kill without a restart.
        main.reloadConfig();
        
        Player victim = e.getEntity();
        Player killer = e.getEntity().getKiller();

        // A null death message hides the server's default death line, leaving the streak
        // broadcasts as the only chat output for the kill.
        e.setDeathMessage(null);

        if (e.getEntity() == null) {
            e.setDeathMessage(null);
        }

        // wenn sich der Killer selbst umgebracht hat
        if (e.getEntity() == killer) {
            e.setDeathMessage(null);
        }
        
        if (e.getEntity() == victim) {
            e.setDeathMessage(null);
        }

        // Streak des Opfers zurücksetzen
        if (fifthStreak.containsKey(victim)) {
            // Dying ends the victim's streak: whichever tier map holds the victim loses that key,
            // so the victim's next kill starts again at the first tier.
            for (Player Players : Bukkit.getOnlinePlayers()) {
                this.fifthStreak.remove(victim);
            }
        }

        if (fourthStreak.containsKey(victim)) {
            for (Player Players : Bukkit.getOnlinePlayers()) {
                this.fourthStreak.remove(victim);
            }
        }

        if (thirdStreak.containsKey(victim)) {
            for (Player Players : Bukkit.getOnlinePlayers()) {
                this.thirdStreak.remove(victim);
            }
        }

        if (secondStreak.containsKey(victim)) {
            for (Player Players : Bukkit.getOnlinePlayers()) {
                this.secondStreak.remove(victim);
            }
        }

        if (firstStreak.containsKey(victim)) {
            for (Player Players : Bukkit.getOnlinePlayers()) {
                this.firstStreak.remove(victim);
            }
        }

        e.setDeathMessage(null);

        // getKiller returns null when no player caused the death, for example falls or mobs; those
        // deaths only reset the victim and advance no one.
        if (e.getEntity() instanceof Player == true && killer != null) {

            // Check ob der Killer noch keinen aktiven Streak hat
            if (firstStreak.containsKey(killer) == false && secondStreak.containsKey(killer) == false && thirdStreak.containsKey(killer) == false && fourthStreak.containsKey(killer) == false && fifthStreak.containsKey(killer) == false) {
                
                for (Player players : Bukkit.getOnlinePlayers()) {
                    firstStreak.remove(victim);
                    secondStreak.remove(victim);
                    thirdStreak.remove(victim);
                    fourthStreak.remove(victim);
                    fifthStreak.remove(victim);
                }
                
                // A killer with no tier starts at the first one; the next kill, if the killer
                // survives until then, takes the branch below and moves to the second tier.
                this.firstStreak.put(killer, victim);
                
                // Each tier reads ten consecutive table entries starting at tier index times ten:
                // a broadcast toggle, the broadcast template, its victim and killer placeholders,
                // a title toggle, the title template, its two placeholders, the subtitle template
                // and its victim placeholder. The first tier uses entries 0 to 9 and the fourth
                // uses 30 to 39.
                if (main.getConfig().getBoolean(decodedStrings[0])) {
                    // translateAlternateColorCodes turns '&' codes in the template into Minecraft
                    // colour codes after the placeholders are replaced by display names. The
                    // config must hold a string under each template key, because replace is called
                    // directly on the result of getString.
                    Bukkit.broadcastMessage((ChatColor.translateAlternateColorCodes('&',
                            main.getConfig().getString(decodedStrings[1])
                                    .replace(decodedStrings[2], victim.getDisplayName())
                                    .replace(decodedStrings[3], killer.getDisplayName()))));
                }
                
                if (main.getConfig().getBoolean(decodedStrings[4])) {
                    // The title goes only to the killer. Its top line can name both players, while
                    // the subtitle takes only the victim's name.
                    killer.sendTitle(ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[5])
                                            .replace(decodedStrings[6], victim.getDisplayName())
                                            .replace(decodedStrings[7], killer.getDisplayName())),
                            ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[8])
                                            .replace(decodedStrings[9], victim.getDisplayName())));
                }
            }

            // Killer im first tier --> second tier
            else if (firstStreak.containsKey(killer)) {
                
                // Removing the key before adding it to the next tier keeps the killer in exactly
                // one map, which the else-if chain relies on to pick one branch per kill.
                firstStreak.remove(killer);
                // The stored victim is replaced by the one from this kill.
                secondStreak.put(killer, victim);
                
                if (main.getConfig().getBoolean(decodedStrings[10])) {
                    Bukkit.broadcastMessage((ChatColor.translateAlternateColorCodes('&',
                            main.getConfig().getString(decodedStrings[11])
                                    .replace(decodedStrings[12], victim.getDisplayName())
                                    .replace(decodedStrings[13], killer.getDisplayName()))));
                }
                
                if (main.getConfig().getBoolean(decodedStrings[14])) {
                    killer.sendTitle(ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[15])
                                            .replace(decodedStrings[16], victim.getDisplayName())
                                            .replace(decodedStrings[17], killer.getDisplayName())),
                            ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[18])
                                            .replace(decodedStrings[19], victim.getDisplayName())));
                }
            }
            
            // Killer im second tier --> third tier
            else if (secondStreak.containsKey(killer)) {
                
                secondStreak.remove(killer);
                thirdStreak.put(killer, victim);
                
                if (main.getConfig().getBoolean(decodedStrings[20])) {
                    Bukkit.broadcastMessage((ChatColor.translateAlternateColorCodes('&',
                            main.getConfig().getString(decodedStrings[21])
                                    .replace(decodedStrings[22], victim.getDisplayName())
                                    .replace(decodedStrings[23], killer.getDisplayName()))));
                }
                
                if (main.getConfig().getBoolean(decodedStrings[24])) {
                    killer.sendTitle(ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[25])
                                            .replace(decodedStrings[26], victim.getDisplayName())
                                            .replace(decodedStrings[27], killer.getDisplayName())),
                            ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[28])
                                            .replace(decodedStrings[29], victim.getDisplayName())));
                }
            }
            
            // Killer im third tier --> fourth tier
            else if (thirdStreak.containsKey(killer)) {
                
                thirdStreak.remove(killer);
                fourthStreak.put(killer, victim);
                
                if (main.getConfig().getBoolean(decodedStrings[30])) {
                    Bukkit.broadcastMessage((ChatColor.translateAlternateColorCodes('&',
                            main.getConfig().getString(decodedStrings[31])
                                    .replace(decodedStrings[32], victim.getDisplayName())
                                    .replace(decodedStrings[33], killer.getDisplayName()))));
                }
                
                if (main.getConfig().getBoolean(decodedStrings[34])) {
                    killer.sendTitle(ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[35])
                                            .replace(decodedStrings[36], victim.getDisplayName())
                                            .replace(decodedStrings[37], killer.getDisplayName())),
                            ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[38])
                                            .replace(decodedStrings[39], victim.getDisplayName())));
                }
            } 
            
            // Killer im fourth tier --> fifth tier
            else if (fourthStreak.containsKey(killer)) {
                
                // The fourth tier promotes into the fifth, the last tier. A killer who is already
                // there stays in fifthStreak and only gets messages on later kills.
                fourthStreak.remove(killer);
                fifthStreak.put(killer, victim);
                
                if (main.getConfig().getBoolean(decodedStrings[40])) {
                    Bukkit.broadcastMessage((ChatColor.translateAlternateColorCodes('&',
                            main.getConfig().getString(decodedStrings[41])
                                    .replace(decodedStrings[42], victim.getDisplayName())
                                    .replace(decodedStrings[43], killer.getDisplayName()))));
                }
                
                if (main.getConfig().getBoolean(decodedStrings[44])) {
                    killer.sendTitle(ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[45])
                                            .replace(decodedStrings[46], victim.getDisplayName())
                                            .replace(decodedStrings[47], killer.getDisplayName())),
                            ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[48])
                                            .replace(decodedStrings[49], victim.getDisplayName())));
                }

            } 
            
            // Killer bereits im fifth tier - nur Nachrichten
            else if (fifthStreak.containsKey(killer)) {

                // Uses entries 50 to 59. Because the map is not changed, each further kill in the
                // fifth tier repeats the same announcement until the killer dies.
                if (main.getConfig().getBoolean(decodedStrings[50])) {
                    Bukkit.broadcastMessage((ChatColor.translateAlternateColorCodes('&',
                            main.getConfig().getString(decodedStrings[51])
                                    .replace(decodedStrings[52], victim.getDisplayName())
                                    .replace(decodedStrings[53], killer.getDisplayName())))); // Bukkit Nachricht schicken
                }

                if (main.getConfig().getBoolean(decodedStrings[54])) {
                    killer.sendTitle(ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[55])
                                            .replace(decodedStrings[56], victim.getDisplayName())
                                            .replace(decodedStrings[57], killer.getDisplayName())),
                            ChatColor.translateAlternateColorCodes('&',
                                    main.getConfig().getString(decodedStrings[58])
                                            .replace(decodedStrings[59], victim.getDisplayName()))); // Nachricht an den Killer schicken
                }
            }
        }
    }
    // Indizes der String-Tabelle, Farbcode-Zeichen, DES-Schlüssellänge und Cipher-Modus
    private static int[] intConstants;
    /**
     * Table of config keys, placeholders and messages, indexed 0 to 60 by the event handlers and
     * filled once in the static initializer.
     */
    private static String[] decodedStrings;
    /**
     * Fills the 62-entry index table that the string initializer and the helper methods read.
     */
    private static void initIntConstants() {
        intConstants = new int[62];
        intConstants[0] = 0;
        // Entry 1 holds 38 and entries 2 to 38 hold their own index minus one. Through this table,
        // slot 1 sends its result to string slot 38 and slots 2 to 38 send theirs to string slots
        // 1 to 37. Entries 39 to 61 are the identity.
        intConstants[1] = 38;
        intConstants[2] = 1;
        intConstants[3] = 2;
        intConstants[4] = 3;
        intConstants[5] = 4;
        intConstants[6] = 5;
        intConstants[7] = 6;
        intConstants[8] = 7;
        intConstants[9] = 8;
        intConstants[10] = 9;
        intConstants[11] = 10;
        intConstants[12] = 11;
        intConstants[13] = 12;
        intConstants[14] = 13;
        intConstants[15] = 14;
        intConstants[16] = 15;
        intConstants[17] = 16;
        intConstants[18] = 17;
        intConstants[19] = 18;
        intConstants[20] = 19;
        intConstants[21] = 20;
        intConstants[22] = 21;
        intConstants[23] = 22;
        intConstants[24] = 23;
        intConstants[25] = 24;
        intConstants[26] = 25;
        intConstants[27] = 26;
        intConstants[28] = 27;
        intConstants[29] = 28;
        intConstants[30] = 29;
        intConstants[31] = 30;
        intConstants[32] = 31;
        intConstants[33] = 32;
        intConstants[34] = 33;
        intConstants[35] = 34;
        intConstants[36] = 35;
        intConstants[37] = 36;
        intConstants[38] = 37;
        // The identity mapping resumes here; entry 61 sets the string table length.
        intConstants[39] = 39;
        intConstants[40] = 40;
        intConstants[41] = 41;
        intConstants[42] = 42;
        intConstants[43] = 43;
        intConstants[44] = 44;
        intConstants[45] = 45;
        intConstants[46] = 46;
        intConstants[47] = 47;
        intConstants[48] = 48;
        intConstants[49] = 49;
        intConstants[50] = 50;
        intConstants[51] = 51;
        intConstants[52] = 52;
        intConstants[53] = 53;
        intConstants[54] = 54;
        intConstants[55] = 55;
        intConstants[56] = 56;
        intConstants[57] = 57;
        intConstants[58] = 58;
        intConstants[59] = 59;
        intConstants[60] = 60;
        intConstants[61] = 61;
    }
    /**
     * Fills every string slot once by calling one of the three decoders. A decoder that fails
     * returns null or leaves its input undecoded, so a bad entry only shows up later when a
     * handler uses it.
     */
    private static void initDecodedStrings() {
        // The length comes from intConstants[61], which is 61, giving slots 0 to 60; entry 60 is
        // the join message.
        decodedStrings = new String[intConstants[61]];
        decodedStrings[intConstants[0]] = xorDecode("", "");
        decodedStrings[intConstants[2]] = xorDecode("", "");
        decodedStrings[intConstants[3]] = decryptString("", "");
        decodedStrings[intConstants[4]] = decryptWithDes("", "");
        decodedStrings[intConstants[5]] = xorDecode("", "");
        decodedStrings[intConstants[6]] = decryptString("", "");
        decodedStrings[intConstants[7]] = decryptWithDes("", "");
        decodedStrings[intConstants[8]] = decryptWithDes("", "");
        decodedStrings[intConstants[9]] = xorDecode("", "");
        decodedStrings[intConstants[10]] = decryptString("", "");
        decodedStrings[intConstants[11]] = decryptString("", "");
        decodedStrings[intConstants[12]] = decryptString("", "");
        decodedStrings[intConstants[13]] = xorDecode("", "");
        decodedStrings[intConstants[14]] = decryptWithDes("", "");
        decodedStrings[intConstants[15]] = xorDecode("", "");
        decodedStrings[intConstants[16]] = decryptWithDes("", "");
        decodedStrings[intConstants[17]] = xorDecode("", "");
        decodedStrings[intConstants[18]] = decryptString("", "");
        decodedStrings[intConstants[19]] = decryptString("", "");
        decodedStrings[intConstants[20]] = decryptString("", "");
        decodedStrings[intConstants[21]] = decryptWithDes("", "");
        decodedStrings[intConstants[22]] = decryptWithDes("", "");
        decodedStrings[intConstants[23]] = xorDecode("", "");
        decodedStrings[intConstants[24]] = xorDecode("", "");
        decodedStrings[intConstants[25]] = decryptWithDes("", "");
        decodedStrings[intConstants[26]] = decryptString("", "");
        decodedStrings[intConstants[27]] = decryptString("", "");
        decodedStrings[intConstants[28]] = xorDecode("", "");
        decodedStrings[intConstants[29]] = xorDecode("", "");
        decodedStrings[intConstants[30]] = xorDecode("", "");
        decodedStrings[intConstants[31]] = decryptString("", "");
        decodedStrings[intConstants[32]] = decryptWithDes("", "");
        decodedStrings[intConstants[33]] = decryptWithDes("", "");
        decodedStrings[intConstants[34]] = decryptString("", "");
        decodedStrings[intConstants[35]] = xorDecode("", "");
        decodedStrings[intConstants[36]] = xorDecode("", "");
        decodedStrings[intConstants[37]] = decryptString("", "");
        decodedStrings[intConstants[38]] = decryptWithDes("", "");
        // intConstants[1] is 38, so this call fills string slot 38. Together with the shifted
        // slots above, each index from 0 to 60 is written exactly once.
        decodedStrings[intConstants[1]] = decryptString("", "");
        decodedStrings[intConstants[39]] = xorDecode("", "");
        decodedStrings[intConstants[40]] = xorDecode("", "");
        decodedStrings[intConstants[41]] = xorDecode("", "");
        decodedStrings[intConstants[42]] = decryptString("", "");
        decodedStrings[intConstants[43]] = decryptString("", "");
        decodedStrings[intConstants[44]] = xorDecode("", "");
        decodedStrings[intConstants[45]] = xorDecode("", "");
        decodedStrings[intConstants[46]] = decryptString("", "");
        decodedStrings[intConstants[47]] = xorDecode("", "");
        decodedStrings[intConstants[48]] = xorDecode("", "");
        decodedStrings[intConstants[49]] = decryptString("", "");
        decodedStrings[intConstants[50]] = decryptString("", "");
        decodedStrings[intConstants[51]] = decryptWithDes("", "");
        decodedStrings[intConstants[52]] = decryptString("", "");
        decodedStrings[intConstants[53]] = xorDecode("", "");
        decodedStrings[intConstants[54]] = decryptString("", "");
        decodedStrings[intConstants[55]] = decryptString("", "");
        decodedStrings[intConstants[56]] = xorDecode("", "");
        decodedStrings[intConstants[57]] = xorDecode("", "");
        decodedStrings[intConstants[58]] = decryptString("", "");
        decodedStrings[intConstants[59]] = decryptString("", "");
        decodedStrings[intConstants[60]] = decryptString("", "");
    }
    static {
        // The order is required: initDecodedStrings sizes and indexes its array through
        // intConstants, and xorDecode reads intConstants[0]. Both steps finish during class
        // initialization, before any listener instance exists.
        initIntConstants();
        initDecodedStrings();
    }
    /**
     * Decodes Base64 to text, then XORs each character with the key character at the same
     * position, wrapping around the key. With a three-character key, the fifth character (position
     * 4) uses key character 4 % 3 = 1.
     */
    private static String xorDecode(String input, String key) {
        try {
            // If the charset is rejected, the stack trace is printed and the raw input is XORed
            // instead of the decoded text.
            input = new String(Base64.getDecoder().decode(input.getBytes("")), "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder outputString = new StringBuilder();
        // Starts from intConstants[0], which is 0, so the first input character pairs with the
        // first key character.
        int keyPosition = intConstants[0];
        char[] keyCharArray = key.toCharArray();
        for (char c : input.toCharArray()) {
            // XOR is applied one char at a time, so the output has the same length as the decoded
            // input.
            outputString.append((char)(c ^ keyCharArray[keyPosition % keyCharArray.length]));
            keyPosition++;
        }
        return String.valueOf(outputString);
    }
    /**
     * Hashes the key, keeps the first intConstants[9] (8) bytes as a DES key, decrypts the
     * Base64-decoded message and returns it as text, or null after printing the stack trace if any
     * step throws.
     */
    private static String decryptWithDes(String encryptedMessage, String key) {
        try {
            // Arrays.copyOf truncates the digest to the 8 bytes DES needs, or pads it with zeros
            // if the digest is shorter.
            SecretKeySpec secretKey = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes("")), intConstants[9]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            // intConstants[3] is 2, the value of Cipher.DECRYPT_MODE, so the cipher decrypts.
            cipher.init(intConstants[3], secretKey);
            byte[] encryptedByteArray = Base64.getDecoder().decode(encryptedMessage.getBytes(""));
            byte[] secretMessage = cipher.doFinal(encryptedByteArray);
            // Bytes are turned back into text with the named charset; a wrong charset throws and
            // ends in the null return below.
            return new String(secretMessage, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only through the catch block. A null stored in the table would fail later in a
        // replace or sendMessage call that uses that entry.
        return null;
    }
    /**
     * Works like decryptWithDes, but the whole digest is used as the key and the algorithm names
     * come from the string arguments, so the key length must suit that algorithm.
     */
    private static String decryptString(String encryptedMessage, String key) {
        try {
            // The digest is not truncated here, so its length sets the key size.
            SecretKeySpec secretKey = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes("")), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[3], secretKey);
            byte[] encryptedByteArray = Base64.getDecoder().decode(encryptedMessage.getBytes(""));
            byte[] secretMessage = cipher.doFinal(encryptedByteArray);
            return new String(secretMessage, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // As in decryptWithDes, every failure, from hashing through doFinal, ends here with a
        // printed stack trace.
        return null;
    }
}
