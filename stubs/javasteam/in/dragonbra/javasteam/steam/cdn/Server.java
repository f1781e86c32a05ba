// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.cdn;

/** A content server that depot manifests and chunks come from. */
public class Server {
    public enum ConnectionProtocol { HTTP, HTTPS }

    private final String host;
    private final String type;
    private final ConnectionProtocol protocol;
    private final float weightedLoad;

    public Server(String host, String type, ConnectionProtocol protocol, float weightedLoad) {
        this.host = host;
        this.type = type;
        this.protocol = protocol;
        this.weightedLoad = weightedLoad;
    }

    public String getHost() { return host; }
    public String getType() { return type; }
    public ConnectionProtocol getProtocol() { return protocol; }
    public float getWeightedLoad() { return weightedLoad; }
    /** The stand-in's servers are for everyone. */
    public boolean getSteamChinaOnly() { return false; }
    /** Empty: every app. */
    public int[] getAllowedAppIds() { return new int[0]; }
}
