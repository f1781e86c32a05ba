package dev.valledex.launcher;

import in.dragonbra.javasteam.enums.EDepotFileFlag;
import in.dragonbra.javasteam.enums.EResult;
import in.dragonbra.javasteam.steam.cdn.Client;
import in.dragonbra.javasteam.steam.cdn.Server;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo;
import in.dragonbra.javasteam.steam.handlers.steamapps.PICSRequest;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.DepotKeyCallback;
import in.dragonbra.javasteam.steam.handlers.steamapps.callback.PICSProductInfoCallback;
import in.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.AsyncJobMultiple;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;
import in.dragonbra.javasteam.types.FileData;
import in.dragonbra.javasteam.types.KeyValue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.future.FutureKt;

/**
 * Downloads a Steam app's Windows depots from Steam's content servers.
 *
 * How it works:
 *
 *  1. PICS (SteamApps.picsGetProductInfo) lists the app's depots and, for each,
 *     a public "manifest id".
 *  2. SteamApps.getDepotDecryptionKey hands back the key that depot's files are
 *     encrypted with, if the account owns it.
 *  3. The manifest lists every file, and every chunk of every file.
 *  4. The CDN client downloads chunks from Steam's content servers and decrypts them.
 */
final class SteamDepot {

    /**
     * Static helpers only; never instantiated.
     */
    private SteamDepot() {}

    static final class NotOwnedException extends Exception {
        NotOwnedException(String message) { super(message); }
    }

    /** Receives progress so the caller can show something to the user. */
    interface Listener {
        void status(String message);
        void progress(long done, long total);
        /**
         * Polled between steps and by download workers; returning true stops the download with a
         * CancellationException.
         */
        boolean cancelled();
    }

    interface Filter {
        /**
         * Receives the manifest path with backslashes turned into forward slashes, relative to the
         * output folder.
         */
        boolean wants(String relativePath);
    }

    /**
     * Downloads one depot (or every Windows depot when {@code depotId} is 0)
     * from the already-logged-in {@code session} into {@code output}.
     *
     * @return how many files are in place, including ones that were already complete
     */
    static int download(SteamSession session, int appId, int depotId, Filter filter,
                        File output, Listener listener) throws Exception {
        final SteamClient client = session.client();
        final SteamApps apps = client.getHandler(SteamApps.class);
        final SteamContent content = client.getHandler(SteamContent.class);
        // Coroutine scope for SteamContent calls; cancelled in the finally block so nothing
        // outlives this call.
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        Client cdn = new Client(client);
        try {
            listener.status("Asking Steam about the files…");

            // 1. Which depots belong to this app, and where their manifests are.
            Long appToken = apps.picsGetAccessTokens(appId)
                    .toFuture().get(TIMEOUT, TimeUnit.SECONDS)
                    .getAppTokens().get(appId);
            // Without an access token, PICS is asked with token 0.
            long token = appToken != null ? appToken : 0L;
            AsyncJobMultiple.ResultSet<PICSProductInfoCallback> info =
                    apps.picsGetProductInfo(new PICSRequest(appId, token))
                            .toFuture().get(TIMEOUT, TimeUnit.SECONDS);
            PICSProductInfo product = null;
            // If several callbacks carry the app, the last one wins.
            for (PICSProductInfoCallback callback : info.getResults()) {
                if (callback.getApps().containsKey(appId)) {
                    product = callback.getApps().get(appId);
                }
            }
            if (product == null) throw new IOException("Steam did not return the app's details.");

            List<long[]> depots = new ArrayList<>(); // {depotId, manifestId}
            for (KeyValue depot : product.getKeyValues().get("depots").getChildren()) {
                int id;
                try { id = Integer.parseInt(depot.getName()); }
                catch (Exception ignored) { continue; }
                // A depotId of 0 keeps every depot; otherwise only the requested one passes.
                if (depotId != 0 && id != depotId) continue;
                KeyValue manifests = depot.get("manifests").get("public");
                long manifestId = manifests.get("gid").asLong(0);
                // Older layouts hold the manifest id directly as the value of "public" instead of
                // under "gid".
                if (manifestId == 0) manifestId = manifests.asLong(0);
                String osList = depot.get("config").get("oslist").asString();
                // Log what Steam says about this depot.
                StringBuilder config = new StringBuilder();
                for (KeyValue kv : depot.get("config").getChildren())
                    config.append(' ').append(kv.getName()).append('=').append(kv.getValue());
                LauncherLog.log("Steam depot " + id + ": manifest " + manifestId + config);
                // Skip depots outside the global realm.
                String realm = depot.get("config").get("realm").asString();
                if (realm != null && !realm.isEmpty() && !realm.equals("steamglobal")) continue;
                // Keep only depots with a manifest that run on Windows (an empty list
                // means it runs anywhere, and is kept).
                if (manifestId == 0) continue;
                // A substring test, so any oslist mentioning "windows" passes.
                if (osList != null && !osList.isEmpty() && !osList.contains("windows")) continue;
                depots.add(new long[]{id, manifestId});
            }
            if (depots.isEmpty()) throw new IOException("The app has no Windows download on Steam.");

            int downloaded = 0;
            boolean owned = false;
            for (long[] entry : depots) {
                int id = (int) entry[0];
                long manifestId = entry[1];

                // 2. Prove ownership and get the decryption key.
                DepotKeyCallback keyCallback = apps.getDepotDecryptionKey(id, appId)
                        .toFuture().get(TIMEOUT, TimeUnit.SECONDS);
                // A refused key skips only this depot; NotOwnedException is raised only when no
                // depot got a key.
                if (keyCallback.getResult() != EResult.OK) continue; // not ours

                // 3. Which content servers to ask.
                List<Server> servers = usable(
                        FutureKt.asCompletableFuture(content.getServersForSteamPipe(null, null, scope))
                                .get(TIMEOUT, TimeUnit.SECONDS), appId);
                if (servers.isEmpty()) throw new IOException("Steam named no content servers.");

                // A missing request code is sent as 0.
                Long requestCode = FutureKt.asCompletableFuture(
                        content.getManifestRequestCode(id, appId, manifestId, "public", null, scope))
                        .get(TIMEOUT, TimeUnit.SECONDS);

                // 4. The manifest itself - what is in the game and how to cut it up.
                // Step past failing servers instead of giving up on the first.
                DepotManifest manifest = null;
                Exception last = null;
                // Each attempt uses the next server in load order, so at most min(server count,
                // TRIES) servers are asked.
                for (int attempt = 0; attempt < Math.min(servers.size(), TRIES) && manifest == null; attempt++) {
                    check(listener);
                    try {
                        manifest = cdn.downloadManifestFuture(
                                id, manifestId, requestCode == null ? 0L : requestCode,
                                servers.get(attempt), keyCallback.getDepotKey())
                                .get(TIMEOUT, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        last = e;
                    }
                }
                // Rethrows the last server's error so the caller sees a real cause.
                if (manifest == null) throw last != null ? last : new IOException("No manifest");

                downloaded += fetch(cdn, id, keyCallback.getDepotKey(), servers, manifest,
                        filter, output, listener);
                owned = true;
            }
            if (!owned) {
                throw new NotOwnedException("This Steam account does not own it.");
            }
            return downloaded;
        } finally {
            // Runs on success, failure and cancellation alike.
            cdn.close();
            CoroutineScopeKt.cancel(scope, null);
        }
    }

    /**
     * Narrows Steam's list of content servers to HTTPS CDN or SteamCache servers
     * that are not China-only and serve this app, lightest-loaded first. Falls back
     * to the whole list when none qualify.
     */
    private static List<Server> usable(List<Server> servers, int appId) {
        List<Server> usable = new ArrayList<>();
        if (servers == null) return usable;
        for (Server server : servers) {
            String type = server.getType();
            if (!"SteamCache".equals(type) && !"CDN".equals(type)) continue;
            if (server.getSteamChinaOnly()) continue;
            if (server.getProtocol() != Server.ConnectionProtocol.HTTPS) continue;
            int[] apps = server.getAllowedAppIds();
            if (apps != null && apps.length > 0) {
                boolean allowed = false;
                for (int id : apps) if (id == appId) { allowed = true; break; }
                if (!allowed) continue;
            }
            usable.add(server);
        }
        // When nothing passes the filters, every server is used, including HTTP and China-only
        // ones.
        if (usable.isEmpty()) usable.addAll(servers);
        // Ascending weighted load, so index 0 is the lightest; manifest attempts and chunk
        // round-robin both start there.
        usable.sort((a, b) -> Float.compare(a.getWeightedLoad(), b.getWeightedLoad()));
        StringBuilder log = new StringBuilder();
        for (Server server : usable) {
            log.append(log.length() == 0 ? "" : ", ")
                    .append(server.getHost()).append(" (").append(server.getType()).append(")");
        }
        LauncherLog.log("Steam content servers: " + log);
        return usable;
    }

    private static void check(Listener listener) {
        // Interrupts are honoured too, so shutdownNow stops workers between tries.
        if (listener.cancelled() || Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /** Whether the manifest marks this entry as a directory; false if the flags can't be read. */
    private static boolean isDirectory(FileData fileData) {
        try {
            return fileData.getFlags().contains(
                    EDepotFileFlag.Directory);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Downloads the selected files of one depot into {@code output}. */
    private static int fetch(Client cdn, int depotId, byte[] depotKey, List<Server> servers,
                             DepotManifest manifest, Filter filter, File output,
                             Listener listener) throws Exception {
        // Create directories right away and build the work list
        List<FileData> work = new ArrayList<>();
        long total = 0;
        for (FileData file : manifest.getFiles()) {
            String path = file.getFileName().replace('\\', '/');
            // Entries that could escape the output folder are dropped silently.
            if (path.contains("../") || path.startsWith("/")) continue; // never leave the folder
            if (isDirectory(file)) { new File(output, path).mkdirs(); continue; }
            if (!filter.wants(path)) continue;
            // Only the first five selected files are logged.
            if (work.size() < 5) LauncherLog.log("Steam depot " + depotId + ": " + path + " (" + file.getTotalSize() + " bytes)");
            work.add(file);
            total += file.getTotalSize();
        }

        // Skip files that are already complete
        AtomicLong done = new AtomicLong();
        List<FileData> pending = new ArrayList<>();
        int skipped = 0;
        long pendingBytes = 0;
        for (FileData file : work) {
            File target = new File(output, file.getFileName().replace('\\', '/'));
            // Completeness is judged by size alone; contents are not hashed here.
            if (target.isFile() && target.length() == file.getTotalSize()) {
                done.addAndGet(file.getTotalSize());
                skipped++;
            } else {
                pending.add(file);
                pendingBytes += file.getTotalSize();
            }
        }
        listener.progress(done.get(), total);
        if (pending.isEmpty()) return skipped;

        output.mkdirs();
        // Require 256 MB spare beyond what is still to download: refuse up front.
        long freeSpace = output.getUsableSpace();
        // A usable space of 0 means unknown and does not block. Example: 1 GB pending needs at
        // least 1.25 GB free.
        if (freeSpace > 0 && freeSpace < pendingBytes + 256 * 1024 * 1024L) {
            throw new IOException("Not enough free space: " + megabytes(pendingBytes)
                    + " still to download, " + megabytes(freeSpace) + " free.");
        }

        AtomicInteger serverIdx = new AtomicInteger();
        AtomicReference<Exception> abort = new AtomicReference<>();
        AtomicInteger filesDone = new AtomicInteger();

        // Bound how many files have data in flight at once.
        Semaphore filesOpen = new Semaphore(OPEN_FILES);
        ExecutorService pool = Executors.newFixedThreadPool(WORKERS, r -> {
            Thread t = new Thread(r, "SteamDepot");
            t.setDaemon(true);
            return t;
        });
        try {
            for (FileData file : pending) {
                // Short polls keep cancellation and worker failures visible while every file slot
                // is taken.
                while (!filesOpen.tryAcquire(200, TimeUnit.MILLISECONDS)) {
                    check(listener);
                    if (abort.get() != null) throw abort.get();
                }
                check(listener);
                if (abort.get() != null) throw abort.get();
                final String path = file.getFileName().replace('\\', '/');
                final File target = new File(output, path);
                // Data goes to a .part file that is renamed only when every chunk is written, so a
                // target with the right size is never half-written.
                final File temp = new File(output, path + ".part");
                final File parent = target.getParentFile();
                if (parent != null) parent.mkdirs();
                listener.status(shortName(path));

                final RandomAccessFile stream = new RandomAccessFile(temp, "rw");
                // Existing .part data lets chunk() keep chunks whose SHA-1 already matches.
                final boolean partial = stream.length() > 0;
                // Fixed length so positioned writes land inside the file and it ends at the exact
                // manifest size.
                try {
                    if (stream.length() != file.getTotalSize()) stream.setLength(file.getTotalSize());
                } catch (IOException e) {
                    stream.close();
                    throw e;
                }
                final FileChannel channel = stream.getChannel();

                List<ChunkData> chunks = file.getChunks();
                AtomicInteger pendingChunks = new AtomicInteger(chunks.size());
                // Run exactly once per file, by whichever thread writes its last chunk.
                final Runnable finishFile = () -> {
                    try {
                        // Write the file out for real before it gets its real name.
                        channel.force(false);
                        stream.close();
                        // The old target goes first so the rename does not collide with it.
                        target.delete();
                        if (!temp.renameTo(target)) {
                            throw new IOException("Could not save " + path);
                        }
                        filesDone.incrementAndGet();
                    } catch (Exception e) {
                        abort.compareAndSet(null, e);
                    } finally {
                        filesOpen.release(); // file is closed: hand the slot back
                    }
                };
                // An empty file has no chunk tasks, so it is finished here and its slot freed.
                if (chunks.isEmpty()) { finishFile.run(); continue; }
                for (ChunkData chunk : chunks) {
                    final long finalTotal = total;
                    pool.execute(() -> {
                        try {
                            if (abort.get() != null) return;
                            chunk(cdn, depotId, depotKey, servers, serverIdx, chunk, channel,
                                    partial, listener);
                            listener.progress(done.addAndGet(chunk.getUncompressedLength()), finalTotal);
                        } catch (Exception e) {
                            abort.compareAndSet(null, e);
                        } catch (Throwable e) {
                            // OutOfMemoryError and friends: record them so the download stops.
                            abort.compareAndSet(null, new IOException(String.valueOf(e)));
                        } finally {
                            // The last chunk task for a file closes it. After an abort the .part
                            // file stays, without a rename, for a later resume.
                            if (pendingChunks.decrementAndGet() == 0) {
                                if (abort.get() == null) {
                                    finishFile.run(); // closes the file, takes the slot back
                                } else {
                                    try { stream.close(); } catch (IOException ignored) { }
                                    filesOpen.release();
                                }
                            }
                        }
                    });
                }
            }
            // Wait until every file has been released again.
            while (!filesOpen.tryAcquire(OPEN_FILES, 200, TimeUnit.MILLISECONDS)) {
                if (listener.cancelled()) abort.compareAndSet(null, new CancellationException()); // keep polling to drain workers
            }
            if (abort.get() != null) throw abort.get();
            return skipped + filesDone.get();
        } finally {
            // Interrupts any worker still sleeping or waiting. Chunk tasks that never started run
            // here, see the abort and close their files.
            abort.compareAndSet(null, new CancellationException());
            for (Runnable queued : pool.shutdownNow()) queued.run(); // stop workers
        }
    }

    /** Worker threads downloading chunks. */
    private static final int WORKERS = 8;
    /** Tries per chunk. */
    private static final int CHUNK_TRIES = 10;
    /** Servers tried at most for a manifest. */
    private static final int TRIES = 6;
    /**
     * Seconds allowed for each Steam, manifest or chunk request.
     */
    private static final long TIMEOUT = 60;
    /** Files with data in flight at once. */
    private static final int OPEN_FILES = 16;

    /** Downloads, decrypts and writes ONE chunk to the right place in the file. */
    private static void chunk(Client cdn, int depotId, byte[] depotKey, List<Server> servers,
                              AtomicInteger serverIdx, ChunkData chunk, FileChannel channel,
                              boolean partial, Listener listener) throws Exception {
        final int uncompressed = chunk.getUncompressedLength();
        // The download writes into this buffer, so it must fit the larger of the compressed and
        // decrypted sizes.
        byte[] buffer = new byte[Math.max(uncompressed, chunk.getCompressedLength())];
        // A half-finished file from an earlier attempt is still here; if this chunk is
        // already in it with the right SHA-1, it isn't downloaded again.
        if (partial && chunk.getChunkID() != null) {
            java.nio.ByteBuffer old = java.nio.ByteBuffer.wrap(buffer, 0, uncompressed);
            long at = chunk.getOffset();
            // Reads until the chunk's range is full or the file ends; a short read leaves data
            // remaining and forces a download.
            while (old.hasRemaining() && channel.read(old, old.position() + at) > 0) { }
            if (!old.hasRemaining()) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                digest.update(buffer, 0, uncompressed);
                // The chunk id is the SHA-1 of the uncompressed data, so a match means this region
                // is already correct.
                if (java.util.Arrays.equals(digest.digest(), chunk.getChunkID())) return;
            }
        }
        Exception lastError = null;
        for (int attempt = 0; attempt < CHUNK_TRIES; attempt++) {
            check(listener);
            // Round-robin shared by all workers spreads chunks over servers; floorMod keeps the
            // index valid after the counter overflows.
            Server server = servers.get(Math.floorMod(serverIdx.getAndIncrement(), servers.size()));
            try {
                int length = cdn.downloadDepotChunkFuture(depotId, chunk, server,
                        buffer, depotKey).get(TIMEOUT, TimeUnit.SECONDS);
                // A short chunk would leave stale bytes in its region, so it counts as a failed
                // try.
                if (length != uncompressed) {
                    throw new IOException("A chunk came back with the wrong length");
                }
                // FileChannel is thread-safe for positioned writes; each chunk has its own region
                java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(buffer, 0, length);
                long offset = chunk.getOffset();
                while (buf.hasRemaining()) {
                    channel.write(buf, buf.position() + offset);
                }
                return;
            } catch (InterruptedException | CancellationException e) {
                // Interrupts from shutdownNow are reported as cancellation and not retried.
                throw new CancellationException();
            } catch (Exception e) {
                lastError = e;
                // Log each failed try, then back off before the next server.
                LauncherLog.log("  chunk try " + (attempt + 1) + "/" + CHUNK_TRIES
                        + " on " + server.getHost() + ": " + lastError);
                // Waits 500, 1000, 2000, 4000 and 8000 ms, then 10 s for every later try.
                try { Thread.sleep(Math.min(500L << attempt, 10_000L)); }
                catch (InterruptedException interrupted) { throw new CancellationException(); }
            }
        }
        throw lastError != null ? lastError : new IOException("A chunk could not be downloaded");
    }

    private static String shortName(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    static String megabytes(long bytes) {
        if (bytes >= 1024L * 1024 * 1024)
            return String.format(java.util.Locale.ROOT, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
        // Example: 1536 MB prints "1.50 GB"; 300 MB prints "300 MB".
        return String.format(java.util.Locale.ROOT, "%.0f MB", bytes / (1024.0 * 1024));
    }
}
