// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.authentication;

/** A finished sign-in: the account and the refresh token to log on with later. */
public class AuthPollResult {
    private final String accountName;
    private final String refreshToken;

    public AuthPollResult(String accountName, String refreshToken) {
        this.accountName = accountName;
        this.refreshToken = refreshToken;
    }

    public String getAccountName() { return accountName; }
    public String getRefreshToken() { return refreshToken; }
}
