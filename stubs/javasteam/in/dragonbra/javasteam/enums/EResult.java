// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.enums;

/** Results Steam answers with (Steam's numbers in brackets). */
public enum EResult {
    OK,               // (1)
    NoConnection,     // (3) not connected to Steam
    InvalidPassword,  // (5)
    AccessDenied,     // (15) also a refresh token Steam does not know or has revoked
    Revoked,          // (26)
    Expired,          // (27)
    InvalidSignature, // (121)
}
