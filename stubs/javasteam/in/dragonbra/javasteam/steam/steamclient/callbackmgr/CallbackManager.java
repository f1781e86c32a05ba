// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.steamclient.callbackmgr;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;
import in.dragonbra.javasteam.util.compat.Consumer;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Takes the callbacks a SteamClient posts and hands each to the subscribers of its class. */
public class CallbackManager {
    private final SteamClient client;
    private final List<Object[]> subscribers = new CopyOnWriteArrayList<>(); // {Class, Consumer}

    public CallbackManager(SteamClient client) {
        this.client = client;
    }

    /** Calls {@code handler} for every callback of {@code type}; closing the result unsubscribes. */
    public <T extends CallbackMsg> Closeable subscribe(Class<? extends T> type, Consumer<T> handler) {
        Object[] entry = {type, handler};
        subscribers.add(entry);
        return () -> subscribers.remove(entry);
    }

    /** Waits up to {@code timeoutMillis} for one callback and runs its subscribers; false when none came. */
    @SuppressWarnings("unchecked")
    public boolean runWaitCallbacks(long timeoutMillis) {
        CallbackMsg msg;
        try {
            msg = client.takeCallback(timeoutMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (msg == null) return false;
        for (Object[] entry : subscribers)
            if (((Class<?>) entry[0]).isInstance(msg)) ((Consumer<CallbackMsg>) entry[1]).accept(msg);
        return true;
    }
}
