// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

/** A service's answer: Steam's result and the response body. */
public class ServiceMethodResponse<T> extends CallbackMsg {
    private final EResult result;
    private final T body;

    public ServiceMethodResponse(EResult result, T body) {
        this.result = result;
        this.body = body;
    }

    public EResult getResult() { return result; }
    public T getBody() { return body; }
}
