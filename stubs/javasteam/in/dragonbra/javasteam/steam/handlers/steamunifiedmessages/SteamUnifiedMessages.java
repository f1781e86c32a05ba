// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamunifiedmessages;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.steam.steamclient.SteamClient;

/** Calls Steam's services (e.g. rpc.service.Cloud) for the client. */
public class SteamUnifiedMessages extends ClientMsgHandler {

    public <T extends UnifiedService> T createService(Class<T> serviceClass) {
        try {
            return serviceClass.getConstructor(SteamUnifiedMessages.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No service " + serviceClass.getName(), e);
        }
    }

    /** The client the services run on. */
    public SteamClient getClient() {
        return client;
    }
}
