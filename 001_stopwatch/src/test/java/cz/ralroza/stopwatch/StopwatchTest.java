package cz.ralroza.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.confuser.barapi.BarAPI;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plug-in on the stand-in server, loaded from its plugin.yml, through typed console lines.
 */
public class StopwatchTest {

    /**
     * Tick lines are expected as §9 followed by this prefix, so they start with §9 twice; other
     * replies start with the prefix alone.
     */
    private static final String PREFIX = "§9[Stopwatch] ";
    /**
     * Matched character for character, so the ´ in don´t must stay exactly as written.
     */
    private static final String DENIED = "§c" + PREFIX + "You don´t have permissions.";

    /**
     * JUnit gives each test a new folder and deletes it afterwards; it holds the plugins folder,
     * the listing and the download.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Logger.getLogger returns the one shared logger for a name, so the handler added in setUp
     * must be removed in tearDown or handlers pile up across tests.
     */
    private final Logger log = Logger.getLogger("Stopwatch");
    /**
     * A copy-on-write list, because records can be published from an update-check thread while the
     * test reads the list.
     */
    private final List<String> logged = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // formatMessage fills in {0}-style parameters, so entries hold only the message text,
            // for example Downloading followed by the file name, with no level or time.
            logged.add(new SimpleFormatter().formatMessage(record));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private Server server;
    /**
     * Held as MainActivity so tests can read and set its fields time, stop, player and message.
     */
    private MainActivity plugin;

    @Before
    public void setUp() throws IOException {
        // Update is static, so a value left by an earlier test would carry over;
        // updateCheckerFalseSkipsTheCheck asserts it stays false.
        MainActivity.Update = false;
        // The stub's list is static and grows across tests, and quitAndKickTakeTheBarOff compares
        // the whole list.
        BarAPI.removed.clear();
        log.addHandler(handler);
        // The newest entry is v0.3, the version helpAndInfo expects, so a check finds no update
        // unless a test writes its own listing first.
        listing("Stopwatch Timer v0.2", "Stopwatch Timer v0.3");
    }

    @After
    public void tearDown() throws InterruptedException {
        // So that this test's update check logs nothing into the next test.
        awaitUpdateCheck();
        log.removeHandler(handler);
        // plugin is still null when a test failed before start finished.
        if (plugin != null) {
            plugin.time.cancel();
        }
    }

    /**
     * Writes a file list, oldest first, and points the update check at it.
     */
    private void listing(String... names) throws IOException {
        // Every entry downloads this same local file, so the update test can check for the text
        // new build.
        File download = new File(folder.getRoot(), "download.jar");
        Files.write(download.toPath(), "new build".getBytes(StandardCharsets.UTF_8));
        StringBuilder json = new StringBuilder("[");
        for (String name : names) {
            // The comma goes before every entry but the first, since the builder holds only [
            // (length 1) before the first. For example, listing("A", "B") gives
            // [{"name":"A","downloadUrl":"file:…"},{"name":"B",…}]. Names are inserted unescaped,
            // so they must not contain quotes or backslashes.
            json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(name)
                    .append("\",\"downloadUrl\":\"").append(download.toURI()).append("\"}");
        }
        File file = new File(folder.getRoot(), "listing.json");
        Files.write(file.toPath(), json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        // Updater appends ?projectIds=<id> to this URI; the tests rely on the file still opening
        // with that query added.
        System.setProperty("stopwatch.update-url", file.toURI().toString());
    }

    private File dataFile(String name) {
        // dataFile("") is the plugins folder itself, which start hands to the Server.
        return new File(folder.getRoot(), "plugins/" + name);
    }

    private void start() throws Exception {
        server = new Server(dataFile(""));
        // The plugin.yml and classes must already be compiled into target/classes. Whatever the
        // plug-in does on enable, including the startup update check, begins inside this call.
        plugin = (MainActivity) server.load(new File("target/classes"));
    }

    /**
     * Returns the named player's whole, still growing message list, not just this command's
     * replies, so indexes count from that player's first message. The player must have joined, or
     * getPlayer gives null and this throws.
     */
    private List<String> type(String line) {
        server.dispatch(line);
        return server.getPlayer(line.split(" ")[0]).messages;
    }

    private static void awaitUpdateCheck() throws InterruptedException {
        // Only live threads are listed, so a check that has already finished is simply skipped.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Stopwatch async")) {
                thread.join();
            }
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart (about 5 s), then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String tick(int hours, int minutes, int seconds) {
        // For example, tick(0, 0, 2) gives "§60 h §e0 m §a2 s"; §a is the default seconds-color
        // checked in the first test.
        return "§6" + hours + " h §e" + minutes + " m §a" + seconds + " s";
    }

    @Test
    public void enableWritesDefaultConfigAndStopDisables() throws Exception {
        start();
        assertTrue(logged.contains("Plugin Stopwatch by stopwatchdev is Enable!"));
        // This seconds-color line is the one the reload test edits.
        assertTrue(new String(Files.readAllBytes(dataFile("Stopwatch/config.yml").toPath()), StandardCharsets.UTF_8).contains("seconds-color: §a"));
        server.stop();
        assertTrue(logged.contains("Plugin Stopwatch by stopwatchdev is Disable!"));
    }

    @Test
    public void noOrUnknownArgumentGivesHintAndConsoleIsRefused() throws Exception {
        start();
        server.dispatch("join Alice");
        assertEquals(PREFIX + "§6Type /stopwatch help for help.", type("Alice /stopwatch").get(0));
        // Alice's list already holds the reply to the bare command at index 0, so the reply to lap
        // is at index 1, and it comes without the prefix.
        assertEquals("Type /stopwatch help for help.", type("Alice /stopwatch lap").get(1));
        // The stub's console prints to System.out, so stdout is swapped for a buffer and restored
        // in finally even if dispatch throws.
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        System.setOut(new PrintStream(console, true, "UTF-8"));
        try {
            server.dispatch("/stopwatch start");
        } finally {
            System.setOut(out);
        }
        assertEquals("§cThis command can only be run by a player.", console.toString("UTF-8").trim());
        // The refused console start leaves stop true.
        assertTrue(plugin.stop);
    }

    @Test
    public void startTicksEachSecondInConfigColours() throws Exception {
        start();
        server.dispatch("join Alice");
        server.dispatch("join Bob");
        List<String> messages = type("Alice /stopwatch start");
        assertEquals(PREFIX + "§aStopwatch started", messages.get(0));
        // A command by another player does not take the ticks away from the one who started.
        List<String> bob = type("Bob /stopwatch help");
        await(() -> messages.contains("§9" + PREFIX + tick(0, 0, 2)));
        // The first tick directly follows the started line and reads 1 s.
        assertEquals("§9" + PREFIX + tick(0, 0, 1), messages.get(1));
        // Bob has only his 8 help lines, and none of Alice's ticks.
        assertEquals(8, bob.size());
    }

    @Test
    public void secondStartWhileRunningIsRefused() throws Exception {
        start();
        server.dispatch("join Alice");
        server.dispatch("Alice /stopwatch start");
        List<String> messages = type("Alice /stopwatch start");
        assertTrue(messages.contains(PREFIX + "§8Stopwatch already running!"));
        await(() -> messages.contains("§9" + PREFIX + tick(0, 0, 2)));
        // A single 1 s tick shows the refused second start did not begin another count.
        assertEquals(1, Collections.frequency(messages, "§9" + PREFIX + tick(0, 0, 1)));
    }

    @Test
    public void broadcastGoesToEveryPlayer() throws Exception {
        start();
        server.dispatch("join Alice");
        server.dispatch("join Bob");
        server.dispatch("Alice /stopwatch start broadcast");
        List<String> bob = server.getPlayer("Bob").messages;
        await(() -> bob.contains("§9" + PREFIX + tick(0, 0, 1)));
        server.dispatch("Alice /stopwatch stop");
        for (String name : Arrays.asList("Alice", "Bob")) {
            List<String> messages = server.getPlayer(name).messages;
            assertEquals(PREFIX + "§aStopwatch started", messages.get(0));
            // plugin.message holds the last tick text, so both players end with the same finish
            // time.
            assertEquals(PREFIX + "§aFinish time is " + plugin.message, messages.get(messages.size() - 1));
        }
    }

    @Test
    public void stopGivesFinishTimeAndEndsTicks() throws Exception {
        start();
        server.dispatch("join Alice");
        List<String> messages = type("Alice /stopwatch start");
        await(() -> messages.size() > 1);
        server.dispatch("Alice /stopwatch stop");
        // The stop reply is last, so the line before it is the final tick. For example,
        // "§9§9[Stopwatch] §60 h §e0 m §a1 s" yields the finish line "…Finish time is §60 h §e0 m
        // §a1 s".
        String last = messages.get(messages.size() - 2);
        assertEquals(PREFIX + "§aFinish time is " + last.substring(("§9" + PREFIX).length()), messages.get(messages.size() - 1));
        int count = messages.size();
        // 1.2 s is longer than the 1 s between ticks, so an unchanged count shows the ticks ended.
        Thread.sleep(1200);
        assertEquals(count, messages.size());
        // A start right after a stop runs alone, without the stopped run's ticks.
        server.dispatch("Alice /stopwatch start");
        server.dispatch("Alice /stopwatch stop");
        // from marks where the third run's lines begin; a leftover count from the second run would
        // have added a second 2 s tick.
        int from = messages.size();
        server.dispatch("Alice /stopwatch start");
        await(() -> messages.stream().skip(from).anyMatch(("§9" + PREFIX + tick(0, 0, 3))::equals));
        assertEquals(1, messages.stream().skip(from).filter(("§9" + PREFIX + tick(0, 0, 2))::equals).count());
    }

    @Test
    public void minutesAndHoursRollOver() throws Exception {
        start();
        server.dispatch("join Alice");
        plugin.player = server.getPlayer("Alice");
        plugin.stop = false;
        // Runs one step of MyTask by hand from 59 min 59 s instead of waiting an hour; the result
        // must roll over to 1 h 0 m 0 s.
        MainActivity.MyTask task = plugin.new MyTask();
        task.seconds = 59;
        task.minutes = 59;
        task.run();
        assertEquals(tick(1, 0, 0), plugin.message);
    }

    @Test
    public void helpAndInfo() throws Exception {
        start();
        server.dispatch("join Alice");
        List<String> help = type("Alice /stopwatch help");
        assertEquals(8, help.size());
        assertEquals("§6/stopwatch reload      Reload plugin configuration file.", help.get(5));
        List<String> info = type("Alice /stopwatch info");
        // The 8 help lines sit at 0 to 7 in the same list, so info's lines begin at index 8, and
        // its author and version lines are at 9 and 10.
        assertEquals("§a   Author: stopwatchdev", info.get(9));
        assertEquals("§a   Version 0.3", info.get(10));
    }

    @Test
    public void reloadShowsEditedColourOnNextTicks() throws Exception {
        start();
        // Alice is made operator so reload is not denied, as Bob's update is in the denial test.
        server.dispatch("op Alice");
        server.dispatch("join Alice");
        List<String> messages = type("Alice /stopwatch start");
        File config = dataFile("Stopwatch/config.yml");
        String text = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        Files.write(config.toPath(), text.replace("seconds-color: §a", "seconds-color: §c").getBytes(StandardCharsets.UTF_8));
        type("Alice /stopwatch reload");
        assertTrue(messages.contains(PREFIX + "§eConfig succesfully reloaded!"));
        // Waits for a tick ending in red seconds, showing the running count uses the reloaded
        // colour without a restart.
        await(() -> messages.get(messages.size() - 1).matches(".*§c\\d+ s"));
    }

    @Test
    public void deniedCommandDoesNothingAndLaterPermittedOnesAreNotDenied() throws Exception {
        start();
        server.dispatch("join Bob");
        server.dispatch("join Alice");
        server.dispatch("op Alice");
        // Bob is not an operator, so update gets only the one denial line.
        assertEquals(Collections.singletonList(DENIED), type("Bob /stopwatch update"));
        // Alice is an operator, so her reply list must hold no denial at all.
        assertFalse(type("Alice /stopwatch reload").contains(DENIED));
        // A count of 1 means only the earlier update denial: start itself is not refused for Bob.
        assertEquals(1, Collections.frequency(type("Bob /stopwatch start"), DENIED));
    }

    @Test
    public void quitAndKickTakeTheBarOff() throws Exception {
        start();
        server.dispatch("join Alice");
        server.dispatch("join Bob");
        server.dispatch("kick Alice");
        server.dispatch("quit Bob");
        // Alice appears twice because the stub fires a kick event and then a quit event for her;
        // Bob's quit adds one entry.
        assertEquals(Arrays.asList("Alice", "Alice", "Bob"), BarAPI.removed);
    }

    @Test
    public void startupFindsUpdateAndJoinTellsOfIt() throws Exception {
        // The newest entry is v0.4, while plugin.yml gives 0.3, so the startup check finds an
        // update.
        listing("Stopwatch Timer v0.3", "Stopwatch Timer v0.4");
        start();
        awaitUpdateCheck();
        assertTrue(logged.contains("Here is version Stopwatch Timer v0.4, please update it!"));
        server.dispatch("join Alice");
        // The two update lines come before the join line, which everyone online, Alice included,
        // receives after the join event.
        assertEquals(Arrays.asList("§cA new version of Stopwatch Timer is available: Stopwatch Timer v0.4",
                "§cFor update type: /stopwatch update", "Alice joined the game"), server.getPlayer("Alice").messages);
    }

    @Test
    public void withoutUpdateJoinMessageIsCleared() throws Exception {
        start();
        await(() -> logged.contains("We didn't find an update!"));
        server.dispatch("join Alice");
        // With no update, the join message is emptied, and the stub then sends no join line at
        // all.
        assertEquals(Collections.emptyList(), server.getPlayer("Alice").messages);
    }

    @Test
    public void updateCheckerFalseSkipsTheCheck() throws Exception {
        listing("Stopwatch Timer v0.4");
        Files.createDirectories(dataFile("Stopwatch").toPath());
        // The config is written before start, so enable reads update-checker false and logs
        // nothing beyond the enable line.
        Files.write(dataFile("Stopwatch/config.yml").toPath(), "update-checker: false\n".getBytes(StandardCharsets.UTF_8));
        start();
        awaitUpdateCheck();
        assertFalse(MainActivity.getUpdate());
        assertEquals(Collections.singletonList("Plugin Stopwatch by stopwatchdev is Enable!"), logged);
    }

    @Test
    public void updateCommandDownloadsIntoUpdateFolder() throws Exception {
        start();
        server.dispatch("op Alice");
        server.dispatch("join Alice");
        List<String> messages = type("Alice /stopwatch update");
        // The default listing gives no update. The listing then gains v0.4 and the second command
        // downloads it.
        await(() -> messages.contains(PREFIX + "§cWe didn't find an update!"));
        listing("Stopwatch Timer v0.3", "Stopwatch Timer v0.4");
        server.dispatch("Alice /stopwatch update");
        await(() -> messages.contains(PREFIX + "§aSuccessfully updated Stopwatch Timer to version Stopwatch Timer v0.4 for next restart!"));
        // The copy takes the name of the loaded file, which is classes because load was given
        // target/classes.
        assertEquals("new build", new String(Files.readAllBytes(dataFile("update/classes").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void versionsCompareNumberByNumber() throws Exception {
        start();
        listing("Stopwatch Timer v0.10");
        // 0.10 against 0.3: the first parts are equal, then 10 > 3, so 0.10 counts as newer even
        // though it sorts lower as text.
        assertEquals(Updater.UpdateResult.UPDATE_AVAILABLE, new Updater(plugin, 70033, new File("Stopwatch.jar"), Updater.UpdateType.NO_DOWNLOAD, false).getResult());
        listing("Stopwatch Timer v0.2.9");
        // 0.2.9 against 0.3: 2 < 3 decides at the second part, so the third part is never
        // compared.
        assertEquals(Updater.UpdateResult.NO_UPDATE, new Updater(plugin, 70033, new File("Stopwatch.jar"), Updater.UpdateType.NO_DOWNLOAD, false).getResult());
    }

    @Test
    public void unreadableListingFailsWithoutMessage() throws Exception {
        // This file is never written, so opening it fails with an IOException. announce is false,
        // so no warning is logged, and the startup check adds nothing to the log either.
        System.setProperty("stopwatch.update-url", new File(folder.getRoot(), "missing.json").toURI().toString());
        start();
        assertEquals(Updater.UpdateResult.FAIL, new Updater(plugin, 70033, new File("Stopwatch.jar"), Updater.UpdateType.DEFAULT, false).getResult());
        awaitUpdateCheck();
        assertEquals(Collections.singletonList("Plugin Stopwatch by stopwatchdev is Enable!"), logged);
    }
}
