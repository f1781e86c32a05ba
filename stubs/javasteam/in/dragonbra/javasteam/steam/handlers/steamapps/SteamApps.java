// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSTokensCallback;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.AsyncJobSingle;
import in.dragonbra.javasteam.types.KeyValue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** Apps, their product info (PICS) and depot keys, for the logged-on account. */
public class SteamApps extends ClientMsgHandler {

    /** A token for the app when the account owns it; none otherwise. */
    public AsyncJobSingle<PICSTokensCallback> picsGetAccessTokens(Integer app) {
        return new AsyncJobSingle<>(CompletableFuture.supplyAsync(() -> {
            String account = SteamFolder.loggedOn(client);
            Map<Integer, Long> tokens = new HashMap<>();
            if (SteamFolder.owns(account, app)) tokens.put(app, SteamFolder.appToken(account, app));
            return new PICSTokensCallback(tokens);
        }));
    }

    /** The app's key values from apps/APP_ID.txt; an app Steam does not know is left out. */
    public AsyncJobMultiple<PICSProductInfoCallback> picsGetProductInfo(PICSRequest app) {
        SteamFolder.loggedOn(client);
        KeyValue info = SteamFolder.productInfo(app.getId());
        Map<Integer, PICSProductInfo> apps = new HashMap<>();
        if (info != null) apps.put(app.getId(), new PICSProductInfo(info));
        return new AsyncJobMultiple<>(Collections.singletonList(new PICSProductInfoCallback(apps)));
    }

    /** The depot's key, given only when the account owns {@code appId}. */
    public AsyncJobSingle<DepotKeyCallback> getDepotDecryptionKey(int depotId, int appId) {
        return new AsyncJobSingle<>(CompletableFuture.supplyAsync(() ->
                SteamFolder.owns(SteamFolder.loggedOn(client), appId)
                        ? new DepotKeyCallback(EResult.OK, SteamFolder.depotKey(depotId))
                        : new DepotKeyCallback(EResult.AccessDenied, null)));
    }
}
