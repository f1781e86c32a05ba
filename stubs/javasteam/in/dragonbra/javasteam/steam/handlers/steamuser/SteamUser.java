// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamuser;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.steam.handlers.steamuser.callback.LoggedOnCallback;

/** Signs the connected client in to an account. */
public class SteamUser extends ClientMsgHandler {

    /** Logs on with a refresh token; the answer arrives as a LoggedOnCallback. */
    public void logOn(LogOnDetails details) {
        String name = details.getUsername();
        String token = details.getAccessToken();
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("LogOn requires a username.");
        if (token == null || token.isEmpty()) throw new IllegalArgumentException("LogOn requires an access token.");
        if (!client.isConnected()) {
            client.postCallback(new LoggedOnCallback(EResult.NoConnection));
            return;
        }
        // The token must be one Steam issued to this very account and has not revoked.
        String owner = SteamFolder.tokenAccount(token);
        boolean ok = owner != null && owner.equalsIgnoreCase(name);
        if (ok) SteamFolder.signIn(client, owner);
        client.postCallback(new LoggedOnCallback(ok ? EResult.OK : EResult.AccessDenied));
    }
}
