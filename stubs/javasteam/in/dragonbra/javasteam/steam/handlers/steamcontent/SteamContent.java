// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamcontent;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.steam.cdn.Server;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Deferred;
import kotlinx.coroutines.future.FutureKt;

/** Content servers and manifest request codes. */
public class SteamContent extends ClientMsgHandler {

    /** The stand-in's content servers (HTTPS, type CDN); the chunks themselves come from the depot folders. */
    public Deferred<List<Server>> getServersForSteamPipe(Integer cellId, Integer maxNumServers, CoroutineScope parentScope) {
        return FutureKt.asDeferred(CompletableFuture.supplyAsync(() -> {
            SteamFolder.loggedOn(client);
            return List.of(new Server("cache1.standin.localhost", "CDN", Server.ConnectionProtocol.HTTPS, 10f),
                    new Server("cache2.standin.localhost", "CDN", Server.ConnectionProtocol.HTTPS, 20f));
        }));
    }

    /** A code for the manifest when the account owns the app; 0 (not granted) otherwise. */
    public Deferred<Long> getManifestRequestCode(int depotId, int appId, long manifestId, String branch,
                                                 String branchPasswordHash, CoroutineScope parentScope) {
        return FutureKt.asDeferred(CompletableFuture.supplyAsync(() -> {
            String account = SteamFolder.loggedOn(client);
            return SteamFolder.owns(account, appId) ? SteamFolder.manifestCode(depotId, manifestId) : 0L;
        }));
    }
}
