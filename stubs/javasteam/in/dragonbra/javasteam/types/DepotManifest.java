// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.types;

import java.util.ArrayList;

/** Every file of one depot version. */
public class DepotManifest {
    private final ArrayList<FileData> files;

    public DepotManifest(ArrayList<FileData> files) {
        this.files = files;
    }

    public ArrayList<FileData> getFiles() { return files; }
}
