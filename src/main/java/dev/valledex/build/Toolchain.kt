package dev.valledex.build

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Runs the fetched tools (python, the compiler, dx) as plain processes of this app. */
object Toolchain {

    /** How a run ended: its exit code, its output (stdout and stderr together, capped near 1 MiB)
     *  and whether Android ended it for lack of memory. */
    class Result(val code: Int, val output: String, val lowMemory: Boolean) {
        val ok: Boolean get() = code == 0
    }

    /**
     * Runs [command] in [cwd] with [env] added to this process's environment, handing every line
     * of its output to [onLine]. Cancelling the caller ends the process.
     */
    suspend fun exec(
        command: List<String>,
        cwd: File? = null,
        env: Map<String, String> = emptyMap(),
        onLine: (String) -> Unit = {},
    ): Result = coroutineScope {
        val process = ProcessBuilder(command)
            .directory(cwd)
            // One stream, so a tool's error message sits among its other lines in order.
            .redirectErrorStream(true)
            .apply { environment().putAll(env) }
            .start()
        val collected = StringBuilder()
        try {
            // Read on its own thread: a blocked read cannot see a Stop, but the await below does,
            // and the finally then ends the process, which ends the read.
            val code = async(Dispatchers.IO) {
                process.inputStream.bufferedReader().forEachLine { line ->
                    if (collected.length < (1 shl 20)) collected.append(line).append('\n')
                    onLine(line)
                }
                process.waitFor()
            }.await()
            // A plain child has no exit reason to read; only a builder's death is looked up
            // (MonoRuntime.deathOf).
            Result(code, collected.toString(), false)
        } finally {
            // A no-op after a normal end; on a Stop or a failure it kills the tool and its output.
            process.destroyForcibly()
        }
    }
}
