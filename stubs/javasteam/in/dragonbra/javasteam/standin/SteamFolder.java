// Stand-in for Steam's servers behind the JavaSteam 1.8.0 replacement in stubs/javasteam (not a JavaSteam
// class): a plain folder named by the system property "steam.standin", filled by a test or a person.
package in.dragonbra.javasteam.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.steam.handlers.steamcloud.AppFileChangeList;
import in.dragonbra.javasteam.steam.handlers.steamcloud.AppFileInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileDownloadInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileUploadBlockDetails;
import in.dragonbra.javasteam.steam.handlers.steamcloud.FileUploadInfo;
import in.dragonbra.javasteam.steam.handlers.steamcloud.HttpHeaders;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The folder's layout:
 * <pre>
 *   accounts/NAME.properties  password=..., guard=none|email|device|confirm, code=CODE (email or device guard),
 *                             email=DOMAIN (shown with an email code), apps=OWNED_APP_ID,OWNED_APP_ID...
 *   tokens/TOKEN              the account name; written at each sign-in, delete it to revoke the token
 *   sessions/CLIENT_ID        made empty when a sign-in starts; writing an account name into it approves
 *                             a QR sign-in (or a "confirm" account's sign-in) as that account, deleting
 *                             it declines
 *   apps/APP_ID.txt           product info key values, one "key/key/key=value" a line, e.g.
 *                             depots/2416451/manifests/public/gid=42 and depots/2416451/config/oslist=windows
 *   depots/DEPOT_ID/...       the depot's files; manifests cut each into 1 MiB chunks named by their SHA-1
 *   cdn-delay-ms              optional: milliseconds each chunk takes to arrive (a slow link)
 *   cloud/NAME/APP_ID/CLOUD_NAME   the cloud's files (e.g. %WinAppDataLocalLow%Game/Save/profile.rsf);
 *                             a file's time is its cloud timestamp
 * </pre>
 * Cloud downloads and uploads go over an HTTP server on loopback, as the real ones go to Steam's hosts.
 */
public final class SteamFolder {
    private static final int CHUNK = 1 << 20;
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The account each client is logged on as. */
    private static final Map<SteamClient, String> SIGNED_IN = Collections.synchronizedMap(new WeakHashMap<>());
    /** Open upload batches: id -> "ACCOUNT/APP_ID". */
    private static final Map<Long, String> BATCHES = new ConcurrentHashMap<>();
    /** Uploads begun and not yet committed: "ACCOUNT/APP_ID/NAME" -> upload. */
    private static final Map<String, Upload> UPLOADS = new ConcurrentHashMap<>();
    /** URL paths the HTTP server answers: path -> {header value, method, body or upload, offset}. */
    private static final Map<String, Object[]> TICKETS = new ConcurrentHashMap<>();
    private static final String AUTH_HEADER = "x-steam-cloud-auth";
    private static HttpServer server;

    private SteamFolder() {}

    private static final class Upload {
        final byte[] data;
        final byte[] sha;
        final long time;
        final long batch;
        int blocksLeft;

        Upload(byte[] data, byte[] sha, long time, long batch) {
            this.data = data;
            this.sha = sha;
            this.time = time;
            this.batch = batch;
        }
    }

    public static File root() {
        String path = System.getProperty("steam.standin");
        if (path == null) throw new IllegalStateException("No Steam stand-in folder: set -Dsteam.standin=FOLDER");
        return new File(path);
    }

    // ---- accounts, tokens, sign-in sessions ----

    /** The account's settings, or null when there is no such account. */
    public static Properties account(String name) {
        if (name == null || !name.matches("[A-Za-z0-9_@-][A-Za-z0-9_.@-]*")) return null;
        File file = new File(root(), "accounts/" + name + ".properties");
        if (!file.isFile()) return null;
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return props;
    }

    public static boolean owns(String account, int appId) {
        Properties props = account(account);
        return props != null && Arrays.asList(props.getProperty("apps", "").split("\\s*,\\s*"))
                .contains(String.valueOf(appId));
    }

    public static String issueToken(String account) throws IOException {
        String token = hex(random(32));
        File file = new File(root(), "tokens/" + token);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), account);
        return token;
    }

    /** The account a refresh token was issued to, or null when Steam does not know it (or revoked it). */
    public static String tokenAccount(String token) {
        try {
            File file = new File(root(), "tokens/" + token);
            return token.matches("[0-9a-f]+") && file.isFile() ? Files.readString(file.toPath()).trim() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static long newSession() {
        long id = RANDOM.nextLong() & Long.MAX_VALUE;
        File file = sessionFile(id);
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Could not start a sign-in session", e);
        }
        return id;
    }

    /** The account name written into the session's file, or null while nobody approved it. */
    public static String approvedBy(long id) throws IOException {
        File file = sessionFile(id);
        // A deleted file is a sign-in declined (or a stand-in folder gone).
        if (!file.isFile()) throw new IOException("The sign-in session ended: Expired");
        String name = Files.readString(file.toPath()).trim();
        return name.isEmpty() ? null : name;
    }

    public static void endSession(long id) {
        sessionFile(id).delete();
    }

    private static File sessionFile(long id) {
        return new File(root(), "sessions/" + id);
    }

    public static void signIn(SteamClient client, String account) {
        SIGNED_IN.put(client, account);
    }

    public static void signOut(SteamClient client) {
        SIGNED_IN.remove(client);
    }

    /** The account the client is logged on as; Steam refuses these requests otherwise. */
    public static String loggedOn(SteamClient client) {
        String account = SIGNED_IN.get(client);
        if (account == null || !client.isConnected()) throw new IllegalStateException("Not logged on to Steam");
        return account;
    }

    // ---- apps and depots ----

    public static long appToken(String account, int appId) {
        return derive("token", account, appId) & Long.MAX_VALUE;
    }

    /** The code that unlocks a manifest; never 0. */
    public static long manifestCode(int depotId, long manifestId) {
        return derive("manifest", depotId, manifestId) | 1L;
    }

    public static byte[] depotKey(int depotId) {
        return sha256("depot-key/" + root().getAbsolutePath() + "/" + depotId);
    }

    public static void checkKey(int depotId, byte[] key) throws IOException {
        if (key == null || !Arrays.equals(key, depotKey(depotId)))
            throw new IOException("Could not decrypt depot " + depotId + ": wrong depot key");
    }

    /** The app's product info from apps/APP_ID.txt, or null when Steam does not know the app. */
    public static KeyValue productInfo(int appId) {
        File file = new File(root(), "apps/" + appId + ".txt");
        if (!file.isFile()) return null;
        KeyValue root = new KeyValue("appinfo", null);
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                int eq = line.indexOf('=');
                if (line.isBlank() || line.startsWith("#") || eq < 0) continue;
                KeyValue node = root;
                for (String key : line.substring(0, eq).trim().split("/")) {
                    KeyValue child = node.get(key);
                    if (child == KeyValue.INVALID) node.getChildren().add(child = new KeyValue(key, null));
                    node = child;
                }
                node.setValue(line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable product info " + file, e);
        }
        return root;
    }

    /** Builds the manifest of depots/DEPOT_ID and records where each chunk's bytes are in {@code chunks}. */
    public static DepotManifest manifest(int depotId, Map<String, Object[]> chunks) throws IOException {
        Path dir = new File(root(), "depots/" + depotId).toPath();
        if (!Files.isDirectory(dir)) throw new IOException("HTTP 404: no manifest for depot " + depotId);
        ArrayList<FileData> files = new ArrayList<>();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(dir)) {
            paths = walk.filter(p -> !p.equals(dir)).sorted().collect(java.util.stream.Collectors.toList());
        }
        byte[] buffer = new byte[CHUNK];
        for (Path path : paths) {
            // Windows depots name files with backslashes.
            String name = dir.relativize(path).toString().replace('/', '\\');
            File file = path.toFile();
            if (file.isDirectory()) {
                files.add(new FileData(name, EnumSet.of(EDepotFileFlag.Directory), 0, Collections.emptyList()));
                continue;
            }
            List<ChunkData> list = new ArrayList<>();
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                for (long offset = 0; offset < file.length(); offset += CHUNK) {
                    int length = (int) Math.min(CHUNK, file.length() - offset);
                    in.readFully(buffer, 0, length);
                    byte[] id = sha1(buffer, length);
                    list.add(new ChunkData(id, offset, length, length));
                    chunks.putIfAbsent(hex(id), new Object[]{file, offset});
                }
            }
            files.add(new FileData(name, EnumSet.noneOf(EDepotFileFlag.class), file.length(), list));
        }
        return new DepotManifest(files);
    }

    /** Reads a chunk's bytes into {@code destination}, after the optional cdn-delay-ms; returns their length. */
    public static int readChunk(File file, long offset, ChunkData chunk, byte[] destination)
            throws IOException, InterruptedException {
        File delay = new File(root(), "cdn-delay-ms");
        if (delay.isFile()) Thread.sleep(Long.parseLong(Files.readString(delay.toPath()).trim()));
        int length = chunk.getUncompressedLength();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            in.readFully(destination, 0, length);
        }
        if (!Arrays.equals(sha1(destination, length), chunk.getChunkID()))
            throw new IOException("The chunk's bytes do not match its id: the depot changed");
        return length;
    }

    // ---- cloud ----

    private static File cloudFile(String account, int appId, String name) {
        if (name.startsWith("/") || name.contains("\\") || Arrays.asList(name.split("/")).contains(".."))
            throw new IllegalArgumentException("Bad cloud file name " + name);
        return new File(root(), "cloud/" + account + "/" + appId + "/" + name);
    }

    /** Every cloud file of the app: prefixes are the folders, with the real SHA-1 and time of each file. */
    public static AppFileChangeList cloudList(String account, int appId) throws IOException {
        Path dir = new File(root(), "cloud/" + account + "/" + appId).toPath();
        List<AppFileInfo> files = new ArrayList<>();
        List<String> prefixes = new ArrayList<>();
        if (Files.isDirectory(dir)) try (Stream<Path> walk = Files.walk(dir)) {
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                String name = dir.relativize(path).toString();
                String prefix = name.substring(0, name.lastIndexOf('/') + 1);
                if (!prefixes.contains(prefix)) prefixes.add(prefix);
                byte[] bytes = Files.readAllBytes(path);
                files.add(new AppFileInfo(name.substring(prefix.length()), sha1(bytes, bytes.length),
                        new Date(path.toFile().lastModified() / 1000 * 1000), prefixes.indexOf(prefix)));
            }
        }
        return new AppFileChangeList(files, prefixes);
    }

    /** A one-time URL for the file's bytes, zipped when that makes them smaller. */
    public static FileDownloadInfo cloudDownload(String account, int appId, String name) throws IOException {
        File file = cloudFile(account, appId, name);
        if (!file.isFile()) throw new IOException("FileNotFound: " + name + " is not in the cloud");
        byte[] raw = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(raw);
        }
        byte[] body = zipped.size() < raw.length ? zipped.toByteArray() : raw;
        String secret = hex(random(16));
        return new FileDownloadInfo(body.length, raw.length, host(), ticket(secret, "GET", body, 0L), false,
                Collections.singletonList(new HttpHeaders(AUTH_HEADER, secret)));
    }

    public static long beginBatch(String account, int appId) {
        long id = RANDOM.nextLong() & Long.MAX_VALUE;
        BATCHES.put(id, account + "/" + appId);
        return id;
    }

    public static void endBatch(String account, long batchId) {
        String owner = BATCHES.remove(batchId);
        if (owner == null || !owner.startsWith(account + "/")) throw new IllegalStateException("No such upload batch");
    }

    private static void checkBatch(String account, int appId, long batchId) {
        if (!(account + "/" + appId).equals(BATCHES.get(batchId))) throw new IllegalStateException("No such upload batch");
    }

    /** Hands out one PUT per MiB of the file; the bytes are kept until the upload is committed. */
    public static FileUploadInfo beginUpload(String account, int appId, int fileSize, int rawFileSize, byte[] sha,
                                             Date time, String name, long batchId) throws IOException {
        checkBatch(account, appId, batchId);
        cloudFile(account, appId, name);
        if (fileSize != rawFileSize) throw new IllegalArgumentException("The stand-in takes files unzipped");
        Upload upload = new Upload(new byte[fileSize], sha, time.getTime(), batchId);
        List<FileUploadBlockDetails> blocks = new ArrayList<>();
        String secret = hex(random(16));
        for (long offset = 0; offset < fileSize; offset += CHUNK) {
            int length = (int) Math.min(CHUNK, fileSize - offset);
            blocks.add(new FileUploadBlockDetails(host(), ticket(secret, "PUT", upload, offset), false, 4,
                    Collections.singletonList(new HttpHeaders(AUTH_HEADER, secret)), offset, length));
        }
        upload.blocksLeft = blocks.size();
        UPLOADS.put(account + "/" + appId + "/" + name, upload);
        return new FileUploadInfo(blocks);
    }

    /** Keeps the uploaded file when every block came and the bytes have the SHA-1 named. */
    public static boolean commitUpload(String account, int appId, boolean succeeded, byte[] sha, String name)
            throws IOException {
        Upload upload = UPLOADS.remove(account + "/" + appId + "/" + name);
        if (upload == null || !succeeded || upload.blocksLeft > 0) return false;
        checkBatch(account, appId, upload.batch);
        byte[] real = sha1(upload.data, upload.data.length);
        if (!Arrays.equals(real, sha) || !Arrays.equals(real, upload.sha)) return false;
        File file = cloudFile(account, appId, name);
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        Files.write(part.toPath(), upload.data);
        part.setLastModified(upload.time);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** Deletes a cloud file; false when there was none. */
    public static boolean cloudDelete(String account, int appId, String name, long batchId) {
        if (batchId != 0) checkBatch(account, appId, batchId);
        return cloudFile(account, appId, name).delete();
    }

    // ---- the loopback HTTP server of cloud transfers ----

    private static String ticket(String secret, String method, Object payload, long offset) {
        String path = "/cloud/" + hex(random(12));
        TICKETS.put(path, new Object[]{secret, method, payload, offset});
        return path;
    }

    private static synchronized String host() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", SteamFolder::serve);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "steam-standin-http");
                t.setDaemon(true);
                return t;
            }));
            // Started from a daemon thread so the server's own thread is a daemon too and never holds a run open.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Answers a ticket's GET with its bytes, or stores a PUT block into its upload; each ticket works once. */
    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Object[] ticket = TICKETS.get(exchange.getRequestURI().getPath());
            if (ticket == null || !ticket[0].equals(exchange.getRequestHeaders().getFirst(AUTH_HEADER))
                    || !ticket[1].equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }
            TICKETS.remove(exchange.getRequestURI().getPath());
            if (ticket[2] instanceof byte[]) {
                byte[] body = (byte[]) ticket[2];
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                return;
            }
            Upload upload = (Upload) ticket[2];
            long offset = (Long) ticket[3];
            byte[] block = exchange.getRequestBody().readAllBytes();
            if (offset + block.length > upload.data.length || block.length != Math.min(CHUNK, upload.data.length - offset)) {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            System.arraycopy(block, 0, upload.data, (int) offset, block.length);
            synchronized (upload) {
                upload.blocksLeft--;
            }
            exchange.sendResponseHeaders(200, -1);
        }
    }

    // ---- helpers ----

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xFF));
        return out.toString();
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] sha1(byte[] bytes, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(bytes, 0, length);
            return digest.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A number derived from the folder and the values, so it is the same each time it is asked for. */
    private static long derive(String kind, Object a, Object b) {
        byte[] hash = sha256(kind + "/" + root().getAbsolutePath() + "/" + a + "/" + b);
        long value = 0;
        for (int i = 0; i < 8; i++) value = value << 8 | (hash[i] & 0xFF);
        return value;
    }
}
