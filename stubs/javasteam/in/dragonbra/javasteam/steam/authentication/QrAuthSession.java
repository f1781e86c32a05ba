// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.authentication;

import in.dragonbra.javasteam.steam.steamclient.SteamClient;

/** A sign-in by QR code: the Steam app scans the challenge URL and approves it. */
public class QrAuthSession extends AuthSession {
    private IChallengeUrlChanged challengeUrlChanged;

    QrAuthSession(SteamClient client, AuthSessionDetails details) {
        super(client, details, null);
    }

    /** The URL to show as a QR code; it names this session. */
    public String getChallengeUrl() {
        return "https://s.team/q/1/" + getClientID();
    }

    /** The stand-in never rotates the URL, so the listener is only kept. */
    public void setChallengeUrlChanged(IChallengeUrlChanged listener) {
        challengeUrlChanged = listener;
    }
}
