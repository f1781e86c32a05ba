// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages;

/** Base of the generated service classes (rpc.service.*). */
public abstract class UnifiedService {
    protected final SteamUnifiedMessages unifiedMessages;

    public UnifiedService(SteamUnifiedMessages unifiedMessages) {
        this.unifiedMessages = unifiedMessages;
    }
}
