// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamapps;

import in.dragonbra.javasteam.types.KeyValue;

/** An app's product info. */
public class PICSProductInfo {
    private final KeyValue keyValues;

    public PICSProductInfo(KeyValue keyValues) {
        this.keyValues = keyValues;
    }

    public KeyValue getKeyValues() { return keyValues; }
}
