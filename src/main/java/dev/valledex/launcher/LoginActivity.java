/*
 * Signs in to Steam two ways at once: a QR flow started from onCreate and a credentials flow
 * started by the Sign in button or the Done key. Each flow runs on its own thread. It creates a
 * SteamSession and stores it in qrSession or credSession, connects, begins a JavaSteam auth
 * session and blocks on its polling result. The first result to arrive reaches success, which
 * writes the account name and refresh token through TokenStore and finishes with RESULT_OK. Steam
 * Guard codes pass from the UI to a waiting thread through pendingCode, and worker threads post
 * every view change to the main handler.
 */
package dev.valledex.launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import in.dragonbra.javasteam.enums.EOSType;
import in.dragonbra.javasteam.steam.authentication.AuthPollResult;
import in.dragonbra.javasteam.steam.authentication.AuthSessionDetails;
import in.dragonbra.javasteam.steam.authentication.CredentialsAuthSession;
import in.dragonbra.javasteam.steam.authentication.IAuthenticator;
import in.dragonbra.javasteam.steam.authentication.QrAuthSession;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Steam sign-in; the account name and refresh token it produces are written
 * to the TokenStore. Two ways in, both from JavaSteam:
 *
 *   - QR. Steam hands over a challenge URL that is rendered as a QR code for
 *     the Steam app to scan, and re-rendered whenever Steam changes it.
 *
 *   - Credentials and Steam Guard. The code Steam asks for comes either from
 *     the Steam app or by email, and the session waits until one is typed.
 */
public class LoginActivity extends Activity {

    /** Shown in Steam's device list. */
    private static final String DEVICE = "ValleDex (Android)";

    /**
     * Worker threads post all view updates through this handler, because views may only be touched
     * on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private ImageView qr;
    private TextView qrHint;

    private EditText user;
    private EditText pass;
    private Button signIn;
    private LinearLayout codeRow;
    private EditText code;
    private Button submitCode;

    private ProgressBar progress;
    private TextView status;

    /**
     * Set by success or onDestroy and read from both worker threads and the main thread. Once it
     * is true, failures are neither logged nor shown, and a later success returns early.
     */
    private volatile boolean done;
    /**
     * A flow thread compares its own session with this field to tell whether it is still the
     * current attempt. It clears the field only when the two match.
     */
    private volatile SteamSession qrSession;
    private volatile SteamSession credSession;
    /**
     * Holds the future that Steam's authenticator callback returned while it waits for a Guard
     * code. getAndSet(null) in submitCode and onDestroy ensures that at most one of them completes
     * it.
     */
    private final AtomicReference<CompletableFuture<String>> pendingCode = new AtomicReference<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logging is set up before either flow can log.
        LauncherLog.init(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Ui.BACKGROUND);
        getWindow().setNavigationBarColor(Ui.BACKGROUND);
        setContentView(build());
        // Starts the QR flow right away, so it runs alongside anything typed into the form.
        startQr();
    }

    private View build() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BACKGROUND);
        scroll.setFillViewport(true);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);

        root.addView(Ui.text(this, "Sign in to Steam", 26, Ui.TEXT, true));
        root.addView(Ui.text(this,
                "Used to sync your MOUSE saves with Steam Cloud and to download what you own: "
                + "the game's files, and Lossless.dll if you have Lossless Scaling. "
                + "Your password goes to Steam and is not stored.",
                14, Ui.DIM, false), Ui.matchWrap(this, 6));

        // ---- credentials ----
        LinearLayout form = Ui.card(this);
        root.addView(form, Ui.matchWrap(this, 16));
        form.addView(Ui.text(this, "Account name and password", 16, Ui.TEXT, true));
        user = field("Steam account name", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        form.addView(user, Ui.matchWrap(this, 10));
        pass = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The Done key on the password field starts the same flow as the Sign in button.
        pass.setOnEditorActionListener((v, a, e) -> {
            if (a == EditorInfo.IME_ACTION_DONE) { startCredentials(); return true; }
            return false;
        });
        form.addView(pass, Ui.matchWrap(this, 8));
        signIn = Ui.button(this, "Sign in", true);
        signIn.setOnClickListener(v -> startCredentials());
        form.addView(signIn, Ui.matchWrap(this, 12));

        codeRow = Ui.row(this);
        code = field("Steam Guard code", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        code.setOnEditorActionListener((v, a, e) -> {
            if (a == EditorInfo.IME_ACTION_DONE) { submitCode(); return true; }
            return false;
        });
        codeRow.addView(code, Ui.weight(this, 0));
        submitCode = Ui.button(this, "Submit", false);
        submitCode.setOnClickListener(v -> submitCode());
        codeRow.addView(submitCode, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The code row stays hidden until askCode shows it.
        codeRow.setVisibility(View.GONE);
        form.addView(codeRow, Ui.matchWrap(this, 10));

        LinearLayout statusRow = Ui.row(this);
        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        statusRow.addView(progress, new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));
        status = Ui.text(this, "", 14, Ui.ACCENT, false);
        statusRow.addView(status, Ui.weight(this, 8));
        form.addView(statusRow, Ui.matchWrap(this, 10));

        // ---- QR ----
        LinearLayout qrCard = Ui.card(this);
        qrCard.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(qrCard, Ui.matchWrap(this, 16));
        qrCard.addView(Ui.text(this, "Or scan with the Steam app on another device", 16, Ui.TEXT, true));
        qr = new ImageView(this);
        qr.setBackgroundColor(Color.WHITE);
        int qrSize = Ui.dp(this, 220);
        LinearLayout.LayoutParams qrp = new LinearLayout.LayoutParams(qrSize, qrSize);
        qrp.topMargin = Ui.dp(this, 12);
        qrCard.addView(qr, qrp);
        qrHint = Ui.text(this, "Getting a code from Steam…", 13, Ui.DIM, false);
        qrHint.setGravity(Gravity.CENTER);
        qrCard.addView(qrHint, Ui.matchWrap(this, 8));
        // A tap restarts the QR flow only when no QR session is in flight and sign-in is not done,
        // for example after a failure whose finally block cleared qrSession.
        qrHint.setOnClickListener(v -> { if (qrSession == null && !done) startQr(); });

        Button cancel = Ui.button(this, "Cancel", false);
        cancel.setOnClickListener(v -> finish());
        root.addView(cancel, Ui.matchWrap(this, 16));

        return scroll;
    }

    private EditText field(String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.DIM);
        e.setSingleLine(true);
        return e;
    }

    @Override
    protected void onDestroy() {
        // Set before the pending code fails, so the credentials thread's catch sees done and stays
        // silent.
        done = true;
        CompletableFuture<String> waiting = pendingCode.getAndSet(null);
        // Releases anything waiting on the Guard code future with an error, instead of leaving it
        // unanswered.
        if (waiting != null) waiting.completeExceptionally(new RuntimeException("cancelled"));
        closeQuietly(qrSession);
        closeQuietly(credSession);
        super.onDestroy();
    }

    // ---- QR ----

    private void startQr() {
        qrHint.setText("Getting a code from Steam…");
        // The thread keeps this local copy so it can later check whether a newer attempt has
        // replaced it.
        SteamSession s = qrSession = new SteamSession();
        new Thread(() -> {
            try {
                s.connect();
                QrAuthSession session = s.client().getAuthentication()
                        .beginAuthSessionViaQR(details()).get(20, TimeUnit.SECONDS);
                show(session.getChallengeUrl());
                // Each later challenge URL from Steam is rendered again through show, which posts
                // the new bitmap to the main thread.
                session.setChallengeUrlChanged(ev -> show(ev.getChallengeUrl()));
                // Blocks this thread until the scan is approved or polling fails.
                success(session.pollingWaitForResult().get());
            } catch (Throwable e) {
                // Only the current, unfinished attempt reports a failure; a replaced or completed
                // one ends quietly.
                if (qrSession == s && !done) {
                    LauncherLog.log("QR sign-in stopped", e);
                    main.post(() -> {
                        qr.setImageBitmap(null);
                        qrHint.setText("The QR code expired or failed ("
                                + LauncherLog.describe(e) + "). Tap here for a new one.");
                    });
                }
            } finally {
                // Clearing the field lets a tap on the hint start a new QR flow; it is cleared
                // only if no newer session has replaced it.
                if (qrSession == s) qrSession = null;
                s.close();
            }
        }, "qr-auth").start();
    }

    private void show(String challenge) {
        // Encoding runs on the calling thread, and only the bitmap swap is posted. The 600-pixel
        // image is scaled into the 220 dp view.
        Bitmap bitmap = render(challenge, 600);
        main.post(() -> {
            qr.setImageBitmap(bitmap);
            qrHint.setText("Steam app → Steam Guard → scan the QR code, then approve.");
        });
    }

    /**
     * Encodes the text with medium error correction and a one-module margin, then maps each matrix
     * cell to a black or white pixel. Any encoding error is rethrown unchecked, so it ends up in
     * the calling flow's catch.
     */
    private static Bitmap render(String text, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, size, size, hints);
            // Pixels are row-major: at size 600, cell (x=3, y=2) goes to index 2 * 600 + 3 = 1203.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                int row = y * size;
                for (int x = 0; x < size; x++) pixels[row + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            // RGB_565 is enough for an image that holds only black and white.
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.RGB_565);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- credentials ----

    private void startCredentials() {
        // The name is trimmed, but the password is sent exactly as typed.
        String name = user.getText().toString().trim();
        String password = pass.getText().toString();
        if (name.isEmpty() || password.isEmpty()) {
            setStatus("Enter your account name and password.", false);
            return;
        }
        hideKeyboard();
        // Sign in stays disabled until the failure handler enables it again or the activity
        // finishes.
        Ui.enable(signIn, false);
        codeRow.setVisibility(View.GONE);
        setStatus("Signing in…", true);
        // An earlier credentials session is closed before it is replaced. Its thread then finds
        // credSession changed and fails without showing anything.
        closeQuietly(credSession);

        SteamSession s = credSession = new SteamSession();
        new Thread(() -> {
            try {
                s.connect();
                // Begins from the shared device details and adds the name, password and
                // authenticator.
                AuthSessionDetails d = details();
                d.username = name;
                d.password = password;
                d.authenticator = new IAuthenticator() {
                    /** A code from the mobile authenticator app. */
                    @Override
                    public CompletableFuture<String> getDeviceCode(boolean wrong) {
                        // The flag is set when Steam rejected the previous code, and it picks the
                        // retry prompt.
                        return askCode(wrong
                                ? "Wrong code. Enter the current code from the Steam app:"
                                : "Enter the code shown in the Steam app (Steam Guard):");
                    }

                    /** A code emailed to the account. */
                    @Override
                    public CompletableFuture<String> getEmailCode(String domain, boolean wrong) {
                        // A null or empty domain is left out. With "example.com" the prompt reads
                        // "Steam emailed a code to your address at example.com. Enter it:".
                        return askCode(wrong
                                ? "Wrong code. Check the newest Steam email and try again:"
                                : "Steam emailed a code" + (domain == null || domain.isEmpty()
                                    ? "" : " to your address at " + domain) + ". Enter it:");
                    }

                    /** Approval in the Steam app on the phone. */
                    @Override
                    public CompletableFuture<Boolean> acceptDeviceConfirmation() {
                        main.post(() -> setStatus(
                                "Approve the sign-in in the Steam app on your phone…", true));
                        // Answers true at once; the only effect is the status text.
                        return CompletableFuture.completedFuture(true);
                    }
                };

                CredentialsAuthSession session = s.client().getAuthentication()
                        .beginAuthSessionViaCredentials(d).get(30, TimeUnit.SECONDS);
                success(session.pollingWaitForResult().get());
            } catch (Throwable e) {
                if (credSession == s && !done) {
                    LauncherLog.log("Sign-in failed", e);
                    String message = LauncherLog.describe(e);
                    // Root-cause messages that contain these substrings are swapped for readable
                    // text; any other message is shown as it is.
                    if (message.contains("InvalidPassword")) message = "Wrong account name or password.";
                    else if (message.contains("RateLimit")) message = "Too many attempts. Wait a while and try again.";
                    // An effectively final copy, so the posted lambda can capture it.
                    String shown = message;
                    main.post(() -> {
                        codeRow.setVisibility(View.GONE);
                        setStatus("Sign-in failed: " + shown, false);
                        Ui.enable(signIn, true);
                    });
                }
            } finally {
                if (credSession == s) credSession = null;
                s.close();
            }
        }, "cred-auth").start();
    }

    /**
     * Show the code row and return a future that completes when the user
     * submits a code.
     */
    private CompletableFuture<String> askCode(String prompt) {
        // Called from the authenticator callback, off the main thread. The future is stored before
        // the UI changes are posted, so a code submitted right away finds it.
        CompletableFuture<String> wait = new CompletableFuture<>();
        pendingCode.set(wait);
        main.post(() -> {
            setStatus(prompt, false);
            code.setText("");
            codeRow.setVisibility(View.VISIBLE);
            code.requestFocus();
        });
        return wait;
    }

    private void submitCode() {
        String value = code.getText().toString().trim();
        // Empty input is ignored and the row stays open.
        if (value.isEmpty()) return;
        CompletableFuture<String> waiting = pendingCode.getAndSet(null);
        // There is nothing to answer if no code is awaited, or if it was already answered or
        // cancelled.
        if (waiting == null) return;
        hideKeyboard();
        codeRow.setVisibility(View.GONE);
        setStatus("Checking the code…", true);
        // Completing the future hands the code to the waiting auth session.
        waiting.complete(value);
    }

    // ---- shared ----

    private static AuthSessionDetails details() {
        // Each call builds a fresh object, because the credentials flow writes the username,
        // password and authenticator into its copy.
        AuthSessionDetails d = new AuthSessionDetails();
        d.deviceFriendlyName = DEVICE + " " + Build.MODEL;
        d.clientOSType = EOSType.Android9;
        d.persistentSession = true;
        return d;
    }

    private void success(AuthPollResult result) {
        // Both flows can reach this method; the done flag lets only the first one store the token.
        if (done) return;
        done = true;
        // The credentials are written on the worker thread, before the finish is posted.
        new TokenStore(this).write(new TokenStore.Credentials(
                result.getAccountName(), result.getRefreshToken()));
        LauncherLog.log("Signed in to Steam as " + result.getAccountName());
        main.post(() -> {
            // RESULT_OK is set only here; Cancel calls finish() without setting a result.
            setResult(Activity.RESULT_OK);
            finish();
        });
    }

    private void setStatus(String text, boolean busy) {
        status.setText(text);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        // The keyboard is hidden only when some view holds focus, since its window token is
        // needed.
        if (focus != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    private static void closeQuietly(SteamSession s) {
        // Exceptions from close are swallowed, so onDestroy and a new sign-in attempt keep going.
        if (s != null) try { s.close(); } catch (Throwable ignored) {}
    }
}
