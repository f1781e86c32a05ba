// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.steamclient;

import in.dragonbra.javasteam.handlers.ClientMsgHandler;
import in.dragonbra.javasteam.standin.SteamFolder;
import in.dragonbra.javasteam.steam.authentication.SteamAuthentication;
import in.dragonbra.javasteam.steam.handlers.steamapps.SteamApps;
import in.dragonbra.javasteam.steam.handlers.steamcloud.SteamCloud;
import in.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent;
import in.dragonbra.javasteam.steam.handlers.steamunifiedmessages.SteamUnifiedMessages;
import in.dragonbra.javasteam.steam.handlers.steamuser.SteamUser;
import in.dragonbra.javasteam.steam.steamclient.callbackmgr.CallbackMsg;
import in.dragonbra.javasteam.steam.steamclient.callbacks.ConnectedCallback;
import in.dragonbra.javasteam.steam.steamclient.callbacks.DisconnectedCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One connection to Steam (here: to the stand-in folder), with its handlers and its queue of callbacks. */
public class SteamClient {
    private final LinkedBlockingQueue<CallbackMsg> callbacks = new LinkedBlockingQueue<>();
    private final Map<Class<?>, ClientMsgHandler> handlers = new ConcurrentHashMap<>();
    private final SteamAuthentication authentication = new SteamAuthentication(this);
    private volatile boolean connected;

    public SteamClient() {
        for (ClientMsgHandler handler : new ClientMsgHandler[]{new SteamUser(), new SteamApps(),
                new SteamContent(), new SteamCloud(), new SteamUnifiedMessages()}) {
            handler.setup(this);
            handlers.put(handler.getClass(), handler);
        }
    }

    public <T extends ClientMsgHandler> T getHandler(Class<T> type) {
        return type.cast(handlers.get(type));
    }

    public SteamAuthentication getAuthentication() {
        return authentication;
    }

    /** Connects in the background: ConnectedCallback follows, or DisconnectedCallback when Steam is unreachable. */
    public void connect() {
        connected = SteamFolder.root().isDirectory();
        postCallback(connected ? new ConnectedCallback() : new DisconnectedCallback());
    }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        SteamFolder.signOut(this);
        postCallback(new DisconnectedCallback());
    }

    public boolean isConnected() {
        return connected;
    }

    public void postCallback(CallbackMsg msg) {
        callbacks.add(msg);
    }

    /** The next posted callback, waiting up to {@code millis}; null when none came (used by CallbackManager). */
    public CallbackMsg takeCallback(long millis) throws InterruptedException {
        return callbacks.poll(millis, TimeUnit.MILLISECONDS);
    }
}
