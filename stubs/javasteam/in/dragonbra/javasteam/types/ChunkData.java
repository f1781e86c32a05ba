// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.types;

/** One piece of a depot file: its id is the SHA-1 of its bytes. */
public class ChunkData {
    private final byte[] chunkID;
    private final long offset;
    private final int compressedLength;
    private final int uncompressedLength;

    public ChunkData(byte[] chunkID, long offset, int compressedLength, int uncompressedLength) {
        this.chunkID = chunkID;
        this.offset = offset;
        this.compressedLength = compressedLength;
        this.uncompressedLength = uncompressedLength;
    }

    public byte[] getChunkID() { return chunkID; }
    public long getOffset() { return offset; }
    public int getCompressedLength() { return compressedLength; }
    public int getUncompressedLength() { return uncompressedLength; }
}
