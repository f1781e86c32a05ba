/*
 * Tests the Steam Cloud save sync end to end through LauncherActivity, with SteamStandIn holding
 * alice's cloud files and the phone's saves in CloudSync.saveDir. setUp signs alice in before the
 * launcher is built. Most tests then seed files on one or both sides and trigger a sync from the
 * screen: Sync now, the More… menu, Play, or a launcher recreated after the game. They then check
 * contents, timestamps and backups on each side. The last test skips the screen and calls
 * CloudSync.plan with a hand-written Manifest, matching ten phone, cloud and last-synced
 * combinations to the Action each gets.
 */
package dev.valledex.launcher;

import static dev.valledex.launcher.SteamStandIn.click;
import static dev.valledex.launcher.SteamStandIn.dialog;
import static dev.valledex.launcher.SteamStandIn.press;
import static dev.valledex.launcher.SteamStandIn.read;
import static dev.valledex.launcher.SteamStandIn.shows;
import static dev.valledex.launcher.SteamStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sync now, the More… replacements, Play's sync first, and CloudSync's decisions. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private SteamStandIn steam;
    private LauncherActivity launcher;
    private File saves;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own steam folder under the temporary rule, so cloud files and tokens
        // from one test never reach the next.
        steam = new SteamStandIn(temp.newFolder("steam"));
        steam.account("alice", "x", "none", "", SteamStandIn.GAME);
        // Signing in before the activity is built means the launcher starts already signed in as
        // alice.
        steam.signIn(org.robolectric.RuntimeEnvironment.getApplication(), "alice");
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The save folder is created here so that phone() can write into it before any sync has
        // run.
        saves = CloudSync.saveDir(launcher);
        saves.mkdirs();
    }

    /**
     * The writing overload stores the content as UTF-8 bytes; the reading overload below returns
     * the file through read.
     */
    private void phone(String name, String content) throws Exception {
        Files.write(new File(saves, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String phone(String name) throws Exception {
        return read(new File(saves, name));
    }

    private String cloud(String name) throws Exception {
        return read(steam.cloud("alice", name));
    }

    /**
     * Blocks until the launcher shows the given status text, so each caller names the text that
     * sync's outcome should produce.
     */
    private void syncNow(String done) throws Exception {
        click(launcher, "Sync now");
        waitFor(() -> shows(launcher, done));
    }

    @Test
    public void syncNowDownloadsUploadsDeletesAndAsksOnConflict() throws Exception {
        // A name with capitals is one save on both sides.
        for (String name : new String[]{"Keep.rsf", "gone.rsf", "both.rsf"}) {
            // Identical content on both sides with the cloud copy stamped at 1_700_000_000
            // seconds, so the first sync has nothing to move.
            phone(name, name + "1");
            steam.cloudFile("alice", name, name + "1", 1_700_000_000L);
        }
        // Nothing to do, but this sync records what both sides agree on.
        syncNow("Saves are in sync with Steam Cloud.");

        // After the agreed state, one change per case: down.rsf only in the cloud, up.rsf only on
        // the phone, gone.rsf deleted on the phone, and both.rsf changed on both sides.
        steam.cloudFile("alice", "down.rsf", "from the PC", 1_700_000_100L);
        phone("up.rsf", "from the phone");
        new File(saves, "gone.rsf").delete();
        phone("both.rsf", "phone side");
        steam.cloudFile("alice", "both.rsf", "cloud side", 1_700_000_200L);

        click(launcher, "Sync now");
        // Only both.rsf differs from the record on both sides, so the sync stops at the conflict
        // dialog until it is answered.
        waitFor(() -> dialog("Save conflict") != null);
        assertTrue(shows(dialog("Save conflict").getWindow().getDecorView(), "both.rsf"));
        press("Save conflict", DialogInterface.BUTTON_POSITIVE); // Use Steam Cloud
        waitFor(() -> shows(launcher, "Synced: "));

        assertEquals("from the PC", phone("down.rsf"));
        // The cloud time is in seconds and lastModified in milliseconds: 1_700_000_100 × 1000 =
        // 1_700_000_100_000, so the download carries the cloud file's time over.
        assertEquals(1_700_000_100_000L, new File(saves, "down.rsf").lastModified());
        assertEquals("from the phone", cloud("up.rsf"));
        // A save deleted on the phone since the last sync is deleted from the cloud, not
        // downloaded again.
        assertFalse(steam.cloud("alice", "gone.rsf").exists());
        assertEquals("cloud side", phone("both.rsf"));
        // The phone's side of the conflict was backed up before it was replaced.
        File[] backups = CloudSync.backupRoot(launcher).listFiles();
        assertEquals(1, backups.length);
        assertEquals("phone side", read(new File(backups[0], "both.rsf")));
        // A second sync finds nothing to do: the record holds what both sides agreed on.
        syncNow("Saves are in sync with Steam Cloud.");
    }

    /**
     * Opens More…, picks the list item at that index, and idles the main looper so the
     * confirmation dialog exists before it is confirmed. Item 0 replaces the phone's saves and
     * item 1 the cloud's.
     */
    private void more(int item, String confirmTitle) {
        click(launcher, "More…");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        press(confirmTitle, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void moreReplacesThePhoneWithTheCloudAndTheCloudWithThePhone() throws Exception {
        phone("a.rsf", "phone a");
        phone("phoneonly.rsf", "p");
        steam.cloudFile("alice", "a.rsf", "cloud a", 1_700_000_000L);
        steam.cloudFile("alice", "cloudonly.rsf", "c", 1_700_000_000L);

        // Replacing the phone copies every cloud save down and removes the save that exists only
        // on the phone.
        more(0, "Replace the phone's saves?");
        waitFor(() -> shows(launcher, "Synced: "));
        assertEquals("cloud a", phone("a.rsf"));
        assertEquals("c", phone("cloudonly.rsf"));
        assertFalse(new File(saves, "phoneonly.rsf").exists());

        phone("a.rsf", "phone a again");
        new File(saves, "cloudonly.rsf").delete();
        phone("new.rsf", "n");
        more(1, "Replace the Steam Cloud saves?");
        // The upload finishes in the background, so the wait covers both the cloud-only save's
        // removal and the new save's arrival.
        waitFor(() -> !steam.cloud("alice", "cloudonly.rsf").exists() && steam.cloud("alice", "new.rsf").exists());
        assertEquals("phone a again", cloud("a.rsf"));
        assertEquals("n", cloud("new.rsf"));
    }

    @Test
    public void playDownloadsNewerCloudSavesBeforeTheGame() throws Exception {
        // With no phone copy, the cloud save is downloaded before Play goes on; the "not built
        // yet" dialog marks that the sync step is already past.
        steam.cloudFile("alice", "save1.rsf", "played on the PC", 1_700_000_000L);
        click(launcher, "Play");
        waitFor(() -> dialog("The game is not built yet") != null);
        assertEquals("played on the PC", phone("save1.rsf"));
    }

    @Test
    public void uploadsAfterPlaying() throws Exception {
        phone("save2.rsf", "played on the phone");
        // A launcher recreated while the game ran still knows it left for the game.
        android.os.Bundle saved = new android.os.Bundle();
        // A true "returning" in the saved state makes the recreated launcher act as if the game
        // just ended and upload the phone's saves.
        saved.putBoolean("returning", true);
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup(saved).get();
        // Advancing the main looper two seconds runs whatever the new launcher posted within that
        // time; the upload itself is then awaited on the cloud side.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        waitFor(() -> steam.cloud("alice", "save2.rsf").isFile());
        assertEquals("played on the phone", cloud("save2.rsf"));
    }

    @Test
    public void planDecidesEachFileFromTheLastSync() throws Exception {
        // The record holds each save's SHA-1 hex as of the last sync; plan compares both sides
        // against it.
        CloudSync.Manifest record = CloudSync.Manifest.load(launcher, "alice");
        // Traced cases: down.rsf's phone "d" matches the record "d" while the cloud "d2" does not,
        // so DOWNLOAD. both.rsf differs on both sides, so CONFLICT. nobase.rsf has no record and
        // two different copies, which is also CONFLICT. A change on one side against a deletion on
        // the other is CONFLICT too.
        String[][] files = { // name, phone, cloud, last synced (null = none)
                {"same.rsf", "s", "s", "old"},
                {"down.rsf", "d", "d2", "d"},
                {"up.rsf", "u2", "u", "u"},
                {"both.rsf", "b2", "b3", "b"},
                {"nobase.rsf", "n1", "n2", null},
                {"deletedincloud.rsf", "x", null, "x"},
                {"deletedonphone.rsf", null, "y", "y"},
                {"newonphone.rsf", "p", null, null},
                {"newincloud.rsf", null, "c", null},
                {"changedanddeleted.rsf", "z2", null, "z"},
        };
        for (String[] f : files) {
            if (f[1] != null) phone(f[0], f[1]);
            if (f[2] != null) steam.cloudFile("alice", f[0], f[2], 1_700_000_000L);
            // The record gets the hex SHA-1 of the last-synced string, so a side counts as
            // unchanged only when its bytes hash to the same value.
            if (f[3] != null) record.put(f[0], SteamCloud.hex(SteamCloud.sha1(f[3].getBytes(StandardCharsets.UTF_8))), 1);
        }
        record.save();
        // Outside the save folder or not a save: not part of the plan.
        steam.cloudFile("alice", "old/x.rsf", "o", 1_700_000_000L);
        steam.cloudFile("alice", "notes.txt", "t", 1_700_000_000L);

        // plan needs a session logged on with the stored token; the finally block closes it even
        // when logOn or plan throws.
        SteamSession session = new SteamSession();
        Map<String, CloudSync.Action> actions = new TreeMap<>();
        try {
            session.logOn(new TokenStore(launcher).read());
            for (CloudSync.Item item : CloudSync.plan(launcher, new SteamCloud(session), "alice",
                    CloudSync.Mode.SYNC).items)
                actions.put(item.name, item.action);
        } finally {
            session.close();
        }
        Map<String, CloudSync.Action> expected = new TreeMap<>();
        // want runs in the same order as files and is paired with it by index below.
        CloudSync.Action[] want = {CloudSync.Action.NONE, CloudSync.Action.DOWNLOAD, CloudSync.Action.UPLOAD,
                CloudSync.Action.CONFLICT, CloudSync.Action.CONFLICT, CloudSync.Action.DELETE_LOCAL,
                CloudSync.Action.DELETE_CLOUD, CloudSync.Action.UPLOAD, CloudSync.Action.DOWNLOAD,
                CloudSync.Action.CONFLICT};
        for (int i = 0; i < files.length; i++) expected.put(files[i][0], want[i]);
        assertEquals(expected, actions);
    }
}
