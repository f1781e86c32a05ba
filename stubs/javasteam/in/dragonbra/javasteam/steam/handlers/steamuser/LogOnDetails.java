// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamuser;

/** What SteamUser.logOn signs in with. */
public class LogOnDetails {
    private String username = "";
    private String accessToken;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getAccessToken() { return accessToken; }
    /** Takes the refresh token of an earlier sign-in. */
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
}
