package dev.valledex.build

import android.content.Context

import dev.valledex.launcher.LauncherLog

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * What our own build has installed under `files/pkg/`, as one unit: `libil2cpp.so` and the
 * metadata and resources generated next to it.
 *
 * The `.built` marker is written last and removed first. It holds the signature the build was made
 * from, followed by the library's size and the install time; [isCurrent] compares the part before
 * the first space with the expected signature. Without both outputs or without a readable, non-blank
 * marker there is no installation.
 *
 * Every file is copied into a synced temp file in the same directory and then renamed over its
 * destination.
 */
object BuildInstallation {

    /**
     * Everything else in this file lives under this directory, so removing it removes every
     * installed output and the marker with it.
     */
    fun pkgDir(context: Context): File = File(context.filesDir, "pkg")

    fun library(pkg: File): File = File(pkg, "lib/arm64/libil2cpp.so")

    fun dataDir(pkg: File): File = File(pkg, "il2cpp")

    private fun marker(pkg: File): File = File(pkg, ".built")

    private fun haveOutputs(pkg: File): Boolean {
        val metadata = File(dataDir(pkg), "Metadata/global-metadata.dat")
        // A missing file also reports length 0, so an absent or empty library or metadata file
        // both count as no installation.
        return library(pkg).length() > 0L && metadata.length() > 0L
    }

    /** The signature of the installed build, or `null` when there is none. */
    fun installed(pkg: File): String? {
        if (!haveOutputs(pkg)) return null
        // A marker that is missing or unreadable gives null here, and a blank one is dropped next,
        // so neither reads as an installed signature.
        return runCatching { marker(pkg).readText() }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    /** True when the installed build was produced from this combination of sources. */
    fun isCurrent(pkg: File, signature: String): Boolean =
        installed(pkg)?.substringBefore(' ') == signature

    /** Removes the marker first, then the library and the data directory. */
    fun remove(pkg: File) {
        marker(pkg).delete()
        library(pkg).delete()
        dataDir(pkg).deleteRecursively()
    }

    /**
     * Installs a freshly made build. The marker is removed first, so an install that stops halfway
     * reads as no installation.
     */
    fun install(pkg: File, lib: File, data: File, signature: String) {
        val mark = marker(pkg)
        // If the old marker cannot be removed, nothing has been overwritten yet, and the previous
        // installation stays intact and valid.
        if (mark.exists() && !mark.delete()) {
            throw IOException("could not invalidate the installed build")
        }

        copyAtomic(lib, library(pkg))

        val dst = dataDir(pkg)
        // This clears out files from an earlier build that the new one no longer produces. Only
        // plain files directly inside Metadata and Resources are copied; a missing subdirectory
        // copies nothing and is caught by the check below.
        dst.deleteRecursively()
        for (sub in listOf("Metadata", "Resources")) {
            for (file in File(data, sub).listFiles().orEmpty()) {
                if (file.isFile) copyAtomic(file, File(dst, "$sub/${file.name}"))
            }
        }

        // The marker is written only after both outputs are confirmed, for example "s1 42 1000",
        // which makes isCurrent(pkg, "s1") true.
        if (!haveOutputs(pkg)) throw IOException("the built library or its metadata did not arrive in $pkg")
        // The marker records the signature, the library's size and the install time.
        writeAtomic(mark, "$signature ${lib.length()} ${System.currentTimeMillis()}")
        LauncherLog.log("installed libil2cpp.so (${lib.length()} bytes) and its metadata to $pkg")
    }

    /** Copies into a synced temp file next to the destination, then renames it over the destination. */
    private fun copyAtomic(from: File, to: File) {
        to.parentFile?.mkdirs()
        // The temp file sits in the destination's directory because an atomic move needs source
        // and target on the same file store.
        val tmp = File(to.parentFile, to.name + ".part")
        from.inputStream().use { input ->
            tmp.outputStream().use { output ->
                input.copyTo(output, bufferSize = COPY_BUFFER)
                // Syncing before the rename keeps a crash from leaving a renamed file whose bytes
                // never reached the disk.
                output.fd.sync()
            }
        }
        Files.move(tmp.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /** Writes [text] to [file] through a synced temp file and an atomic rename. */
    internal fun writeAtomic(file: File, text: String) {
        val parent = file.parentFile
        // mkdirs returns false for an existing directory, so that case is checked first.
        if (parent != null && !parent.isDirectory && !parent.mkdirs()) {
            throw IOException("could not create $parent")
        }
        val tmp = File(parent, file.name + ".part")
        tmp.outputStream().use { output ->
            output.write(text.toByteArray())
            output.fd.sync()
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * 1 shl 20 is 1,048,576 bytes.
     */
    private const val COPY_BUFFER = 1 shl 20
}
