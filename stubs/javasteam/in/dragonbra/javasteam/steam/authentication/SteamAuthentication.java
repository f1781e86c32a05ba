// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

/** Starts sign-ins on a connected client. */
public class SteamAuthentication {
    private final SteamClient client;

    public SteamAuthentication(SteamClient client) {
        this.client = client;
    }

    public CompletableFuture<QrAuthSession> beginAuthSessionViaQR(AuthSessionDetails details)
            throws AuthenticationException, CancellationException {
        if (!client.isConnected()) return CompletableFuture.failedFuture(new AuthenticationException("Not connected: NoConnection"));
        return CompletableFuture.completedFuture(new QrAuthSession(client, details));
    }

    /** Checks the account name and password; a wrong one fails with InvalidPassword. */
    public CompletableFuture<CredentialsAuthSession> beginAuthSessionViaCredentials(AuthSessionDetails details)
            throws AuthenticationException {
        if (!client.isConnected()) return CompletableFuture.failedFuture(new AuthenticationException("Not connected: NoConnection"));
        Properties account = details.username == null ? null : SteamFolder.account(details.username);
        if (account == null || !account.getProperty("password", "").equals(details.password))
            return CompletableFuture.failedFuture(new AuthenticationException("Authentication failed: InvalidPassword"));
        return CompletableFuture.completedFuture(new CredentialsAuthSession(client, details, details.username));
    }
}
