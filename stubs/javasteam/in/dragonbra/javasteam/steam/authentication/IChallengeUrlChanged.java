// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.authentication;

/** Told when a QR session's challenge URL changes; read the new one from the session. */
public interface IChallengeUrlChanged {
    void onChanged(QrAuthSession session);
}
