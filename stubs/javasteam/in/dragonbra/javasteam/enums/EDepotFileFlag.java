// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.enums;

/** Flags of a file in a depot manifest. */
public enum EDepotFileFlag {
    Directory, // (64) the entry is a folder
}
