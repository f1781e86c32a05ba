/*
 * Drives BuildActivity through whole build runs against the local server and game files that a
 * fresh Stage sets up before each test. Each test clicks buttons by their shown text and waits,
 * with the main looper pumped, until the run ends. It then checks the state shared through
 * BuildRun.INSTANCE (running, step and the log lines) and the files each step leaves behind. Later
 * checks rest on the files and markers that earlier runs left, so the order of builds within a
 * test matters.
 */
package dev.valledex.build;

import static dev.valledex.build.Stage.build;
import static dev.valledex.build.Stage.button;
import static dev.valledex.build.Stage.shown;
import static dev.valledex.build.Stage.log;
import static dev.valledex.build.Stage.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import dev.valledex.launcher.LauncherActivity;
import dev.valledex.shell.GameCode;
import dev.valledex.shell.MouseActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BuildRunTest {

    /**
     * A new Stage is made before each test and closed after it, so every test gets its own server
     * and its own request records.
     */
    private Stage stage;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
    }

    @After
    public void tearDown() {
        stage.close();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are shown;
     * Stage.shown only finds views for which isShown() is true.
     */
    private BuildActivity open() {
        return Robolectric.buildActivity(BuildActivity.class).setup().get();
    }

    /** Every step against the stand-ins, Play starts the game, a second Start skips every step, then Free up space. */
    @Test
    public void startBuildsEveryStepThenSkipsThemAndFreesSpace() throws Exception {
        BuildActivity a = open();
        build(a);
        // GameCode.missing returns null once nothing is missing; the assertion message carries the
        // whole log, so a failure shows which step went wrong.
        assertNull(log(), GameCode.missing(stage.app));
        assertNotNull(shown(a, "Built"));
        String first = log();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The log is kept before idling and then compared with the card, so the "Game files:" card
        // must show exactly the run's log text.
        assertEquals(first, shown(a, "Game files:").getText().toString());
        for (String s : new String[] {"Toolchain: fetched", "Unity's files: " + Stage.VERSION + " fetched",
                "Game code: built and installed", "Unity's engine: installed", "Unity's Java classes: prepared",
                "bundles converted", "data.apk made", "Sound banks: 1 files copied", "Done"})
            assertTrue(s + " in " + first, first.contains(s));
        // Only what later steps read is kept of Unity's archives; the archives themselves go.
        File unity = new File(BuildRun.INSTANCE.root(stage.app), "unity");
        assertFalse(new File(unity, "Editor").exists());
        assertFalse(new File(unity, "downloads/Unity-" + Stage.VERSION + ".tar.xz").exists());
        assertTrue(new File(UnityFetcher.INSTANCE.monoDir(unity), "lib/mono/4.5/mscorlib.dll").isFile());
        // Stage's dx script writes its input file as classes.dex, and the served classes.jar holds
        // the text "classes". That is why the dex entry must read "classes".
        try (ZipFile dex = new ZipFile(GameCode.unityDex(stage.app));
             ZipFile apk = new ZipFile(new File(stage.app.getExternalFilesDir(null), "data.apk"))) {
            assertEquals("classes", new String(dex.getInputStream(dex.getEntry("classes.dex")).readAllBytes()));
            assertEquals(32, apk.getInputStream(apk.getEntry("assets/bin/Data/unity_app_guid")).readAllBytes().length);
        }
        // The code's metadata is il2cpp's, installed with the library the compiler made.
        assertEquals("Assembly-CSharp.dll\nUnityEngine.dll\n", new String(java.nio.file.Files.readAllBytes(new File(
                GameCode.phoneBuild(stage.app), "il2cpp/Metadata/global-metadata.dat").toPath()), StandardCharsets.UTF_8));

        // Play then starts the game.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        button(launcher, "Play").performClick();
        // Robolectric records the intent that Play started; its component must name MouseActivity.
        assertEquals(MouseActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // The finished run offers the space back; kept for now, then a second Start fetches nothing.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button keeps the files. Resetting the shadow makes the next wait see only a
        // new dialog, and clearing the server's request record lets the second run be judged on
        // its own.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();
        stage.server.asked.clear();
        build(a);
        // An empty record means the second run made no request at all.
        assertTrue(stage.server.asked.toString(), stage.server.asked.isEmpty());
        String second = log();
        for (String s : new String[] {"Toolchain: already fetched", "Unity's files: " + Stage.VERSION + " already fetched",
                "Game code: already built", "Unity's engine: already installed", "Unity's Java classes: already prepared",
                "Game data: already made"})
            assertTrue(s + " in " + second, second.contains(s));

        // A changed classes.jar remakes only Unity's Java classes.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowAlertDialog.reset();
        File jar = UnityFetcher.INSTANCE.classesJar(unity);
        // The jar's time is moved back 10 seconds, and the next run must treat that as a changed
        // jar while keeping the built game code.
        assertTrue(jar.setLastModified(jar.lastModified() - 10_000));
        build(a);
        assertTrue(log(), log().contains("Unity's Java classes: prepared") && log().contains("Game code: already built"));

        // Free up space: the download and the working copy go, the built game stays playable.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button frees the space; the run reports "Freed" when it is done.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shown(a, "Freed") != null);
        assertFalse(stage.game.exists());
        assertFalse(DataBuild.INSTANCE.image(BuildRun.INSTANCE.root(stage.app)).exists());
        // The download and the data image are gone, but GameCode.missing still reports nothing
        // missing.
        assertNull(GameCode.missing(stage.app));
    }

    /** Stop in the middle of Unity's download, then Start carries on from where it stopped. */
    @Test
    public void stopInTheMiddleThenStartCarriesOn() {
        BuildActivity a = open();
        // The editor archive is held back until release(), so Stop can land while its .part file
        // is still growing.
        stage.server.hold(Stage.EDITOR);
        button(a, "Start").performClick();
        File part = new File(BuildRun.INSTANCE.root(stage.app), "unity/downloads/Unity-" + Stage.VERSION + ".tar.xz.part");
        waitUntil(() -> part.length() > 0);
        button(a, "Stop").performClick();
        waitUntil(() -> !BuildRun.INSTANCE.getRunning());
        assertEquals("Stopped", BuildRun.INSTANCE.getStep());
        assertNotNull(shown(a, "Start"));
        assertNotEquals(null, GameCode.missing(stage.app));
        // For example, if 4096 bytes had arrived before Stop, the next run must send exactly one
        // request, for "bytes=4096-" on the editor archive.
        long have = part.length();
        stage.server.release();
        build(a);
        assertEquals(Set.of(Stage.EDITOR + " bytes=" + have + "-"), stage.server.ranges);
        // The toolchain had finished before Stop, so only Unity's download carries on.
        assertTrue(log(), log().contains("Toolchain: already fetched"));
        assertTrue(log(), log().contains("Unity's files: " + Stage.VERSION + " fetched"));
        assertNull(GameCode.missing(stage.app));
    }

    /** A Stop after a download ended (or before its rename) leaves it whole: Start does not fetch it again. */
    @Test
    public void startTakesWholeDownloadsAsTheyAre() throws Exception {
        File unity = new File(BuildRun.INSTANCE.root(stage.app), "unity");
        // With the version marker written, the folder counts as this version's, and the files in
        // downloads are taken as they lie.
        Stage.write(new File(unity, ".version"), Stage.VERSION.getBytes());
        String android = "/" + Stage.REVISION + "/LinuxEditorTargetInstaller/UnitySetup-Android-Support-for-Editor-"
                + Stage.VERSION + ".tar.xz";
        // A finished archive under its final name is used as it is, with no request.
        Stage.write(new File(unity, "downloads/Unity-" + Stage.VERSION + ".tar.xz"), served(Stage.EDITOR));
        // The Android archive sits whole under its .part name. The run resumes from its full
        // length, which gives the single range request asserted at the end.
        Stage.write(new File(unity, "downloads/UnitySetup-Android-Support-for-Editor-" + Stage.VERSION + ".tar.xz.part"),
                served(android));
        Stage.write(new File(stage.app.getFilesDir(), "toolchain/downloads/zlib.deb.part"), served("/pool/main/zlib_1.0_aarch64.deb"));
        Stage.write(new File(stage.app.getFilesDir(), "toolchain/downloads/libffi.deb"), served("/pool/main/libffi_1.0_aarch64.deb"));
        build(open());
        assertNull(log(), GameCode.missing(stage.app));
        assertFalse(stage.server.asked.toString(), stage.server.asked.contains(Stage.EDITOR));
        for (String deb : new String[] {"zlib", "libffi"})
            assertFalse(stage.server.asked.toString(), stage.server.asked.contains("/pool/main/" + deb + "_1.0_aarch64.deb"));
        // Neither toolchain package was requested, whether it was saved as .part or under its
        // final name.
        assertEquals(Set.of(android + " bytes=" + served(android).length + "-"), stage.server.ranges);
    }

    /**
     * File(parent, child) joins the leading "/" of a served path onto the served folder.
     */
    private byte[] served(String path) throws Exception {
        return java.nio.file.Files.readAllBytes(new File(stage.served, path).toPath());
    }

    /** A failing step ends the run with its reason in the status and the log; what was done stays done. */
    @Test
    public void aFailingStepEndsTheRunWithItsReason() throws Exception {
        BuildActivity a = open();
        File marker = new File(stage.game, ".download-complete");
        // Without the download-complete marker, the game's files count as absent and the run stops
        // at its first step.
        assertTrue(marker.delete());
        build(a);
        assertTrue(BuildRun.INSTANCE.getStep(), BuildRun.INSTANCE.getStep().startsWith(
                "Build failed: the game's files are not on this phone; get them in the \"Game files\" card"));
        Stage.write(marker, new byte[0]);

        // A download that does not match the index's checksum is refused and not kept.
        File deb = new File(stage.served, "pool/main/zlib_1.0_aarch64.deb");
        byte[] good = java.nio.file.Files.readAllBytes(deb.toPath());
        // The index still holds the original SHA-256, so the changed package fails the checksum
        // check.
        Stage.write(deb, "not the package".getBytes());
        build(a);
        assertTrue(BuildRun.INSTANCE.getStep(), BuildRun.INSTANCE.getStep().startsWith("Build failed: zlib: the download's checksum is"));
        File toolchain = new File(stage.app.getFilesDir(), "toolchain");
        // Packages staged before zlib stay staged, while zlib is neither staged nor left in
        // downloads.
        assertTrue(ToolchainFetcher.INSTANCE.staged(toolchain, "libandroid-support"));
        assertFalse(ToolchainFetcher.INSTANCE.staged(toolchain, "zlib"));
        assertFalse(new File(toolchain, "downloads/zlib.deb").exists());
        Stage.write(deb, good);

        // il2cpp (under mono in a builder) fails: its last line is the reason.
        Stage.write(new File(stage.game, "MOUSE_Data/Managed/Broken.dll"), "x".getBytes());
        build(a);
        String why = "il2cpp failed (exit 3): error: Broken.dll is not an assembly";
        assertEquals("Build failed: " + why, BuildRun.INSTANCE.getStep());
        assertTrue(log(), log().endsWith("Failed: " + why));
        assertTrue(log(), log().contains("Toolchain: fetched"));
        // Nothing is installed after a failed conversion, so no phone-built code is found.
        assertNull(GameCode.phoneBuild(stage.app));
    }

    /** The rules the steps rest on: whole UTF-8 characters, and the code's signature. */
    @Test
    public void wholeCharsAndTheSignature() throws Exception {
        // 'a' takes 1 byte, the euro sign 3 and the emoji 4, for 8 bytes in all. A cut at 2 or 3
        // ends inside the euro sign, so only 1 byte is whole; a cut at 4 through 7 gives 4; and 8
        // gives 8.
        byte[] text = "a\u20ac\ud83d\ude00".getBytes(StandardCharsets.UTF_8);
        int[] whole = {0, 1, 1, 1, 4, 4, 4, 4, 8};
        for (int n = 0; n <= 8; n++)
            assertEquals("cut at " + n, whole[n], MonoRuntime.INSTANCE.wholeChars(java.util.Arrays.copyOf(text, n)));

        File managed = new File(stage.game, "MOUSE_Data/Managed");
        File unity = new File(stage.app.getCacheDir(), "unity");
        File toolchain = new File(stage.app.getCacheDir(), "toolchain");
        String sig = Il2cppConverter.INSTANCE.signature(managed, unity, toolchain);
        // The same inputs must give the same signature, while a changed assembly or a changed
        // compiler marker must each give a different one.
        assertEquals(sig, Il2cppConverter.INSTANCE.signature(managed, unity, toolchain));
        Stage.write(new File(managed, "Assembly-CSharp.dll"), "changed game code".getBytes());
        String changed = Il2cppConverter.INSTANCE.signature(managed, unity, toolchain);
        assertNotEquals(sig, changed);
        Stage.write(ToolchainFetcher.INSTANCE.compilerMarker(toolchain), "clang 2".getBytes());
        assertNotEquals(changed, Il2cppConverter.INSTANCE.signature(managed, unity, toolchain));
    }

    /** Going back removes the phone-built code, so Play uses the code in the APK. */
    @Test
    public void goBackToTheCodeInTheApp() throws Exception {
        File work = new File(stage.app.getCacheDir(), "built");
        Stage.write(new File(work, "libil2cpp.so"), "lib".getBytes());
        Stage.write(new File(work, "Data/Metadata/global-metadata.dat"), "meta".getBytes());
        // A library and its metadata are installed under the signature "sig", as if the phone had
        // built them.
        BuildInstallation.INSTANCE.install(BuildInstallation.INSTANCE.pkgDir(stage.app),
                new File(work, "libil2cpp.so"), new File(work, "Data"), "sig");
        // The APK carries the engine, so going back is offered.
        File apkLibs = new File(stage.app.getCacheDir(), "apk-lib");
        Stage.write(new File(apkLibs, "libunity.so"), "engine".getBytes());
        // The app's library folder is pointed at a copy that holds libunity.so, and only then does
        // the activity offer to go back.
        stage.app.getApplicationInfo().nativeLibraryDir = apkLibs.getPath();
        BuildActivity a = open();
        button(a, "Go back to the code in the app").performClick();
        assertNull(GameCode.phoneBuild(stage.app));
        assertNull(BuildInstallation.INSTANCE.installed(BuildInstallation.INSTANCE.pkgDir(stage.app)));
        // After going back, the button is no longer shown.
        assertNull(shown(a, "Go back"));
    }
}
