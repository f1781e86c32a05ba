// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamapps.callback;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackMsg;

/** A depot's decryption key; the result is not OK when the account does not own the app. */
public class DepotKeyCallback extends CallbackMsg {
    private final EResult result;
    private final byte[] depotKey;

    public DepotKeyCallback(EResult result, byte[] depotKey) {
        this.result = result;
        this.depotKey = depotKey;
    }

    public EResult getResult() { return result; }
    public byte[] getDepotKey() { return depotKey; }
}
