// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.handlers.steamcloud;

import java.util.List;

/** Where to GET a cloud file; the body is a zip with one entry when fileSize differs from rawFileSize. */
public class FileDownloadInfo {
    private final int fileSize;
    private final int rawFileSize;
    private final String urlHost;
    private final String urlPath;
    private final boolean useHttps;
    private final List<HttpHeaders> requestHeaders;

    public FileDownloadInfo(int fileSize, int rawFileSize, String urlHost, String urlPath, boolean useHttps,
                            List<HttpHeaders> requestHeaders) {
        this.fileSize = fileSize;
        this.rawFileSize = rawFileSize;
        this.urlHost = urlHost;
        this.urlPath = urlPath;
        this.useHttps = useHttps;
        this.requestHeaders = requestHeaders;
    }

    public int getFileSize() { return fileSize; }
    public int getRawFileSize() { return rawFileSize; }
    public String getUrlHost() { return urlHost; }
    public String getUrlPath() { return urlPath; }
    public boolean getUseHttps() { return useHttps; }
    public List<HttpHeaders> getRequestHeaders() { return requestHeaders; }
}
