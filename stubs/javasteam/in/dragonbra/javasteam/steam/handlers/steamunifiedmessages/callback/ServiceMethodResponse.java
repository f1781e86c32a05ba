// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

/** A service's answer: Steam's result (the stand-in's bodies are empty, so none is kept). */
public class ServiceMethodResponse<T> extends CallbackMsg {
    private final EResult result;

    public ServiceMethodResponse(EResult result) {
        this.result = result;
    }

    public EResult getResult() { return result; }
}
