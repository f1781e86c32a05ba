// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.handlers;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

/** Base of the handlers a SteamClient carries (SteamUser, SteamApps, ...); each knows its client. */
public abstract class ClientMsgHandler {
    protected SteamClient client;

    /** Called once by the SteamClient that registers the handler. */
    public void setup(SteamClient client) {
        this.client = client;
    }
}
