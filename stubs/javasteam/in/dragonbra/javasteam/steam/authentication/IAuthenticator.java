// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.steam.authentication;

import java.util.concurrent.CompletableFuture;

/** Asks the user for what Steam Guard wants. */
public interface IAuthenticator {
    /** A code from the Steam app; {@code previousCodeWasIncorrect} after a wrong one. */
    CompletableFuture<String> getDeviceCode(boolean previousCodeWasIncorrect);

    /** A code Steam emailed to an address at {@code email}'s domain. */
    CompletableFuture<String> getEmailCode(String email, boolean previousCodeWasIncorrect);

    /** Whether to wait for the user to approve the sign-in in the Steam app. */
    CompletableFuture<Boolean> acceptDeviceConfirmation();
}
