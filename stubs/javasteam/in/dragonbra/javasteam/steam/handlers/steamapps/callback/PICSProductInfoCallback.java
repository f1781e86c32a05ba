// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

import java.util.Map;

/** Product info of the apps asked for, by app id. */
public class PICSProductInfoCallback extends CallbackMsg {
    private final Map<Integer, PICSProductInfo> apps;

    public PICSProductInfoCallback(Map<Integer, PICSProductInfo> apps) {
        this.apps = apps;
    }

    public Map<Integer, PICSProductInfo> getApps() { return apps; }
}
