/*
 * Tests the launcher's own cards through the real LauncherActivity. Helpers find views by their
 * text, walk from a card's title up to the card and down into its body, and tap the nearest
 * clickable ancestor. Tests also feed permission and activity results by hand the way the system
 * would. After each interaction the test checks the "launcher" SharedPreferences, the files the
 * action should create or remove, and the text the card shows. The cards covered are section
 * folding, a backup from More…, Wwise sound import, choosing and forgetting the game folder,
 * render and frame-generation settings, the foldable switch, the log and the coffee card.
 */
package dev.valledex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dev.valledex.launcher.SteamStandIn.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import dev.valledex.shell.FrameGen;
import dev.valledex.shell.GameCode;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher's own cards, driven through LauncherActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherCardsTest {

    private Context app;
    private SharedPreferences prefs;
    private LauncherActivity activity;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("launcher", Context.MODE_PRIVATE);
        // Sets what Robolectric leaves unlike a phone: the native library folder and the processes.
        new SteamStandIn(new File(app.getCacheDir(), "steam"));
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * Fails with the missing text named rather than with a null pointer further on.
     */
    private TextView view(String text) {
        TextView found = find(activity, text);
        assertNotNull("no view reads " + text, found);
        return found;
    }

    /** The card with that title: the title sits in the header's column, in the card. */
    private ViewGroup card(String title) {
        // This relies on the exact nesting of title, header column, header and card; a change in
        // that depth breaks card, in and body alike.
        return (ViewGroup) view(title).getParent().getParent().getParent();
    }

    private TextView in(String card, String text) {
        TextView found = find(card(card), text);
        assertNotNull("no view in " + card + " reads " + text, found);
        return found;
    }

    /** The view at that place in the body of the card with that title. */
    private View body(String card, int index) {
        // Index 1 of the card is taken as its body, and index counts the body's own children from
        // zero.
        return ((ViewGroup) card(card).getChildAt(1)).getChildAt(index);
    }

    private void tap(String text) {
        tap(view(text));
    }

    /**
     * performClick runs the listener even on a disabled view, so the enabled check is what catches
     * a tap on a control the user could not press.
     */
    private static void tap(View v) {
        // A section's title sits in its header, which holds the click listener.
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        assertTrue(v + " is disabled", v.isEnabled());
        v.performClick();
        // Idling the main looper runs whatever the click posted, so callers can assert right after
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithEveryCardAndRemembersOnlyTheUsersChoice() {
        // Every card title must exist as a view; view fails on the first missing one.
        for (String card : new String[] {"☕  Buy me a coffee", "Play", "Game files", "Build on this phone",
                "Steam Cloud saves", "Sound", "Render scale & heat", "Frame generation", "Foldables", "Activity"}) {
            view(card);
        }
        // No game files: the card is opened for the user, and that is not stored as their choice.
        assertTrue(view("Download from Steam").isShown());
        assertFalse(prefs.contains("section_game"));
        // A tap on a header opens its body and is remembered for the next start.
        View fold = view("Half-folded mode");
        assertFalse(fold.isShown());
        tap("Foldables");
        assertTrue(fold.isShown());
        assertTrue(prefs.getBoolean("section_fold", false));
        // A rebuilt activity reads section_fold back and opens Foldables without a tap.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(view("Half-folded mode").isShown());
        // The build card has no body: its header opens the build screen.
        tap("Build on this phone");
        assertEquals("dev.valledex.build.BuildActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backsUpThePhonesSavesFromTheMoreMenu() throws Exception {
        File saves = CloudSync.saveDir(app);
        saves.mkdirs();
        Files.write(new File(saves, "save0.rsf").toPath(), "slot".getBytes());
        tap("More…");
        // Item 2 of More… backs the phone's saves up.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> shows(activity, "Backup in Android/data/"));
        // A fresh test has one backup folder, so the first entry is the one just made.
        File backup = CloudSync.backupRoot(app).listFiles()[0];
        assertEquals("slot", read(new File(backup, "save0.rsf")));
    }

    private Intent tree(File folder) {
        // Builds a tree document URI for the primary volume from the path under external storage;
        // a folder at <external>/Wwise gives the id "primary:Wwise".
        String id = "primary:" + Environment.getExternalStorageDirectory().toPath().relativize(folder.toPath());
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", id));
    }

    @Test
    public void soundImportsOnlyKnownCopiesAndSwitchesEngines() throws Exception {
        // Without the permission, Choose folder asks for it; the picker opens only once granted.
        tap(in("Sound", "Choose folder…"));
        // Request code 6 is the Sound card's permission request; the same code is passed back
        // below.
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Empty result arrays still lead to the picker, so the launcher goes by the permission
        // that grantPermissions set, not by these arrays.
        activity.onRequestPermissionsResult(6, new String[0], new int[0]);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivity().getAction());

        // An empty folder imports nothing.
        File folder = new File(Environment.getExternalStorageDirectory(), "Wwise");
        folder.mkdirs();
        // Request code 5 carries the Sound folder's tree back into the activity.
        activity.onActivityResult(5, Activity.RESULT_OK, tree(folder));
        waitFor(() -> shows(activity, "No Wwise libraries were imported"));

        // A library of another version is refused and not kept.
        File lib = new File(folder, "arm64-v8a/" + WwiseFiles.ENGINE);
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), "not the known build".getBytes());
        activity.onActivityResult(5, Activity.RESULT_OK, tree(folder));
        waitFor(() -> shows(activity, "Refused as another version"));
        // A refused library is not kept, so missing still reports three files.
        assertEquals(3, WwiseFiles.missing(app).size());

        // Wwise can be chosen only while its libraries are there; Remove goes back to built-in.
        View wwise = ((ViewGroup) in("Sound", "Built-in").getParent()).getChildAt(1);
        assertFalse(wwise.isEnabled());
        WwiseFiles.dir(app).mkdirs();
        // One-byte files are enough for these checks; onResume re-reads the folder so the Wwise
        // choice becomes enabled.
        for (String name : WwiseFiles.NAMES) Files.write(new File(WwiseFiles.dir(app), name).toPath(), new byte[1]);
        activity.onResume();
        tap(wwise);
        assertTrue(GameCode.wantsWwise(app));
        assertEquals("Wwise " + WwiseFiles.VERSION, in("Sound", "Wwise " + WwiseFiles.VERSION).getText().toString());
        tap(in("Sound", "Remove"));
        assertFalse(GameCode.wantsWwise(app));
        assertEquals(3, WwiseFiles.missing(app).size());
        view("Built-in sound engine");
    }

    @Test
    public void gameFolderIsCheckedThenChosenAndForgottenAndADownloadDeleted() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(in("Game files", "Choose folder…"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivity().getAction());
        File game = new File(Environment.getExternalStorageDirectory(), "MOUSE");
        new File(game, "MOUSE_Data/Managed").mkdirs();
        // Request code 3 returns the game folder. With only MOUSE_Data/Managed present, the folder
        // is refused with a dialog naming UnityPlayer.dll, and nothing is chosen.
        activity.onActivityResult(3, Activity.RESULT_OK, tree(game));
        assertTrue(shadowOf(dialog("That folder is not the game")).getMessage().toString()
                .contains("UnityPlayer.dll is missing"));
        assertNull(GameFiles.chosen(app));

        for (String name : new String[] {"UnityPlayer.dll", "MOUSE_Data/Managed/Assembly-CSharp.dll"}) {
            Files.write(new File(game, name).toPath(), new byte[1]);
        }
        new File(game, "MOUSE_Data/StreamingAssets/aa").mkdirs();
        try (java.io.RandomAccessFile data = new java.io.RandomAccessFile(new File(game, "MOUSE_Data/data.unity3d"), "rw")) {
            // A sparse 1 GiB data.unity3d, together with the two DLLs and StreamingAssets/aa, is
            // what makes the second try accepted.
            data.setLength(1L << 30);
        }
        activity.onActivityResult(3, Activity.RESULT_OK, tree(game));
        assertEquals(game, GameFiles.chosen(app));
        assertEquals(game, GameFiles.current(app));

        tap(in("Game files", "Forget folder"));
        press("Forget the chosen folder?", AlertDialog.BUTTON_POSITIVE);
        assertNull(GameFiles.chosen(app));
        // Forgetting clears only the choice; the folder on storage stays.
        assertTrue(game.isDirectory());

        // A download left half done can be deleted.
        GameFiles.downloadDir(app).mkdirs();
        Files.write(new File(GameFiles.downloadDir(app), "UnityPlayer.dll").toPath(), new byte[1]);
        activity.onResume();
        tap(in("Game files", "Delete"));
        press("Delete the downloaded game files?", AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !GameFiles.downloadDir(app).exists());
    }

    @Test
    public void renderSettingsAreStored() {
        // Body index 2 of the render card is the scale bar.
        SeekBar scale = (SeekBar) body("Render scale & heat", 2);
        // A drag moves the bar and tells the listener it came from the user.
        scale.setProgress(4);
        // setProgress alone does not report a user change, so the listener is called by hand with
        // fromUser true; progress 4 stores 70 as render_scale.
        shadowOf(scale).getOnSeekBarChangeListener().onProgressChanged(scale, 4, true);
        assertEquals(70, prefs.getInt("render_scale", 0));
        ((CheckBox) view("FSR 1 upscaling (sharper edges than plain stretching)")).setChecked(true);
        ((CheckBox) view("Automatic heat control")).setChecked(false);
        assertTrue(prefs.getBoolean("render_fsr", false));
        assertFalse(prefs.getBoolean("heat_control", true));
        // The card's summary line combines the scale, FSR and heat control, so it changes with all
        // three settings.
        view("70 % · FSR · heat control off");
    }

    @Test
    public void framegenTakesOnlyADllAndKeepsItsSettings() throws Exception {
        File notDll = new File(app.getCacheDir(), "notes.txt");
        Files.write(notDll.toPath(), new byte[100]);
        // Request code 2 hands a file to the frame-generation card. 100 zero bytes are refused as
        // not a Windows DLL and nothing is copied.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notDll)));
        waitFor(() -> dialog("That file was not used") != null);
        assertTrue(shadowOf(dialog("That file was not used")).getMessage().toString()
                .startsWith("That is not a Windows DLL"));
        assertFalse(FrameGen.dll(app).exists());

        File dll = new File(app.getCacheDir(), "Lossless.dll");
        // A file built by peFile passes the check and is reported ready by its own name.
        Files.write(dll.toPath(), peFile());
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dll)));
        waitFor(() -> FrameGen.hasDll(app) && shows(activity, "Lossless.dll: ready"));

        tap("3×");
        assertEquals(3, prefs.getInt("fg_multiplier", 0));
        SeekBar flow = (SeekBar) body("Frame generation", 6);
        // The flow bar sits at body index 6; progress 5 stores 50 under KEY_FLOW.
        shadowOf(flow).getOnSeekBarChangeListener().onProgressChanged(flow, 5, true);
        assertEquals(50, prefs.getInt(FrameGen.KEY_FLOW, 0));
        ((CheckBox) view("Half precision, FP16 (faster, recommended)")).setChecked(false);
        assertFalse(prefs.getBoolean(FrameGen.KEY_FP16, true));

        // The game's status file is shown as the last run.
        Files.write(FrameGen.statusFile(app).toPath(), "3x flow 0.75".getBytes());
        activity.onResume();
        view("Last run: 3x flow 0.75");

        tap(in("Frame generation", "Remove"));
        // Remove deletes the DLL only after its confirmation, then the card reads "not here yet".
        press("Remove Lossless.dll?", AlertDialog.BUTTON_POSITIVE);
        assertFalse(FrameGen.dll(app).exists());
        view("Lossless.dll: not here yet");
    }

    @Test
    public void halfFoldedSettingLogAndCoffeeLink() {
        ((CheckBox) view("Half-folded mode")).setChecked(false);
        assertFalse(prefs.getBoolean("tabletop", true));
        view("Half-folded mode off");

        // The log line shows only after the main looper idles, so logging reaches the view through
        // posted work.
        LauncherLog.log("Hello from the test");
        shadowOf(Looper.getMainLooper()).idle();
        view("Hello from the test");

        tap("☕  Buy me a coffee");
        // The coffee card opens an ACTION_VIEW intent with a web address.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://coffee.example/tip", open.getDataString());
    }
}
