// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.rpc.service;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesCloudSteamclient.CCloud_ClientDeleteFile_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesCloudSteamclient.CCloud_ClientDeleteFile_Response;
import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.UnifiedService;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;
import in.dragonbra.javasteam.types.AsyncJobSingle;

import java.util.concurrent.CompletableFuture;

/** Steam's Cloud service: the one method this project calls. */
public class Cloud extends UnifiedService {

    public Cloud(SteamUnifiedMessages unifiedMessages) {
        super(unifiedMessages);
    }

    /** Deletes a file from the account's cloud; the result is not OK when there is no such file. */
    public AsyncJobSingle<ServiceMethodResponse<CCloud_ClientDeleteFile_Response.Builder>> clientDeleteFile(
            CCloud_ClientDeleteFile_Request request) {
        try {
            String account = SteamFolder.loggedOn(unifiedMessages.getClient());
            boolean deleted = SteamFolder.cloudDelete(account, request.getAppid(), request.getFilename(),
                    request.getUploadBatchId());
            return new AsyncJobSingle<>(CompletableFuture.completedFuture(
                    new ServiceMethodResponse<CCloud_ClientDeleteFile_Response.Builder>(
                            deleted ? EResult.OK : EResult.AccessDenied)));
        } catch (Exception e) {
            return new AsyncJobSingle<>(CompletableFuture.failedFuture(e));
        }
    }
}
