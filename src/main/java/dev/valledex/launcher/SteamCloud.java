package dev.valledex.launcher;

import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesCloudSteamclient.CCloud_ClientDeleteFile_Request;
import in.dragonbra.javasteam.protobufs.steamclient.SteammessagesCloudSteamclient.CCloud_ClientDeleteFile_Response;
import in.dragonbra.javasteam.rpc.service.Cloud;
import in.dragonbra.javasteam.steam.handlers.steamcloud.AppFileChangeList;
import in.dragonbra.javasteam.steam.handlers.steamcloud.AppFileInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.AppUploadBatchResponse;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileDownloadInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileUploadBlockDetails;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileUploadInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.HttpHeaders;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.callback.ServiceMethodResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import kotlinx.coroutines.GlobalScope;

/** The signed-in account's Steam Cloud files of one app, through JavaSteam's cloud handler. */
final class SteamCloud {

    /** A file in the cloud: full cloud name, lower-case hex SHA-1 ("" when the listing has none), time in seconds. */
    static final class CloudFile {
        final String path;
        final String sha;
        final long timestamp;

        CloudFile(String path, String sha, long timestamp) {
            this.path = path;
            this.sha = sha;
            this.timestamp = timestamp;
        }
    }

    /** Seconds allowed for each Steam request and each HTTP transfer. */
    private static final long TIMEOUT = 60;
    /** Shown in Steam as the machine that changed the files. */
    private static final String MACHINE = "ValleDex (Android) " + android.os.Build.MODEL;

    private final SteamSession session;

    SteamCloud(SteamSession session) {
        this.session = session;
    }

    private in.dragonbra.javasteam.steam.handlers.steamcloud.SteamCloud handler() {
        return session.client().getHandler(in.dragonbra.javasteam.steam.handlers.steamcloud.SteamCloud.class);
    }

    /** Every cloud file of the app (the full list: change number 0). */
    List<CloudFile> list(int appId) throws Exception {
        AppFileChangeList changes = handler().getAppFileListChange(appId).get(TIMEOUT, TimeUnit.SECONDS);
        List<String> prefixes = changes.getPathPrefixes();
        List<CloudFile> files = new ArrayList<>();
        for (AppFileInfo file : changes.getFiles()) {
            int index = file.getPathPrefixIndex();
            // A file without a listed prefix lives under the game's install folder, as in JavaSteam's sample.
            String prefix = index >= 0 && index < prefixes.size() ? prefixes.get(index) : "%GameInstall%";
            byte[] sha = file.getShaFile();
            files.add(new CloudFile(prefix + file.getFilename(),
                    sha == null || sha.length == 0 ? "" : hex(sha), file.getTimestamp().getTime() / 1000L));
        }
        return files;
    }

    /** The file's bytes, fetched from the URL Steam names (unzipped when Steam sends them zipped). */
    byte[] download(int appId, String path) throws Exception {
        FileDownloadInfo info = handler().clientFileDownload(appId, path).get(TIMEOUT, TimeUnit.SECONDS);
        // No host means Steam has nothing to hand out for this name.
        if (info.getUrlHost() == null || info.getUrlHost().isEmpty())
            throw new IOException(path + " is not in Steam Cloud");
        HttpURLConnection http = open(info.getUseHttps(), info.getUrlHost(), info.getUrlPath(),
                "GET", info.getRequestHeaders());
        byte[] body;
        try (InputStream in = http.getInputStream()) {
            body = readAll(in);
        } finally {
            http.disconnect();
        }
        if (info.getFileSize() == info.getRawFileSize()) return body;
        // Sizes that differ mean the body is a zip holding the one file.
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(body))) {
            if (zip.getNextEntry() == null) throw new IOException("Steam Cloud sent an empty zip for " + path);
            byte[] raw = readAll(zip);
            if (raw.length != info.getRawFileSize()) throw new IOException("Steam Cloud sent " + path + " cut short");
            return raw;
        }
    }

    /**
     * Writes the file to the cloud in one upload batch; false (nothing sent) when the cloud
     * already holds exactly these bytes under that name.
     */
    boolean upload(int appId, String path, byte[] data, long timestamp) throws Exception {
        byte[] sha = sha1(data);
        for (CloudFile file : list(appId))
            if (file.path.equals(path) && file.sha.equals(hex(sha))) return false;
        in.dragonbra.javasteam.steam.handlers.steamcloud.SteamCloud cloud = handler();
        AppUploadBatchResponse batch = cloud.beginAppUploadBatch(appId, MACHINE,
                Collections.singletonList(path), Collections.<String>emptyList(), 0L, 0L)
                .get(TIMEOUT, TimeUnit.SECONDS);
        boolean sent = false;
        try {
            // All platforms (-1), any cell (0), not encrypted, not shared, no realm.
            FileUploadInfo info = cloud.beginFileUpload(appId, data.length, data.length, sha,
                    new Date(timestamp * 1000L), path, -1, 0, false, false, null, batch.getBatchID(),
                    GlobalScope.INSTANCE).get(TIMEOUT, TimeUnit.SECONDS);
            for (FileUploadBlockDetails block : info.getBlockRequests()) send(block, data);
            sent = true;
        } finally {
            // Committed either way, so Steam drops a failed transfer instead of waiting for it.
            boolean kept = cloud.commitFileUpload(sent, appId, sha, path).get(TIMEOUT, TimeUnit.SECONDS);
            cloud.completeAppUploadBatch(appId, batch.getBatchID()).get(TIMEOUT, TimeUnit.SECONDS);
            if (sent && !kept) throw new IOException("Steam Cloud did not keep " + path);
        }
        return true;
    }

    /** Removes the file from the cloud: a batch that names it for deletion, and the Cloud service's delete. */
    void delete(int appId, String path) throws Exception {
        in.dragonbra.javasteam.steam.handlers.steamcloud.SteamCloud cloud = handler();
        AppUploadBatchResponse batch = cloud.beginAppUploadBatch(appId, MACHINE,
                Collections.<String>emptyList(), Collections.singletonList(path), 0L, 0L)
                .get(TIMEOUT, TimeUnit.SECONDS);
        try {
            Cloud service = session.client().getHandler(SteamUnifiedMessages.class).createService(Cloud.class);
            ServiceMethodResponse<CCloud_ClientDeleteFile_Response.Builder> response = service.clientDeleteFile(
                    CCloud_ClientDeleteFile_Request.newBuilder().setAppid(appId).setFilename(path)
                            .setIsExplicitDelete(true).setUploadBatchId(batch.getBatchID()).build())
                    .toFuture().get(TIMEOUT, TimeUnit.SECONDS);
            if (response.getResult() != EResult.OK)
                throw new IOException("Steam Cloud did not delete " + path + " (" + response.getResult() + ")");
        } finally {
            cloud.completeAppUploadBatch(appId, batch.getBatchID()).get(TIMEOUT, TimeUnit.SECONDS);
        }
    }

    /** Sends one block of the file with the method and headers Steam gave (4 = PUT, 3 = POST). */
    private static void send(FileUploadBlockDetails block, byte[] data) throws IOException {
        HttpURLConnection http = open(block.getUseHttps(), block.getUrlHost(), block.getUrlPath(),
                block.getHttpMethod() == 3 ? "POST" : "PUT", block.getRequestHeaders());
        try {
            http.setDoOutput(true);
            http.setFixedLengthStreamingMode(block.getBlockLength());
            try (OutputStream out = http.getOutputStream()) {
                out.write(data, (int) block.getBlockOffset(), block.getBlockLength());
            }
            int code = http.getResponseCode();
            if (code / 100 != 2) throw new IOException("Steam Cloud refused an upload block (HTTP " + code + ")");
        } finally {
            http.disconnect();
        }
    }

    private static HttpURLConnection open(boolean https, String host, String path, String method,
                                          List<HttpHeaders> headers) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL((https ? "https://" : "http://") + host + path)
                .openConnection();
        http.setRequestMethod(method);
        http.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(TIMEOUT));
        http.setReadTimeout((int) TimeUnit.SECONDS.toMillis(TIMEOUT));
        if (headers != null) for (HttpHeaders header : headers) http.setRequestProperty(header.getName(), header.getValue());
        return http;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex, as the sync record stores SHA-1s. */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        return out.toString();
    }
}
