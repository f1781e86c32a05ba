// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

/** A sign-in with account name and password; Steam Guard is asked for while polling. */
public class CredentialsAuthSession extends AuthSession {
    CredentialsAuthSession(SteamClient client, AuthSessionDetails details, String account) {
        super(client, details, account);
    }
}
