// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

import java.util.Map;

/** Access tokens for the apps the account may see, by app id. */
public class PICSTokensCallback extends CallbackMsg {
    private final Map<Integer, Long> appTokens;

    public PICSTokensCallback(Map<Integer, Long> appTokens) {
        this.appTokens = appTokens;
    }

    public Map<Integer, Long> getAppTokens() { return appTokens; }
}
