/*
 * Converts the game's data on the device in four ordered stages: the retargeted data.unity3d, the
 * converted bundles, a packed data.apk and the copied sound banks. Each stage writes a text stamp
 * beside its output, built from the tools signature and the sizes or times of its inputs, and the
 * stage is skipped when that stamp matches a freshly computed one. build runs the stages in a flow
 * on the IO dispatcher, sends Progress values, passes summary lines to log and records every
 * tool's full output in data.log under root. isCurrent recomputes the same stamps without doing
 * any work.
 */
package dev.valledex.build

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Converts the game's own data for the phone, on the phone, with the python
 * tools shipped inside this app.
 */
object DataBuild {

    /**
     * A fraction of -1f marks a step with no measurable progress; build sends 1f only at the very
     * end, and tool output put in detail is cut to 90 characters.
     */
    data class Progress(val step: String, val fraction: Float, val detail: String = "")

    /** Asset inside our own apk holding the python tools. */
    private const val TOOLS_ASSET = "ondevice/pytools.zip"
    // Where the game keeps its bundles, relative to its data folder.
    private const val BUNDLES = "StreamingAssets/aa/StandaloneWindows64"

    /**
     * Base folder for the bulky outputs (bundles, data.apk, audio), while the tools and shader
     * cache stay under filesDir.
     */
    private fun ext(context: Context) = context.getExternalFilesDir(null)!!
    /** Where the tools are unpacked; replaced when their signature changes. */
    fun toolsDir(context: Context) = File(context.filesDir, "pytools")

    /** Shader cache handed to the conversion tools. */
    fun shaderCache(context: Context) = File(context.filesDir, "shadercache")
    /** The retargeted data.unity3d. */
    fun image(root: File) = File(root, "image/data.unity3d")

    /** The converted bundles. */
    fun bundlesDir(context: Context) = File(ext(context), "aa/StandaloneWindows64")
    /** The packed data apk. */
    fun dataApk(context: Context) = File(ext(context), "data.apk")
    fun audioDir(context: Context) = File(ext(context), "Audio")

    // ---- fingerprints ------------------------------------------------------

    /** Sidecar file recording what a built file was made from. */
    private fun note(of: File) = File(of.parentFile, of.name + ".from")

    /**
     * Any read failure, such as a missing file, gives null, so a missing stamp never equals a
     * computed one.
     */
    private fun read(f: File) = runCatching { f.readText() }.getOrNull()

    /**
     * Length and modification time joined by a dot, so a 2048-byte file modified at 5000 ms gives
     * "2048.5000"; a missing file gives "0.0".
     */
    private fun stampOf(f: File) = "${f.length()}.${f.lastModified()}"

    /**
     * Short hash of the bundled tools and of the native libraries they load
     * (name and size); a change makes every built piece stale.
     */
    fun toolsSignature(context: Context): String {
        // The asset's bytes are hashed in 64 KiB chunks, so the whole zip is never held in memory.
        val md = MessageDigest.getInstance("SHA-256")
        context.assets.open(TOOLS_ASSET).use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        val lib = File(context.applicationInfo.nativeLibraryDir)
        // Only each library's name and size go into the hash, not its contents.
        for (name in listOf("libunityvk.so", "libmouselz4.so")) {
            val f = File(lib, name)
            if (!f.isFile) throw IOException(
                "this app was built without $name, so it cannot convert the game's data")
            md.update("$name ${f.length()}".toByteArray())
        }
        // Hex-encodes the digest and keeps the first 16 characters, which are the first 8 bytes of
        // the hash.
        return md.digest().joinToString("") { "%02x".format(it) }.take(16)
    }

    // Unpacks the tools unless the copy on disk was made from this signature.
    internal fun stageTools(context: Context, signature: String): File {
        val dir = toolsDir(context)
        val mark = File(dir, ".from")
        // The mark is written only after every entry is unpacked, so an interrupted unpack leaves
        // no matching mark and is redone from scratch.
        if (read(mark) == signature) return dir

        // Clearing the folder first keeps files from an older tools zip from lingering beside the
        // new ones.
        dir.deleteRecursively()
        dir.mkdirs()
        ZipInputStream(context.assets.open(TOOLS_ASSET).buffered()).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val out = File(dir, e.name)
                // Refuse entries that would escape the target directory.
                if (!out.canonicalPath.startsWith(dir.canonicalPath + File.separator))
                    throw IOException("bad entry ${e.name}")
                if (e.isDirectory) out.mkdirs()
                else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only up to the end of the current entry, so the loop then moves
                    // on to the next one.
                    FileOutputStream(out).use { zin.copyTo(it) }
                }
            }
        }
        mark.writeText(signature)
        return dir
    }

    // ---- the build ---------------------------------------------------------

    /** The toolchain's python environment plus what the tools read. */
    private fun environment(context: Context, toolchain: File, tools: File): Map<String, String> {
        val lib = context.applicationInfo.nativeLibraryDir
        // In a map sum the right side wins on duplicate keys, so these values replace any the
        // python environment already set; pyshim comes first in PYTHONPATH, so its modules are
        // found before those in site.
        return ToolchainFetcher.pythonEnvironment(toolchain) + mapOf(
            "PYTHONPATH" to "${File(tools, "pyshim").absolutePath}:${File(tools, "site").absolutePath}",
            "MOUSE_LZ4" to "$lib/libmouselz4.so",
            "MOUSE_UNITYVK" to "$lib/libunityvk.so",
            "MOUSE_SLIM_CACHE" to "1",
            "PKG" to context.packageName)
    }

    /** What built image/data.unity3d: the tools' signature and the source's size and time. */
    internal fun imageStamp(tools: String, source: File) = "$tools data ${stampOf(source)}"

    /** The tools' signature plus the count and total size of the source bundles. */
    internal fun bundlesStamp(tools: String, source: File): String {
        var n = 0
        var bytes = 0L
        // Only ".bundle" files directly in source count, and a missing folder yields "sig bundles
        // 0 0"; a bundle changed without changing the count or total size keeps the same stamp.
        source.listFiles()?.forEach { f -> if (f.name.endsWith(".bundle")) { n++; bytes += f.length() } }
        return "$tools bundles $n $bytes"
    }

    /** data.apk names both of its inputs and itself. */
    internal fun apkStamp(image: String, bundles: String, apk: File) =
        "$image | $bundles | ${stampOf(apk)}"

    /**
     * True when the converted bundles, data.apk and the sound banks all match
     * the game in [game] and the current tools.
     */
    fun isCurrent(context: Context, root: File, game: File): Boolean {
        // If the signature cannot be made, for instance because a native library is missing,
        // nothing counts as current.
        val sig = runCatching { toolsSignature(context) }.getOrNull() ?: return false
        val src = File(game, "MOUSE_Data")
        val image = imageStamp(sig, File(src, "data.unity3d"))
        val bundles = bundlesStamp(sig, File(src, BUNDLES))
        val apk = dataApk(context)
        // The image is not checked on its own: its stamp is part of data.apk's note, and that note
        // also holds data.apk's own length and time, so a replaced or touched data.apk counts as
        // stale.
        return read(File(bundlesDir(context), ".from")) == bundles && apk.isFile &&
            read(note(apk)) == apkStamp(image, bundles, apk) &&
            audioCurrent(File(src, "StreamingAssets/Audio"), audioDir(context))
    }

    /** Every file in [src] already has a copy of the same length in [dst]. */
    internal fun audioCurrent(src: File, dst: File): Boolean {
        // With no audio in the game there is nothing to copy, which matches build's silent case.
        if (!src.isDirectory) return true
        return src.walkTopDown().filter { it.isFile }.all {
            // A missing copy has length 0, so it only passes when the source file is empty too.
            File(dst, it.relativeTo(src).path).length() == it.length()
        }
    }

    /**
     * Converts data.unity3d and the bundles, packs data.apk and copies the
     * sound banks, skipping every piece whose stamp is still current.
     */
    fun build(
        context: Context,
        toolchain: File,
        unity: File,
        root: File,
        game: File,
        log: (String) -> Unit
    ): Flow<Progress> = channelFlow {
        // send suspends until the collector takes the value; the tool callbacks below use trySend
        // because they cannot suspend, so those lines can be dropped when the channel's buffer is
        // full.
        suspend fun say(step: String, fraction: Float, detail: String = "") =
            send(Progress(step, fraction, detail))

        // ---- inputs --------------------------------------------------------
        val src = File(game, "MOUSE_Data")
        val sourceImage = File(src, "data.unity3d")
        val sourceBundles = File(src, BUNDLES)
        val resources = File(UnityFetcher.androidDir(unity), "Data/Resources/unity default resources")
        val metadata = File(Il2cppConverter.dataDir(root), "Metadata/global-metadata.dat")
        // All four inputs are checked before any work starts, so a missing input fails fast with
        // its description.
        for ((what, f) in listOf(
            "the game's data.unity3d" to sourceImage,
            "the game's bundles" to sourceBundles,
            "Unity's default resources" to resources,
            "the built code's metadata" to metadata)) {
            if (!f.exists()) throw IOException(
                "the data build needs $what, which is not at $f")
        }

        say("Preparing the data tools", -1f)
        val sig = toolsSignature(context)
        val tools = stageTools(context, sig)
        val env = environment(context, toolchain, tools)
        val python = ToolchainFetcher.python(toolchain).absolutePath
        val shaderCacheDir = shaderCache(context).also { it.mkdirs() }
        // The log is emptied on each run, so it only holds this run's tool output.
        val logFile = File(root, "data.log").apply { writeText("") }

        // Runs a script from the staged tools with root as working folder; extra is added after
        // env, so its keys win.
        suspend fun tool(script: String, args: List<String>, extra: Map<String, String> = emptyMap(),
                         onLine: (String) -> Unit) {
            val t0 = System.currentTimeMillis()
            logFile.appendText("### $script ${args.joinToString(" ")}\n")
            val r = Toolchain.exec(buildList {
                add(python); add(File(tools, script).absolutePath); addAll(args)
            }, root, env + extra) { line ->
                logFile.appendText("$line\n")
                onLine(line)
            }
            // Each script gets a header, its lines and an exit line with the whole seconds it
            // took.
            logFile.appendText("### exit ${r.code} after ${(System.currentTimeMillis() - t0) / 1000} s\n")
            if (!r.ok) {
                // The last non-blank line of the output is the reason given.
                val why = r.output.trim().lines().lastOrNull { it.isNotBlank() } ?: "exit ${r.code}"
                throw IOException("$script failed (exit ${r.code}): ${why.trim().take(300)}  [${File(root, "data.log")}]")
            }
        }

        // ---- 1. the image --------------------------------------------------
        val image = image(root)
        val imgStamp = imageStamp(sig, sourceImage)
        val apk = dataApk(context)
        // data.apk counts as verified only when it exists and its note matches the stamp computed
        // from the current image and bundle stamps.
        val apkVerified = apk.isFile && read(note(apk)) ==
            apkStamp(imgStamp, bundlesStamp(sig, sourceBundles), apk)
        // A current data.apk over current bundles already holds the converted image.
        val bundlesWritten = File(bundlesDir(context), ".from")
        val bundlesStamp = bundlesStamp(sig, sourceBundles)
        val bundlesTrusted = apkVerified && read(bundlesWritten) == bundlesStamp
        // A matching note beside the image comes first; otherwise a verified data.apk over
        // matching bundles also lets the conversion be skipped, even with no image on disk.
        if (image.isFile && read(note(image)) == imgStamp) {
            log("Game data: data.unity3d already converted")
        } else if (bundlesTrusted) {
            log("Game data: data.unity3d already converted and packed into data.apk")
        } else {
            val t0 = System.currentTimeMillis()
            // Asks for the source size plus 256 MiB (268435456 bytes) of free space.
            needSpace(image.parentFile ?: root, sourceImage.length() + (256L shl 20), "the converted data.unity3d")
            // The note goes first, so a crash during conversion leaves an image without a matching
            // note, and the next run converts again.
            note(image).delete()
            image.parentFile?.mkdirs()
            // Write to a part file and rename it on success.
            val part = File(image.parentFile, "data.unity3d.part")
            // shr 20 turns bytes into whole MiB, so 3000000000 bytes shows as 2861 MB.
            say("Converting the game's data", -1f, "reading data.unity3d (${sourceImage.length() shr 20} MB)")
            tool("tools/data-port/retarget_data.py",
                listOf(sourceImage.absolutePath, part.absolutePath, shaderCacheDir.absolutePath),
                onLine = { line ->
                    val s = line.trim()
                    if (s.startsWith("planned in") || s.startsWith("shaders done") ||
                        s.startsWith("wrote ") || s.contains("programs:") ||
                        s.contains("FAILED") || s.contains("dropped")) log("  $s")
                    trySend(Progress("Converting the game's data", -1f, s.take(90)))
                })
            // The note is written only after the rename succeeds, so a note never vouches for a
            // partial image.
            if (!part.renameTo(image)) throw IOException("could not move $part to $image")
            note(image).writeText(imgStamp)
            log("Game data: data.unity3d converted in ${secs(t0)} (${image.length() shr 20} MB)")
        }

        // ---- 2. the bundles ------------------------------------------------
        val bundles = bundlesDir(context)
        val done = File(bundles, ".from")
        val started = File(bundles, ".building")
        val bundlesSig = bundlesStamp(sig, sourceBundles)
        if (read(done) == bundlesSig) {
            log("Game data: bundles already converted")
        } else {
            val t0 = System.currentTimeMillis()
            // An interrupted run for the same stamp is resumed; anything else starts over.
            if (read(started) != bundlesSig) bundles.deleteRecursively()
            // Need is the source size minus what is already converted plus 256 MiB; a result of
            // zero or less skips the check.
            needSpace(bundles.parentFile ?: bundles, sizeOf(sourceBundles) - sizeOf(bundles) + (256L shl 20), "the converted bundles")
            bundles.mkdirs()
            // The done mark is cleared and the start mark written before the script runs, so an
            // interruption leaves the folder marked as unfinished.
            done.delete()
            started.writeText(bundlesSig)
            say("Converting the game's bundles", -1f)
            // A line such as "12/40 name" gives a fraction of 0.3 and the detail "12 of 40".
            val count = Regex("^(\\d+)/(\\d+) ")
            tool("tools/data-port/retarget_bundles.py",
                listOf(sourceBundles.absolutePath, bundles.absolutePath, shaderCacheDir.absolutePath),
                onLine = { line ->
                    val s = line.trim()
                    count.find(s)?.let { m ->
                        // "done/total " lines carry the progress.
                        trySend(Progress("Converting the game's bundles",
                            m.groupValues[1].toFloat() / m.groupValues[2].toFloat(),
                            "${m.groupValues[1]} of ${m.groupValues[2]}"))
                    } ?: run {
                        if (s.startsWith("planned in") || s.startsWith("done in") ||
                            s.contains("programs:") || s.contains("bundles,")) log("  $s")
                        trySend(Progress("Converting the game's bundles", -1f, s.take(90)))
                    }
                })
            // Reached only when the script succeeds; a failure throws first, leaving .building in
            // place for the next run to resume.
            done.writeText(bundlesSig)
            started.delete()
            // Counts only top-level ".bundle" entries; an unreadable folder counts as 0.
            log("Game data: ${bundles.list()?.count { it.endsWith(".bundle") } ?: 0} bundles converted in ${secs(t0)} (${sizeOf(bundles) shr 20} MB)")
        }

        // ---- 3. the apk ----------------------------------------------------
        when {
            // The stamp uses the image and bundle stamps of this run, so rebuilding either of them
            // makes data.apk stale.
            apk.isFile && read(note(apk)) == apkStamp(imgStamp, bundlesSig, apk) ->
                log("Game data: data.apk already made")
            else -> {
            val t0 = System.currentTimeMillis()
            // Needs the image size plus 300 MiB, less the old data.apk's size since that file is
            // replaced.
            needSpace(apk.parentFile ?: root, image.length() + (300L shl 20) - apk.length(), "data.apk")
            note(apk).delete()
            say("Packing the game's data", -1f, "checksums of the bundles, then data.apk")
            tool("tools/apk/make_data.py", listOf(apk.absolutePath),
                extra = mapOf(
                    "MOUSE_GAME_DATA" to src.absolutePath,
                    "MOUSE_UNITY_ANDROID" to UnityFetcher.androidDir(unity).absolutePath,
                    "MOUSE_WORK" to root.absolutePath,
                    "MOUSE_BUNDLES" to bundles.absolutePath),
                onLine = { line ->
                    val s = line.trim()
                    if (s.startsWith("catalog:") || s.startsWith("CRCs:") ||
                        s.contains("data.apk:") || s.contains("occurs")) log("  $s")
                    trySend(Progress("Packing the game's data", -1f, s.take(90)))
                })
            // A zero exit code is not enough: the file must also exist.
            if (!apk.isFile) throw IOException("make_data.py ended without writing $apk")
            // The note is written after packing, so stampOf records the finished file's length and
            // time.
            note(apk).writeText(apkStamp(imgStamp, bundlesSig, apk))
            log("Game data: data.apk made in ${secs(t0)} (${apk.length() shr 20} MB)")
            }
        }

        // ---- 4. the audio banks --------------------------------------------
        // Copied as they are; a file whose length already matches is skipped.
        val audioSrc = File(src, "StreamingAssets/Audio")
        val audioDest = audioDir(context)
        when {
            // Missing audio is logged but is not an error.
            !audioSrc.isDirectory -> log("Sound banks: none in the game's folder " +
                "(${audioSrc.name} is missing); the game will be silent")
            audioCurrent(audioSrc, audioDest) -> log("Sound banks: already copied")
            else -> {
                val t0 = System.currentTimeMillis()
                val files = audioSrc.walkTopDown().filter { it.isFile }.toList()
                // coerceAtLeast(1) keeps the fraction below from dividing by zero when every file
                // is empty.
                val total = files.sumOf { it.length() }.coerceAtLeast(1L)
                // Needs the total minus what is already copied plus 64 MiB; zero or less skips the
                // check.
                needSpace(audioDest.parentFile ?: audioDest, total - sizeOf(audioDest) + (64L shl 20),
                    "the sound banks")
                var copied = 0L
                for (f in files) {
                    // Checking for cancellation between files lets a cancelled collector stop the
                    // copy at a file boundary.
                    coroutineContext.ensureActive()
                    val out = File(audioDest, f.relativeTo(audioSrc).path)
                    // Files whose length already matches are skipped but still added to copied, so
                    // the fraction still reaches 1.
                    if (out.length() != f.length()) {
                        // Copy to a part file, then rename it into place.
                        out.parentFile?.mkdirs()
                        val part = File(out.parentFile, out.name + ".part")
                        // Copies with a 1 MiB buffer into the part file, so a half-copied file
                        // never carries the final name.
                        f.inputStream().use { ins -> part.outputStream().use { ins.copyTo(it, 1 shl 20) } }
                        if (!part.renameTo(out)) throw IOException("could not move $part to $out")
                    }
                    copied += f.length()
                    trySend(Progress("Copying the sound banks", copied.toFloat() / total,
                        "${copied shr 20} of ${total shr 20} MB"))
                }
                // The count includes the files that were skipped as already present.
                log("Sound banks: ${files.size} files copied in ${secs(t0)} (${total shr 20} MB)")
            }
        }

        say("Game data ready", 1f)
    }.flowOn(Dispatchers.IO)

    /**
     * The folder is created first so usableSpace is read for a folder that exists; a need of zero
     * or less is never checked.
     */
    private fun needSpace(where: File, bytes: Long, what: String) {
        where.mkdirs()
        val free = where.usableSpace
        if (bytes > 0 && free < bytes) throw IOException(
            "not enough free space for $what: ${bytes shr 20} MB needed, ${free shr 20} MB free")
    }

    /**
     * Sums file sizes through every subfolder; a missing folder sums to 0.
     */
    private fun sizeOf(dir: File) = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    private fun secs(since: Long): String {
        val s = (System.currentTimeMillis() - since) / 1000
        // 125 seconds reads "2 min 5 s", and 59 seconds reads "59 s".
        return if (s >= 60) "${s / 60} min ${s % 60} s" else "$s s"
    }
}
