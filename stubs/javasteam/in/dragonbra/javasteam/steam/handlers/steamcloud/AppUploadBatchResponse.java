// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamcloud;

/** A batch of cloud changes that was begun. */
public class AppUploadBatchResponse {
    private final long batchID;

    public AppUploadBatchResponse(long batchID) {
        this.batchID = batchID;
    }

    public long getBatchID() { return batchID; }
}
