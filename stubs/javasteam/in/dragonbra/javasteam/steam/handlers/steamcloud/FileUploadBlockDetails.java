// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.List;

/** One HTTP request that sends bytes [blockOffset, blockOffset + blockLength) of a file; httpMethod 4 = PUT. */
public class FileUploadBlockDetails {
    private final String urlHost;
    private final String urlPath;
    private final boolean useHttps;
    private final int httpMethod;
    private final List<HttpHeaders> requestHeaders;
    private final long blockOffset;
    private final int blockLength;

    public FileUploadBlockDetails(String urlHost, String urlPath, boolean useHttps, int httpMethod,
                                  List<HttpHeaders> requestHeaders, long blockOffset, int blockLength) {
        this.urlHost = urlHost;
        this.urlPath = urlPath;
        this.useHttps = useHttps;
        this.httpMethod = httpMethod;
        this.requestHeaders = requestHeaders;
        this.blockOffset = blockOffset;
        this.blockLength = blockLength;
    }

    public String getUrlHost() { return urlHost; }
    public String getUrlPath() { return urlPath; }
    public boolean getUseHttps() { return useHttps; }
    public int getHttpMethod() { return httpMethod; }
    public List<HttpHeaders> getRequestHeaders() { return requestHeaders; }
    public long getBlockOffset() { return blockOffset; }
    public int getBlockLength() { return blockLength; }
}
