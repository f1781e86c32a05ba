// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.types;

import java.util.concurrent.CompletableFuture;

/** A request to Steam with one answer. */
public class AsyncJobSingle<T> {
    private final CompletableFuture<T> future;

    public AsyncJobSingle(CompletableFuture<T> future) {
        this.future = future;
    }

    public CompletableFuture<T> toFuture() {
        return future;
    }
}
