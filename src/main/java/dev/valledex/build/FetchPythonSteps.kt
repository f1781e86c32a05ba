/*
 * Stages a Python runtime under root by downloading each unstaged package from the Termux aarch64
 * index, then runs the interpreter to confirm it imports the modules the data tools need. Progress
 * goes out through the producer channel: send for step changes and trySend for byte counts. Each
 * package is marked staged straight after its download, so a rerun skips finished ones. Versions
 * fetched in this run are appended to manifest.txt and saved with the check banner in the Python
 * marker.
 */
package dev.valledex.build

import java.io.File
import java.io.IOException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlin.io.appendText
import kotlin.io.writeText

internal suspend fun ProducerScope<ToolchainFetcher.Progress>.fetchPythonSteps(root: File) {
    root.mkdirs()
    val versions = StringBuilder()
    // The index is queried only when some package is missing; otherwise versions stays empty and
    // only the check runs.
    if (ToolchainFetcher.PYTHON_PACKAGES.any { !ToolchainFetcher.staged(root, it) }) {
        send(ToolchainFetcher.Progress("Python index", -1f, "asking Termux what is current"))
        val index = ToolchainFetcher.termuxIndex(ToolchainFetcher.PYTHON_PACKAGES)
        ToolchainFetcher.PYTHON_PACKAGES.forEachIndexed { i, p ->
            coroutineContext.ensureActive()
            if (ToolchainFetcher.staged(root, p)) return@forEachIndexed
            val pkg = index[p] ?: throw IOException("Termux has no package named $p for aarch64")
            versions.append(pkg.name).append(' ').append(pkg.version).append('\n')
            val step = "Python (${i + 1}/${ToolchainFetcher.PYTHON_PACKAGES.size})"
            send(ToolchainFetcher.Progress(step, 0f, pkg.name))
            // trySend drops a byte update rather than suspend when the channel is full; 5 of 10
            // bytes reports 0.5.
            ToolchainFetcher.fetchDeb(root, pkg) { got, total ->
                trySend(
                    ToolchainFetcher.Progress(
                        step,
                        got.toFloat() / total,
                        pkg.name + " " + ToolchainFetcher.mb(got, total),
                    ),
                )
            }
            // Marked only after fetchDeb returns, so a failed download is retried next time.
            ToolchainFetcher.markStaged(root, p)
        }
        if (versions.isNotEmpty()) File(root, "manifest.txt").appendText(versions.toString())
    }
    send(ToolchainFetcher.Progress("Checking Python", -1f, "importing what the data tools need"))
    val check = Toolchain.exec(
        listOf(
            ToolchainFetcher.python(root).absolutePath,
            "-c",
            "import sys, ctypes, zlib, lzma, hashlib, json, struct, zipfile, uuid, " +
                "subprocess, concurrent.futures, asyncio, importlib.resources; " +
                "hashlib.sha1(b'x'); hashlib.md5(b'x'); " +
                "print('python-ok', sys.version.split()[0], sys.platform)",
        ),
        env = ToolchainFetcher.pythonEnvironment(root),
    )
    // The banner is matched by prefix because other output may come before it.
    val banner = check.output.lineSequence().firstOrNull { it.startsWith("python-ok") }
    if (!check.ok || banner == null) {
        throw IOException(
            "the fetched Python does not work (exit ${check.code}): " +
                check.output.trim().lines().takeLast(3).joinToString(" | ").take(400),
        )
    }
    ToolchainFetcher.pythonMarker(root).writeText(banner + "\n" + versions)
    send(ToolchainFetcher.Progress("Python ready", 1f, banner.removePrefix("python-ok ")))
}
