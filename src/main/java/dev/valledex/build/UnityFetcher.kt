package dev.valledex.build

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runInterruptible
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.json.JSONObject
import org.tukaani.xz.XZInputStream

/**
 * Fetches Unity's files for the game's Unity version, once: the Linux editor's archive for il2cpp
 * and mono's class libraries, and the Android player's archive for the engine, its Java classes
 * and its default resources. Only those are kept; the archives go once unpacked.
 */
object UnityFetcher {

    /** Unity's download server and its release list; settings so a test or a mirror can stand in. */
    private val server: String
        get() = System.getProperty("valledex.unity.download", "https://download.unity3d.com/download_unity")
    private val releases: String
        get() = System.getProperty("valledex.unity.releases",
            "https://services.api.unity.com/unity/editor/release/v1/releases")

    /** Unity's Android player as the later steps read it. */
    fun androidDir(unityRoot: File) = File(unityRoot, "AndroidPlayer")

    /** The arm64 engine libraries, libunity.so and libmain.so. */
    fun engineLibs(unityRoot: File) = File(androidDir(unityRoot), "Variations/il2cpp/Release/Libs/arm64-v8a")

    /** Unity's Java classes, as a jar of class files. */
    fun classesJar(unityRoot: File) = File(androidDir(unityRoot), "Variations/il2cpp/Release/Classes/classes.jar")

    /** il2cpp itself, run under mono. */
    fun il2cpp(unityRoot: File) = File(unityRoot, "il2cpp/build/deploy/il2cpp.exe")

    /** Mono's prefix: its class libraries under lib/mono/4.5 and its configuration under etc. */
    fun monoDir(unityRoot: File) = File(unityRoot, "MonoBleedingEdge")

    private fun mark(unityRoot: File) = File(unityRoot, ".fetched")

    /** True when the files of [version] are all here. */
    fun fetched(unityRoot: File, version: String) =
        runCatching { mark(unityRoot).readText() }.getOrNull() == version

    /**
     * The Unity version that made the game, from the header of its data.unity3d ("UnityFS", a
     * format number, the player's version, then the engine's, each string ending in a zero byte).
     */
    fun version(game: File): String {
        val head = ByteArray(128)
        val n = File(game, "MOUSE_Data/data.unity3d").inputStream().use { it.read(head) }
        if (n < 12 || String(head, 0, 8, Charsets.US_ASCII) != "UnityFS\u0000")
            throw IOException("the game's data.unity3d does not start like a Unity file")
        // After the signature and the 4-byte format number: the player's version, then the engine's.
        val strings = String(head, 12, n - 12, Charsets.US_ASCII).split('\u0000')
        return strings.getOrNull(1)?.takeIf { it.isNotEmpty() }
            ?: throw IOException("the game's data.unity3d names no Unity version")
    }

    /** Fetches what is missing for [version] into [unityRoot]. */
    fun fetch(unityRoot: File, version: String): Flow<ToolchainFetcher.Progress> = channelFlow {
        // Files of another version are not mixed with this one's.
        val was = runCatching { File(unityRoot, ".version").readText() }.getOrNull()
        if (was != version) {
            unityRoot.deleteRecursively()
            unityRoot.mkdirs()
            File(unityRoot, ".version").writeText(version)
        }
        send(ToolchainFetcher.Progress("Unity's files", -1f, "asking Unity where $version is"))
        val revision = ToolchainFetcher.fetchFrom("$releases?version=$version") { conn ->
            if (conn.responseCode != 200) throw IOException("${conn.url}: the server answered ${conn.responseCode}")
            val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            JSONObject(text).getJSONArray("results").optJSONObject(0)?.optString("shortRevision")
                ?.takeIf { it.isNotEmpty() } ?: throw IOException("Unity lists no release $version")
        }
        // Each archive with the part of it to keep: the path after the named folder, when wanted.
        val archives = listOf(
            Triple("Unity's editor (1/2)", "LinuxEditorInstaller/Unity-$version.tar.xz") { name: String ->
                after(name, "Data/il2cpp")?.let { "il2cpp/$it" }
                    ?: after(name, "Data/MonoBleedingEdge")?.takeIf { it.startsWith("lib/mono/4.5/") || it.startsWith("etc/") }
                        ?.let { "MonoBleedingEdge/$it" }
            },
            Triple("Unity's Android player (2/2)",
                "LinuxEditorTargetInstaller/UnitySetup-Android-Support-for-Editor-$version.tar.xz") { name: String ->
                after(name, "AndroidPlayer")?.takeIf { p -> ANDROID_KEEP.any { p.startsWith(it) } }
                    ?.let { "AndroidPlayer/$it" }
            },
        )
        for ((i, a) in archives.withIndex()) {
            val (step, path, place) = a
            val done = File(unityRoot, ".unpacked-$i")
            if (done.isFile) continue
            val archive = File(unityRoot, "downloads/" + path.substringAfterLast('/'))
            send(ToolchainFetcher.Progress(step, 0f, "downloading"))
            ToolchainFetcher.download("$server/$revision/$path", archive, -1L) { got, total ->
                trySend(ToolchainFetcher.Progress(step, got.toFloat() / total, ToolchainFetcher.mb(got, total)))
            }
            send(ToolchainFetcher.Progress(step, -1f, "unpacking what the build needs"))
            runInterruptible(Dispatchers.IO) {
                TarArchiveInputStream(XZInputStream(archive.inputStream().buffered(1 shl 16))).use {
                    ToolchainFetcher.untar(it, unityRoot, place)
                }
            }
            // The marker first, then the archive goes: a stop between them only leaves a file.
            done.writeText("")
            archive.delete()
        }
        for (f in listOf(il2cpp(unityRoot), classesJar(unityRoot), File(engineLibs(unityRoot), "libunity.so")))
            if (!f.isFile) throw IOException("Unity's archives for $version hold no ${f.relativeTo(unityRoot)}")
        mark(unityRoot).writeText(version)
        send(ToolchainFetcher.Progress("Unity's files ready", 1f, version))
    }.flowOn(Dispatchers.IO)

    /** What the Android player's archive gives the later steps. */
    private val ANDROID_KEEP = listOf(
        "Data/Resources/",
        "Variations/il2cpp/Release/Classes/classes.jar",
        "Variations/il2cpp/Release/Libs/arm64-v8a/libunity.so",
        "Variations/il2cpp/Release/Libs/arm64-v8a/libmain.so",
    )

    /** The part of an archive's [name] after its folder [folder], or null when it is not in one. */
    private fun after(name: String, folder: String): String? {
        val i = "/$name".indexOf("/$folder/")
        return if (i < 0) null else name.substring(i + folder.length + 1)
    }
}
