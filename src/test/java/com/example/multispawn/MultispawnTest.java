/*
 * Drives the Multispawn plug-in end to end through the stub server. Each test starts a fresh
 * server over a temporary folder, loads the plug-in whose plugin.yml the test class path holds,
 * feeds it console lines, and compares what the server printed. Before every test, start joins
 * Alex, makes him operator and has him set the spawn Nord, so each test begins with one spawn and
 * one operator online. run empties the shared output buffer before its lines, so its result holds
 * only their output. Restart tests call start again on the same folder, so only what the plug-in
 * saved to its config carries over.
 */
package com.example.multispawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultispawnTest {

    /**
     * How the stub prints Nord's location: x 10.7 as given, y 65.0 from Alex's 64 plus ~1, and z
     * -2.5 from 0 plus ~-2.5.
     */
    private static final String NORD = "world 10.7 65.0 -2.5\n";

    @TempDir
    Path folder;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Each new Server makes itself the one server behind the static Bukkit calls, so a second
        // start replaces the first.
        server = new Server(folder, new PrintStream(out, true));
        server.load(getClass().getClassLoader());
        run("join Alex", "op Alex", "chat Alex /multispawn set 10.7 ~1 ~-2.5 Nord");
    }

    private String run(String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString();
    }

    @Test
    void setWithAbsoluteAndRelativeCoordinatesThenList() throws Exception {
        assertEquals("[Alex] Multispawn 'Sued' wurde gesetzt.\n", run("chat Alex /multispawn set ~ ~ ~ Sued"));
        // The list shows whole blocks, rounded down: Nord's 10.7 and -2.5 become 10 and -3. Sued,
        // set with ~ ~ ~ at Alex's stub spawn, is 0 64 0.
        assertEquals("Multispawns:\n- Nord [world 10 65 -3]\n- Sued [world 0 64 0]\n", run("multispawn list"));
    }

    @Test
    void removeDeletesTheSpawn() throws Exception {
        run("join Steve");
        // The lowercase name still finds 'Nord'.
        assertEquals("Multispawn 'Nord' wurde entfernt.\n", run("multispawn remove nord"));
        assertEquals("Es sind noch keine Multispawns gesetzt.\n", run("multispawn list"));
        // Steve joined while Nord existed; once Nord is gone and Sued is set, his rejoin is
        // expected to name Sued.
        run("chat Alex /multispawn set 0 0 0 Sued", "quit Steve");
        assertTrue(run("join Steve").contains("'Sued'"));
    }

    @Test
    void tpTeleportsThePlayer() throws Exception {
        assertEquals("Alex teleported to " + NORD + "[Alex] Du wurdest zu 'Nord' teleportiert.\n", run("chat Alex /multispawn tp Nord"));
    }

    @Test
    void playerSetAndGet() throws Exception {
        run("chat Alex /multispawn set 0 0 0 Sued");
        assertEquals("Multispawn von Alex wurde auf 'Sued' gesetzt.\n[Alex] Dir wurde der Multispawn 'Sued' zugewiesen.\n",
                run("multispawn player set Alex sued"));
        assertEquals("Alex ist dem Multispawn 'Sued' zugewiesen.\n", run("multispawn player get Alex"));
    }

    @Test
    void playerClearRemovesTheAssignment() throws Exception {
        run("multispawn player set Alex Nord");
        assertTrue(run("multispawn player clear Alex").startsWith("Die Multispawn-Zuweisung von Alex wurde entfernt.\n[Alex] Deine"));
        assertEquals("Alex hat aktuell keinen zugewiesenen Multispawn.\n", run("multispawn player get Alex"));
    }

    @Test
    void helpForNoOrAnUnknownSubcommand() throws Exception {
        String help = run("multispawn");
        // Help has eight lines; the next two asserts reuse this text, so "help" and an unknown
        // subcommand print the same list.
        assertEquals(8, help.lines().count());
        assertEquals(help, run("multispawn help"));
        assertEquals("Unbekannter Unterbefehl.\n" + help, run("multispawn fly"));
    }

    @Test
    void firstJoinAssignsASpawnThatLastsARestart() throws Exception {
        assertEquals("Steve joined the game\n[Steve] Du wurdest dem Multispawn 'Nord' zugewiesen.\nSteve teleported to " + NORD,
                run("join Steve"));
        // Restarts over the same folder with a new server and plug-in instance, so Steve's
        // assignment can only come from the saved config, and no assignment message appears this
        // time.
        start();
        assertEquals("Steve joined the game\nSteve ist dem Multispawn 'Nord' zugewiesen.\n", run("join Steve", "multispawn player get Steve"));
    }

    @Test
    void respawnAtTheAssignedSpawnUnlessBedOrAnchor() throws Exception {
        run("multispawn player set Alex Nord");
        assertEquals("Alex respawned at " + NORD, run("respawn Alex"));
        // Bed and anchor respawns keep the stub's world spawn, which prints with doubles as 0.0
        // 64.0 0.0.
        String worldSpawn = "Alex respawned at world 0.0 64.0 0.0\n";
        assertEquals(worldSpawn + worldSpawn, run("respawn Alex bed", "respawn Alex anchor"));
    }

    @Test
    void tabCompletesSubcommandsSpawnsAndPlayers() throws Exception {
        // Each tab line prints its completion list. An empty last word offers every match, and "n"
        // matches Nord regardless of case. Only Alex has joined, so he is the one player offered.
        assertEquals("[player]\n[clear]\n[Alex]\n[Nord]\n[Nord]\n", run("tab console multispawn p", "tab Alex multispawn player c",
                "tab console multispawn player get ", "tab console multispawn player set Alex n",
                "tab console multispawn tp "));
    }

    @Test
    void errorsAreAnswered() throws Exception {
        run("join Steve");
        String[][] cases = {
            {"chat Steve /multispawn set 1 2 3 X", "chat Steve /multispawn remove X", "chat Steve /multispawn tp X",
                "chat Steve /multispawn player get Alex", "Dafuer hast du keine Rechte."},
            {"multispawn set 1 2 3 X", "multispawn tp X", "Dieser Befehl kann nur von einem Spieler genutzt werden."},
            {"chat Alex /multispawn set 1 2 3", "chat Alex /multispawn tp", "multispawn remove", "multispawn player get",
                "multispawn player set Alex", "multispawn player add Alex", "Verwendung: /multispawn "},
            {"chat Alex /multispawn set x 2 3 X", "chat Alex /multispawn set 1 ~y 3 X", "Die Koordinaten sind ungueltig."},
            {"multispawn remove X", "chat Alex /multispawn tp X", "multispawn player set Alex X", "Dieser Multispawn existiert nicht."},
            {"multispawn player get Nobody", "Spieler nicht gefunden."}};
        // The last entry of each row is the expected text, and every earlier entry is a command
        // that must print it. The command doubles as the failure message.
        for (String[] lines : cases) {
            for (int i = 0; i < lines.length - 1; i++) {
                assertTrue(run(lines[i]).contains(lines[lines.length - 1]), lines[i]);
            }
        }
    }

    @Test
    void spawnInAWorldThatIsNotLoaded() throws Exception {
        // Overwrites the saved config with a single spawn Mond in world mond, which the stub
        // server lacks; start then sets Nord again, so both are listed.
        Files.writeString(folder.resolve("plugins/Multispawn/config.yml"), "spawns:\n  mond: {name: Mond, world: mond}\n");
        start();
        assertEquals("Multispawns:\n- Mond (Welt nicht geladen)\n- Nord [world 10 65 -3]\n[Alex] Die Welt dieses Multispawns ist nicht geladen.\n",
                run("multispawn list", "chat Alex /multispawn tp Mond"));
    }
}
