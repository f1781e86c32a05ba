// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.enums.EOSType;

/** What a sign-in starts with. */
public class AuthSessionDetails {
    public String username;
    public String password;
    public String deviceFriendlyName;
    public EOSType clientOSType;
    public boolean persistentSession;
    public IAuthenticator authenticator;
}
