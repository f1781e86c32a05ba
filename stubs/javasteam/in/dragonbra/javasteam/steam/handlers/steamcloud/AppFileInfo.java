// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.Date;

/** One cloud file in a listing; its full name is the listing's prefix at pathPrefixIndex plus the filename. */
public class AppFileInfo {
    private final String filename;
    private final byte[] shaFile;
    private final Date timestamp;
    private final int pathPrefixIndex;

    public AppFileInfo(String filename, byte[] shaFile, Date timestamp, int pathPrefixIndex) {
        this.filename = filename;
        this.shaFile = shaFile;
        this.timestamp = timestamp;
        this.pathPrefixIndex = pathPrefixIndex;
    }

    public String getFilename() { return filename; }
    public byte[] getShaFile() { return shaFile; }
    public Date getTimestamp() { return timestamp; }
    public int getPathPrefixIndex() { return pathPrefixIndex; }
}
