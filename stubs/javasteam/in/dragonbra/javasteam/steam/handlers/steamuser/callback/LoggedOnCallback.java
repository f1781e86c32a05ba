// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamuser.callback;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

/** Steam's answer to SteamUser.logOn. */
public class LoggedOnCallback extends CallbackMsg {
    private final EResult result;

    public LoggedOnCallback(EResult result) {
        this.result = result;
    }

    public EResult getResult() {
        return result;
    }
}
