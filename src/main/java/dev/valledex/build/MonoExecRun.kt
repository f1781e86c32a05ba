/*
 * Runs an assembly under mono through MonoRuntime and follows it by polling two cache files. The
 * output file is read a piece at a time and split into lines. The appearance of the exit file
 * marks completion, and its text holds the exit code. run() merges the runtime environment with
 * the caller's and packs the whole request into a Bundle. It then loops on 120ms delays until the
 * output is drained after the exit file appears, or until the builder is judged dead.
 */
package dev.valledex.build

import android.content.Context
import android.os.Bundle
import dev.valledex.launcher.LauncherLog
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.delay

/** Runs [assembly] under mono in the builder process. Its output is read back from a file and
 *  handed to [onLine] line by line. */
internal class MonoExecRun(
    private val assembly: File,
    private val context: Context,
    private val env: Map<String, String>,
    private val onLine: (String) -> Unit,
    private val args: List<String>,
    private val cwd: File?,
) {
    /**
     * Returns the parsed exit code, or 120 when none could be read. It also returns the collected
     * text and whether a death report flagged low memory.
     */
    suspend fun run(): Toolchain.Result {
        if (!assembly.isFile) throw IOException("no such assembly: $assembly")
        val startedWall = System.currentTimeMillis()
        // The stamp names both files, so each run polls its own pair.
        val stamp = System.nanoTime()
        val out = File(context.cacheDir, "mono-$stamp.out")
        val result = File(context.cacheDir, "mono-$stamp.exit")
        // A leftover exit file would end the loop on its first pass, so old files are removed
        // before the run starts.
        out.delete(); result.delete()
        out.createNewFile()
        // On duplicate keys the caller's env wins, because the right-hand map of + overrides the
        // left.
        val merged = MonoRuntime.environment(context) + env
        val request = Bundle().apply {
            putString("assembly", assembly.absolutePath)
            putStringArray("args", args.toTypedArray())
            putString("cwd", cwd?.absolutePath)
            putString("bcl", MonoRuntime.bclDir(context).absolutePath)
            putString("runtime", MonoRuntime.runtimeDir(context).absolutePath)
            putStringArray("env", merged.flatMap { listOf(it.key, it.value) }.toTypedArray())
            putString("out", out.absolutePath)
            putString("result", result.absolutePath)
        }
        val collected = StringBuilder()
        var binding: MonoRuntime.Binding? = null
        var ended = false
        var lost = false
        // Highest resident size seen for the builder, in kB.
        var peak = 0L
        // Starting at 0 makes the first memory sample happen on the first idle tick.
        var measured = 0L
        lateinit var slot: MonoRuntime.Slot
        var pid = 0
        var code: Int? = null
        try {
            val b = MonoRuntime.startRun(context, request)
            binding = b
            slot = b.slot; pid = b.pid
            var at = 0L
            val partial = StringBuilder()
            // A multi-byte character split across two reads must wait for its other half.
            var carry = ByteArray(0)
            var done = false
            var idleTicks = 0
            var born = System.currentTimeMillis()
            while (true) {
                // The exit file is checked before the length is read, so output written just
                // before it still gets one more pass.
                val finished = result.isFile
                val len = out.length()
                if (len > at) {
                    RandomAccessFile(out, "r").use { f ->
                        f.seek(at)
                        // At most 1 MiB is read per pass; the continue below drains larger output
                        // in chunks without any delay.
                        val take = minOf(len - at, 1L shl 20).toInt()
                        val buf = ByteArray(take)
                        val got = f.read(buf)
                        if (got > 0) {
                            at += got
                            // For example, if wholeChars gives 5 for a 7-byte pending array, the
                            // last 2 bytes wait in carry.
                            val pending = carry + buf.copyOf(got)
                            val safe = MonoRuntime.wholeChars(pending)
                            partial.append(String(pending, 0, safe, Charsets.UTF_8))
                            carry = pending.copyOfRange(safe, pending.size)
                        }
                    }
                    var nl = partial.indexOf("\n")
                    while (nl >= 0) {
                        val line = partial.substring(0, nl)
                        partial.delete(0, nl + 1)
                        // Collection stops once it reaches 1<<20 chars, but onLine still receives
                        // every line.
                        if (collected.length < (1 shl 20)) collected.append(line).append('\n')
                        onLine(line)
                        nl = partial.indexOf("\n")
                    }
                    idleTicks = 0
                    // While output keeps arriving, the loop skips idle counting and the sleep.
                    continue
                }
                if (done) break
                // The exit file was there before this read, so one more pass drains the output.
                if (finished) { done = true; continue }
                // Nothing happened this tick; 8 polls at 120ms is roughly one second.
                idleTicks++
                if (idleTicks >= 8) {
                    idleTicks = 0
                    // After four seconds, a builder that is gone without having written a result
                    // counts as dead.
                    if (System.currentTimeMillis() - born > 4_000 &&
                        !MonoRuntime.builderAlive(context, b.slot, b.pid) && !result.isFile) { lost = true; break }
                }
                val now = System.currentTimeMillis()
                if (now - measured >= 2_000) {
                    measured = now
                    // Resident size is sampled only on idle passes, at most once every two
                    // seconds.
                    MonoRuntime.builderRssKb(b.pid).let { if (it > peak) peak = it }
                }
                delay(120)
            }
            // A line the tool never ended must not be swallowed by the end of the run.
            if (partial.isNotEmpty()) {
                if (collected.length < (1 shl 20)) collected.append(partial)
                onLine(partial.toString())
            }
            // Only a normal finish sets ended. An exception or cancellation leaves it false, so
            // finally calls quit instead of close.
            ended = !lost
        } finally {
            runCatching { if (ended) binding?.close() else binding?.quit() }
            out.delete()
            // The code is read before the exit file is deleted; it is null when the file is
            // missing or holds no integer.
            code = result.takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()
            result.delete()
        }
        // lost is set only inside the loop, after slot and pid were assigned.
        val death = if (lost) MonoRuntime.deathOf(context, slot, pid, startedWall) else null
        if (death != null) {
            LauncherLog.log("mono: ${death.note}")
            onLine("monojni: ${death.note}")
            if (collected.length < (1 shl 20)) collected.append(death.note).append('\n')
        }
        if (peak >= 512L * 1024) {
            // peak is in kB, so 524288 kB (512 MiB) or more triggers this log.
            val peakBytes = 1024 * peak
            LauncherLog.log("mono: ${assembly.name} peaked at ${MonoRuntime.gb(peakBytes)}" +
                "; ${MonoRuntime.memory(context)}")
        }
        return Toolchain.Result(code ?: 120, collected.toString(), death?.lowMemory == true)
    }
}
