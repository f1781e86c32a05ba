// Stand-in for JavaSteam 1.8.0 (in.dragonbra:javasteam), which Maven Central does not serve: own code with
// only the members this project calls, same names and signatures, working against the Steam stand-in folder
// (in.dragonbra.javasteam.standin.SteamFolder).
package in.dragonbra.javasteam.types;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** A request to Steam whose answer may come in several callbacks. */
public class AsyncJobMultiple<T> {
    private final CompletableFuture<ResultSet<T>> future;

    public AsyncJobMultiple(List<T> results) {
        future = CompletableFuture.completedFuture(new ResultSet<>(results));
    }

    public CompletableFuture<ResultSet<T>> toFuture() {
        return future;
    }

    /** Every callback that answered the request. */
    public static class ResultSet<T> {
        private final List<T> results;

        ResultSet(List<T> results) {
            this.results = results;
        }

        public List<T> getResults() {
            return results;
        }
    }
}
