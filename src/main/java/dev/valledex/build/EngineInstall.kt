package dev.valledex.build

import android.content.Context

import dev.valledex.launcher.LauncherLog
import dev.valledex.shell.GameCode

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Copies Unity's engine libraries listed in [GameCode.ENGINE] into [GameCode.engineDir], and tells
 * whether the staged copy still matches the libraries in the Unity extract.
 */
object EngineInstall {

    /** The `.staged` file in [GameCode.engineDir], holding the stamp of the staged libraries. */
    private fun marker(context: Context): File = File(GameCode.engineDir(context), ".staged")

    /**
     * Names, sizes and modification times of the engine libraries in the extract; a change to any of
     * them makes the staged copy stale.
     */
    private fun stamp(unityRoot: File): String = GameCode.ENGINE.joinToString(" ") { name ->
        val file = File(UnityFetcher.engineLibs(unityRoot), name)
        "$name:${file.length()}:${file.lastModified()}"
    }

    /**
     * A missing or unreadable marker gives null, which never equals the stamp, so the copy counts
     * as stale.
     */
    fun isCurrent(context: Context, unityRoot: File): Boolean =
        GameCode.engineStaged(context) &&
            runCatching { marker(context).readText() }.getOrNull() == stamp(unityRoot)

    fun install(context: Context, unityRoot: File) {
        val directory = GameCode.engineDir(context)
        directory.mkdirs()

        val marker = marker(context)
        // The marker goes first, so a copy that fails partway never leaves an old stamp next to
        // mixed libraries.
        if (marker.exists() && !marker.delete()) {
            throw IOException("could not invalidate the installed engine")
        }
        for (name in GameCode.ENGINE) {
            val from = File(UnityFetcher.engineLibs(unityRoot), name)
            // A missing source also has length 0, so the install stops here before that library is
            // replaced.
            if (from.length() == 0L) throw IOException("Unity's $name is not on this phone ($from)")
            // The temp file stays in the same directory so the atomic move below stays on one file
            // store.
            val tmp = File(directory, "$name.part")
            from.inputStream().use { input ->
                tmp.outputStream().use { output ->
                    input.copyTo(output, bufferSize = 1 shl 20)
                    // Syncing before the rename means a renamed library is never only partly
                    // written.
                    output.fd.sync()
                }
            }
            Files.move(
                tmp.toPath(), File(directory, name).toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
            )
        }
        // The marker is written last, so an interrupted install never reads as current.
        BuildInstallation.writeAtomic(marker, stamp(unityRoot))
        LauncherLog.log("installed Unity's engine libraries to $directory")
    }
}
