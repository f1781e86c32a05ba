// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.List;

/** An app's cloud files for the account. */
public class AppFileChangeList {
    private final List<AppFileInfo> files;
    private final List<String> pathPrefixes;

    public AppFileChangeList(List<AppFileInfo> files, List<String> pathPrefixes) {
        this.files = files;
        this.pathPrefixes = pathPrefixes;
    }

    public List<AppFileInfo> getFiles() { return files; }
    public List<String> getPathPrefixes() { return pathPrefixes; }
}
