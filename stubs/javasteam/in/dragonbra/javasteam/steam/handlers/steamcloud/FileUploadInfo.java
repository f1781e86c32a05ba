// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.List;

/** The requests that carry a file's bytes to the cloud. */
public class FileUploadInfo {
    private final List<FileUploadBlockDetails> blockRequests;

    public FileUploadInfo(List<FileUploadBlockDetails> blockRequests) {
        this.blockRequests = blockRequests;
    }

    public List<FileUploadBlockDetails> getBlockRequests() { return blockRequests; }
}
