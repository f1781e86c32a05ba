/*
 * Tests the Steam sign-in flows between the launcher and LoginActivity. openLogin clicks Sign in
 * and starts the LoginActivity the launcher asked for. The test types into EditTexts found by
 * their hint and waits on status text or finishing. After each flow it checks the credentials
 * saved in TokenStore and the tokens and sessions folders under the SteamStandIn root. returnTo
 * hands the result back so the launcher reacts as after a real sign-in. Sign out and a token
 * deleted on the Steam side are tested from the launcher alone.
 */
package dev.valledex.launcher;

import static dev.valledex.launcher.SteamStandIn.click;
import static dev.valledex.launcher.SteamStandIn.find;
import static dev.valledex.launcher.SteamStandIn.shows;
import static dev.valledex.launcher.SteamStandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sign-in with password and Steam Guard, QR sign-in, sign out, and a refused saved sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SteamSignInTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private SteamStandIn steam;
    private LauncherActivity launcher;
    /**
     * Kept from openLogin so returnTo can answer the same request.
     */
    private Intent loginIntent;

    @Before
    public void setUp() throws Exception {
        steam = new SteamStandIn(temp.newFolder("steam"));
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Clicks the launcher's Sign in and starts the LoginActivity it asked for. */
    private LoginActivity openLogin() {
        click(launcher, "Sign in");
        loginIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    private void type(LoginActivity login, String hint, String text) {
        ((android.widget.EditText) findHint(login.getWindow().getDecorView(), hint)).setText(text);
    }

    /**
     * Depth-first search in child order for the first EditText whose hint matches exactly; null
     * when none does.
     */
    private static View findHint(View view, String hint) {
        if (view instanceof android.widget.EditText && hint.equals(String.valueOf(((android.widget.EditText) view).getHint())))
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findHint(((android.view.ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    /** Hands the finished LoginActivity's result back to the launcher, as Android does. */
    private void returnTo(LoginActivity login) {
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The result goes back with null data, so the launcher reads the new sign-in from
        // TokenStore.
        shadowOf(launcher).receiveResult(loginIntent, Activity.RESULT_OK, null);
    }

    @Test
    public void passwordSignInRefusesWrongPasswordThenSignsInAndSyncs() throws Exception {
        steam.account("alice", "secret", "none", "", SteamStandIn.GAME);
        LoginActivity login = openLogin();
        type(login, "Steam account name", "alice");
        type(login, "Password", "wrong");
        click(login, "Sign in");
        // A wrong password keeps the login screen open with the failure text.
        waitFor(() -> shows(login, "Sign-in failed: Wrong account name or password."));

        type(login, "Password", "secret");
        click(login, "Sign in");
        waitFor(login::isFinishing);
        TokenStore.Credentials saved = new TokenStore(launcher).read();
        assertEquals("alice", saved.accountName);
        // The saved refresh token names a file under tokens/, which is how the token is tied to
        // this sign-in.
        assertTrue(new File(steam.root, "tokens/" + saved.refreshToken).isFile());

        // Back in the launcher, the new sign-in syncs at once with the saved token.
        returnTo(login);
        // The launcher syncs at once with the saved token after the result comes back.
        waitFor(() -> shows(launcher, "Saves are in sync with Steam Cloud."));
        assertTrue(shows(launcher, "Signed in as alice"));
    }

    @Test
    public void emailCodeTypedWrongIsAskedForAgain() throws Exception {
        steam.account("bob", "pw", "email", "K7Q2P", SteamStandIn.GAME);
        LoginActivity login = openLogin();
        type(login, "Steam account name", "bob");
        type(login, "Password", "pw");
        click(login, "Sign in");
        waitFor(() -> shows(login, "Steam emailed a code to your address at example.com. Enter it:"));

        type(login, "Steam Guard code", "AAAAA");
        click(login, "Submit");
        waitFor(() -> shows(login, "Wrong code. Check the newest Steam email and try again:"));
        assertFalse(login.isFinishing());
        // Submit with the field empty keeps the request for the code typed next.
        click(login, "Submit");

        // The code was set as "K7Q2P" and "k7q2p" is accepted, so case does not matter.
        type(login, "Steam Guard code", "k7q2p");
        click(login, "Submit");
        waitFor(login::isFinishing);
        assertEquals("bob", new TokenStore(launcher).read().accountName);
    }

    @Test
    public void qrSignInFinishesOnceApprovedFromOutside() throws Exception {
        steam.account("carol", "x", "none", "");
        LoginActivity login = openLogin();
        // The QR flow starts without any typing and leaves exactly one pending session file.
        waitFor(() -> shows(login, "scan the QR code, then approve."));
        File[] pending = new File(steam.root, "sessions").listFiles();
        assertEquals(1, pending.length);
        assertFalse(login.isFinishing());

        // The phone that scanned the code approves it for carol.
        steam.write("sessions/" + pending[0].getName(), "carol");
        waitFor(login::isFinishing);
        assertEquals("carol", new TokenStore(launcher).read().accountName);
    }

    @Test
    public void signOutForgetsTokenAndSyncRecord() throws Exception {
        steam.account("dave", "x", "none", "");
        // signIn returns the token, which the last test deletes.
        steam.signIn(launcher, "dave");
        CloudSync.Manifest record = CloudSync.Manifest.load(launcher, "dave");
        record.put("save1.rsf", "00", 1);
        record.save();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        click(launcher, "Sign out");
        SteamStandIn.press("Sign out of Steam?", DialogInterface.BUTTON_POSITIVE);
        assertNull(new TokenStore(launcher).read());
        // After signing out, the record loaded for dave no longer has the save's hash.
        assertNull(CloudSync.Manifest.load(launcher, "dave").sha("save1.rsf"));
        assertTrue(find(launcher, "Sign in") != null);
    }

    @Test
    public void revokedTokenAsksToSignInAgain() throws Exception {
        steam.account("erin", "x", "none", "", SteamStandIn.GAME);
        String token = steam.signIn(launcher, "erin");
        // Removing the token file makes the Steam side refuse the saved sign-in.
        new File(steam.root, "tokens/" + token).delete();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        click(launcher, "Sync now");
        waitFor(() -> shows(launcher, "Steam sign-in expired. Sign in again."));
        // The refused token is cleared from TokenStore, not just reported.
        assertNull(new TokenStore(launcher).read());
    }
}
