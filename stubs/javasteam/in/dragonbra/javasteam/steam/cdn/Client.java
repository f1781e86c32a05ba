// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.cdn;

import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.types.ChunkData;
import in.dragonbra.javasteam.types.DepotManifest;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads manifests and chunks from content servers (here: built from and read out of depot folders). */
public class Client implements Closeable {
    /** Where each chunk id this client has seen in a manifest sits: hex id -> {file, offset}. */
    private final Map<String, Object[]> chunks = new ConcurrentHashMap<>();

    public Client(SteamClient steamClient) {
    }

    /** The depot folder's manifest; refused without a request code or with the wrong depot key. */
    public CompletableFuture<DepotManifest> downloadManifestFuture(int depotId, long manifestId, long manifestRequestCode,
                                                                   Server server, byte[] depotKey) {
        try {
            if (manifestRequestCode != SteamFolder.manifestCode(depotId, manifestId))
                throw new IOException("HTTP 401 from " + server.getHost() + ": manifest request code refused");
            SteamFolder.checkKey(depotId, depotKey);
            return CompletableFuture.completedFuture(SteamFolder.manifest(depotId, chunks));
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Writes the chunk's bytes into {@code destination}; completes with their length. */
    public CompletableFuture<Integer> downloadDepotChunkFuture(int depotId, ChunkData chunk, Server server,
                                                               byte[] destination, byte[] depotKey) {
        try {
            SteamFolder.checkKey(depotId, depotKey);
            if (destination.length < Math.max(chunk.getCompressedLength(), chunk.getUncompressedLength()))
                throw new IllegalArgumentException("The destination buffer is smaller than the chunk.");
            Object[] where = chunks.get(SteamFolder.hex(chunk.getChunkID()));
            if (where == null) throw new IOException("HTTP 404 from " + server.getHost() + ": no such chunk");
            return CompletableFuture.completedFuture(SteamFolder.readChunk((File) where[0], (Long) where[1], chunk, destination));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); // kept, so the caller sees it was stopped
            return CompletableFuture.failedFuture(e);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    @Override
    public void close() {
        chunks.clear();
    }
}
