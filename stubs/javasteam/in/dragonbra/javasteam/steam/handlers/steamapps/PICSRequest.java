// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamapps;

/** Asks product info for one app, with the access token Steam gave for it (0 = none). */
public class PICSRequest {
    private final int id;

    /** The stand-in's product info is readable without a token, so the token is not kept. */
    public PICSRequest(int id, long accessToken) {
        this.id = id;
    }

    public int getId() { return id; }
}
