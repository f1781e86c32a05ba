/*
 * Tests downloads from Steam with app and depot files laid out under the SteamStandIn root. One
 * test stops the game download partway, edits a finished file and resumes, then checks the result.
 * Another fetches Lossless.dll for frame generation, and a third checks that SteamDepot refuses an
 * app the account does not own. open creates alice owning the given app ids, signs her in and
 * builds the launcher, so each test lays out the depot contents before calling it.
 */
package dev.valledex.launcher;

import static dev.valledex.launcher.SteamStandIn.click;
import static dev.valledex.launcher.SteamStandIn.read;
import static dev.valledex.launcher.SteamStandIn.shows;
import static dev.valledex.launcher.SteamStandIn.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dev.valledex.shell.FrameGen;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Game files from Steam (stop and resume), Lossless.dll from Steam, and ownership. */
@RunWith(RobolectricTestRunner.class)
public class SteamDownloadTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private SteamStandIn steam;
    private LauncherActivity launcher;

    @Before
    public void setUp() throws Exception {
        steam = new SteamStandIn(temp.newFolder("steam"));
    }

    private void open(int... owned) throws Exception {
        steam.account("alice", "x", "none", "", owned);
        steam.signIn(org.robolectric.RuntimeEnvironment.getApplication(), "alice");
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    @Test
    public void gameDownloadStopsAndResumesWhereItWas() throws Exception {
        // The app and depot ids come first, then pairs of path and content for the depot's files.
        steam.app(GameFiles.APP, GameFiles.DEPOT, "MOUSE.exe", "exe", "UnityPlayer.dll", "player",
                "MOUSE_Data/Managed/Assembly-CSharp.dll", "code", "MOUSE_Data/StreamingAssets/aa/catalog.json", "{}");
        // A complete copy has at least 1 GiB of data.unity3d (sparse here, so it costs no disk).
        try (RandomAccessFile data = new RandomAccessFile(new File(steam.root,
                "depots/" + GameFiles.DEPOT + "/MOUSE_Data/data.unity3d"), "rw")) {
            // 1 GiB by setLength leaves the file sparse; writing the first bytes after it still
            // keeps the length.
            data.setLength(1L << 30);
            data.write("UnityFS".getBytes());
        }
        // A 20 ms delay on transfers gives Stop time to land before the large file finishes.
        steam.write("cdn-delay-ms", "20"); // a slow link, so there is time to stop
        open(GameFiles.APP);
        File out = GameFiles.downloadDir(launcher);

        click(launcher, "Download from Steam");
        // Waiting for a small file first means Stop arrives while data.unity3d is still in
        // transfer.
        waitFor(() -> new File(out, "MOUSE.exe").isFile());
        click(launcher, "Stop");
        waitFor(() -> shows(launcher, "The download is not finished"));
        // The unfinished file stays under a .part name, and the copy does not count as downloaded.
        assertTrue(new File(out, "MOUSE_Data/data.unity3d.part").isFile());
        assertFalse(GameFiles.downloaded(launcher));

        // A finished file is not fetched again: this stand-in edit of the same size survives the resume.
        Files.write(new File(out, "MOUSE.exe").toPath(), "EXE".getBytes());
        // Without the delay file, the resume runs at full speed.
        new File(steam.root, "cdn-delay-ms").delete();
        click(launcher, "Resume download");
        waitFor(() -> GameFiles.downloaded(launcher));
        assertEquals("EXE", read(new File(out, "MOUSE.exe")));
        assertEquals("player", read(new File(out, "UnityPlayer.dll")));
        // The finished file has its full length and its .part name is gone.
        assertEquals(1L << 30, new File(out, "MOUSE_Data/data.unity3d").length());
        assertFalse(new File(out, "MOUSE_Data/data.unity3d.part").exists());
    }

    @Test
    public void losslessDllComesFromSteam() throws Exception {
        byte[] dll = SteamStandIn.peFile();
        // The Lossless app's depot id is its app id plus one; Lossless.dll is written straight
        // into that depot folder.
        steam.app(SteamStandIn.LOSSLESS, SteamStandIn.LOSSLESS + 1, "LosslessScaling.exe", "app");
        Files.write(new File(steam.root, "depots/" + (SteamStandIn.LOSSLESS + 1) + "/Lossless.dll").toPath(), dll);
        open(SteamStandIn.LOSSLESS);

        click(launcher, "Get from Steam");
        waitFor(() -> FrameGen.dll(launcher).isFile());
        assertArrayEquals(dll, Files.readAllBytes(FrameGen.dll(launcher).toPath()));
    }

    @Test
    public void appNotOwnedGivesNotOwnedException() throws Exception {
        steam.app(SteamStandIn.LOSSLESS, SteamStandIn.LOSSLESS + 1, "Lossless.dll", "dll");
        // Alice owns only the game, so the Lossless app is not hers.
        open(GameFiles.APP);
        SteamSession session = new SteamSession();
        try {
            session.logOn(new TokenStore(launcher).read());
            // The listener ignores all reports and never cancels, so the only way out is the
            // NotOwnedException the test expects.
            assertThrows(SteamDepot.NotOwnedException.class, () -> SteamDepot.download(session,
                    SteamStandIn.LOSSLESS, 0, name -> true, temp.newFolder("out"), new SteamDepot.Listener() {
                        @Override public void status(String message) {}
                        @Override public void progress(long done, long total) {}
                        @Override public boolean cancelled() { return false; }
                    }));
        } finally {
            session.close();
        }
    }
}
