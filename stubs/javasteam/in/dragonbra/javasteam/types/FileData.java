// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.types;

import in.dragonbra.javasteam.enums.EDepotFileFlag;

import java.util.EnumSet;
import java.util.List;

/** One entry of a depot manifest: a folder, or a file and its chunks. */
public class FileData {
    private final String fileName;
    private final EnumSet<EDepotFileFlag> flags;
    private final long totalSize;
    private final List<ChunkData> chunks;

    public FileData(String fileName, EnumSet<EDepotFileFlag> flags, long totalSize, List<ChunkData> chunks) {
        this.fileName = fileName;
        this.flags = flags;
        this.totalSize = totalSize;
        this.chunks = chunks;
    }

    /** The path in the depot, with backslashes as Windows depots have them. */
    public String getFileName() { return fileName; }
    public EnumSet<EDepotFileFlag> getFlags() { return flags; }
    public long getTotalSize() { return totalSize; }
    public List<ChunkData> getChunks() { return chunks; }
}
