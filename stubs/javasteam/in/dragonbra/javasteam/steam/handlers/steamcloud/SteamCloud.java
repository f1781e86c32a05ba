// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.standin.SteamFolder;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScope;

/** The logged-on account's cloud files (cloud/ACCOUNT/APP_ID/ in the stand-in); transfers go over loopback HTTP. */
public class SteamCloud extends ClientMsgHandler {

    public CompletableFuture<AppFileChangeList> getAppFileListChange(int appId) {
        return call(() -> SteamFolder.cloudList(SteamFolder.loggedOn(client), appId));
    }

    public CompletableFuture<FileDownloadInfo> clientFileDownload(int appId, String filename) {
        return call(() -> SteamFolder.cloudDownload(SteamFolder.loggedOn(client), appId, filename));
    }

    public CompletableFuture<AppUploadBatchResponse> beginAppUploadBatch(int appId, String machineName,
            List<String> filesToUpload, List<String> filesToDelete, long clientId, long appBuildId) {
        return call(() -> new AppUploadBatchResponse(SteamFolder.beginBatch(SteamFolder.loggedOn(client), appId)));
    }

    public CompletableFuture<FileUploadInfo> beginFileUpload(int appId, int fileSize, int rawFileSize, byte[] fileSha,
            Date timestamp, String filename, int platformsToSync, int cellId, boolean canEncrypt, boolean isSharedFile,
            Integer deprecatedRealm, long uploadBatchId, CoroutineScope parentScope) {
        return call(() -> SteamFolder.beginUpload(SteamFolder.loggedOn(client), appId, fileSize, rawFileSize,
                fileSha, timestamp, filename, uploadBatchId));
    }

    /** True when the file was kept: the transfer succeeded and its bytes have the SHA-1 named. */
    public CompletableFuture<Boolean> commitFileUpload(boolean transferSucceeded, int appId, byte[] fileSha, String filename) {
        return call(() -> SteamFolder.commitUpload(SteamFolder.loggedOn(client), appId, transferSucceeded, fileSha, filename));
    }

    public CompletableFuture<Unit> completeAppUploadBatch(int appId, long batchId) {
        return call(() -> {
            SteamFolder.endBatch(SteamFolder.loggedOn(client), batchId);
            return Unit.INSTANCE;
        });
    }

    private static <T> CompletableFuture<T> call(Callable<T> work) {
        try {
            return CompletableFuture.completedFuture(work.call());
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
