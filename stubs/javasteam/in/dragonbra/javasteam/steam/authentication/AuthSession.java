// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.Properties;
import java.util.concurrent.CompletableFuture;

/**
 * A sign-in in progress. Polling does what the account's Steam Guard asks for (a code by email or
 * from the app, checked against the expected one until right, or an approval written into the
 * stand-in's sessions/CLIENT_ID file), then issues a refresh token.
 */
public class AuthSession {
    private final SteamClient client;
    private final AuthSessionDetails details;
    private final long clientID;
    /** The account signing in; null for QR until someone approves. */
    private final String account;

    AuthSession(SteamClient client, AuthSessionDetails details, String account) {
        this.client = client;
        this.details = details;
        this.account = account;
        this.clientID = SteamFolder.newSession();
    }

    public long getClientID() {
        return clientID;
    }

    /** Completes with the result once Steam Guard is satisfied; fails when the client goes away. */
    public CompletableFuture<AuthPollResult> pollingWaitForResult() throws AuthenticationException {
        CompletableFuture<AuthPollResult> result = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            try {
                result.complete(poll());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            } finally {
                SteamFolder.endSession(clientID);
            }
        }, "auth-poll");
        thread.setDaemon(true);
        thread.start();
        return result;
    }

    private AuthPollResult poll() throws Exception {
        String name = account;
        Properties props = name == null ? null : SteamFolder.account(name);
        String guard = props == null ? "qr" : props.getProperty("guard", "none");
        String expected = props == null ? null : props.getProperty("code", "");
        if (guard.equals("email") || guard.equals("device")) {
            // Asked again, with previousCodeWasIncorrect, until the code is the expected one.
            boolean wrong = false;
            while (true) {
                String code = (guard.equals("email")
                        ? details.authenticator.getEmailCode(props.getProperty("email", ""), wrong)
                        : details.authenticator.getDeviceCode(wrong)).get();
                if (code != null && code.trim().equalsIgnoreCase(expected)) break;
                wrong = true;
            }
        } else if (guard.equals("confirm") || guard.equals("qr")) {
            if (guard.equals("confirm") && !details.authenticator.acceptDeviceConfirmation().get())
                throw new AuthenticationException("Sign-in not approved: AccessDenied");
            String by;
            while ((by = SteamFolder.approvedBy(clientID)) == null) {
                if (!client.isConnected()) throw new AuthenticationException("Disconnected from Steam");
                Thread.sleep(100);
            }
            // An approval counts only from an existing account, and for a password sign-in only from its own.
            if (SteamFolder.account(by) == null || (name != null && !name.equalsIgnoreCase(by)))
                throw new AuthenticationException("Sign-in approval refused: AccessDenied");
            name = by;
        }
        if (!client.isConnected()) throw new AuthenticationException("Disconnected from Steam");
        return new AuthPollResult(name, SteamFolder.issueToken(name));
    }
}
