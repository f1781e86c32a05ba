package dev.valledex.launcher;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.handlers.steamuser.LogOnDetails;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackManager;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;

import java.io.IOException;
import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One connection to Steam through JavaSteam: connect, log on with a saved refresh token, close.
 * JavaSteam's callbacks run on a daemon thread of this session's own.
 */
final class SteamSession {

    /** Steam refused the saved sign-in: the user has to sign in again. */
    static final class SignedOutException extends Exception {
        SignedOutException(String message) { super(message); }
    }

    /** Seconds allowed to connect and to log on. */
    private static final long TIMEOUT = 30;

    /** Results that mean the refresh token is dead (expired, revoked, unknown), not that Steam is unwell. */
    private static final EnumSet<EResult> REFUSED = EnumSet.of(EResult.AccessDenied, EResult.Expired,
            EResult.InvalidPassword, EResult.Revoked, EResult.InvalidSignature);

    private final SteamClient client = new SteamClient();
    private final CallbackManager callbacks = new CallbackManager(client);
    /** Completed by the callback thread; replaced before each connect and log-on. */
    private volatile CompletableFuture<Void> connected = new CompletableFuture<>();
    private volatile CompletableFuture<EResult> loggedOn = new CompletableFuture<>();
    private volatile boolean closed;

    SteamSession() {
        callbacks.subscribe(ConnectedCallback.class, c -> connected.complete(null));
        callbacks.subscribe(DisconnectedCallback.class, c -> {
            // A lost connection ends whatever is waiting on it.
            IOException lost = new IOException("Disconnected from Steam");
            connected.completeExceptionally(lost);
            loggedOn.completeExceptionally(lost);
        });
        callbacks.subscribe(LoggedOnCallback.class, c -> loggedOn.complete(c.getResult()));
        Thread pump = new Thread(() -> {
            while (!closed) callbacks.runWaitCallbacks(200);
        }, "steam-callbacks");
        pump.setDaemon(true);
        pump.start();
    }

    SteamClient client() {
        return client;
    }

    /** Connects and waits until Steam answers; fails after TIMEOUT seconds. */
    void connect() throws Exception {
        if (closed) throw new IOException("The Steam session is closed");
        connected = new CompletableFuture<>();
        client.connect();
        await(connected, "Could not connect to Steam");
    }

    /** Logs on as the saved account with its refresh token, connecting first when needed. */
    void logOn(TokenStore.Credentials credentials) throws Exception {
        if (!client.isConnected()) connect();
        loggedOn = new CompletableFuture<>();
        LogOnDetails details = new LogOnDetails();
        details.setUsername(credentials.accountName);
        // JavaSteam takes the refresh token as the "access token" of a log-on.
        details.setAccessToken(credentials.refreshToken);
        client.getHandler(SteamUser.class).logOn(details);
        EResult result = await(loggedOn, "Steam did not answer the sign-in");
        if (REFUSED.contains(result)) {
            throw new SignedOutException("Steam refused the saved sign-in (" + result + ")");
        }
        if (result != EResult.OK) throw new IOException("Steam sign-in failed: " + result);
    }

    private static <T> T await(CompletableFuture<T> future, String timeoutMessage) throws Exception {
        try {
            return future.get(TIMEOUT, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new IOException(timeoutMessage);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Disconnects and stops the callback thread; safe to call twice and from any thread. */
    void close() {
        closed = true;
        client.disconnect();
    }
}
