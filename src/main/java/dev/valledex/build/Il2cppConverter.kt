package dev.valledex.build

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

/**
 * The game's code: il2cpp turns the game's managed assemblies into C++ (run under mono in a
 * builder process), the toolchain's compiler makes libil2cpp.so of it, and the result is installed
 * with the metadata and resources il2cpp wrote.
 */
object Il2cppConverter {

    private fun work(root: File) = File(root, "il2cpp")

    /** Where il2cpp leaves Metadata and Resources; the data build reads the metadata too. */
    fun dataDir(root: File) = File(work(root), "Data")

    /**
     * What a build of the code is made from: the game's assemblies (names, sizes and times),
     * Unity's il2cpp and the compiler. BuildInstallation records it.
     */
    fun signature(managed: File, unityRoot: File, toolchain: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        managed.listFiles().orEmpty().filter { it.name.endsWith(".dll") }.sortedBy { it.name }
            .forEach { md.update("${it.name} ${it.length()} ${it.lastModified()}\n".toByteArray()) }
        md.update("il2cpp ${UnityFetcher.il2cpp(unityRoot).length()}\n".toByteArray())
        md.update(runCatching { ToolchainFetcher.compilerMarker(toolchain).readText() }.getOrDefault("").toByteArray())
        // The first 16 hex digits, as the data tools' signature.
        return md.digest().joinToString("") { "%02x".format(it) }.take(16)
    }

    /** Converts, compiles and installs the code into [pkg] under [signature]. */
    fun build(
        context: Context, toolchain: File, unityRoot: File, root: File, managed: File,
        pkg: File, signature: String, log: (String) -> Unit,
    ): Flow<ToolchainFetcher.Progress> = channelFlow {
        val work = work(root)
        val cpp = File(work, "cpp")
        val objects = File(work, "obj")
        // A run starts clean: files of an earlier run must not enter this one.
        work.deleteRecursively()
        cpp.mkdirs(); objects.mkdirs(); dataDir(root).mkdirs()

        send(ToolchainFetcher.Progress("Converting the game's code", -1f, "il2cpp"))
        val t0 = System.currentTimeMillis()
        val converted = MonoExecRun(
            UnityFetcher.il2cpp(unityRoot), context, mapOf("HOME" to work.absolutePath),
            { line -> trySend(ToolchainFetcher.Progress("Converting the game's code", -1f, line.trim().take(90))) },
            listOf("--convert-to-cpp", "--directory=${managed.absolutePath}",
                "--generatedcppdir=${cpp.absolutePath}", "--data-folder=${dataDir(root).absolutePath}"),
            work,
        ).run()
        if (!converted.ok) throw IOException(
            if (converted.lowMemory) "Android ended il2cpp for lack of memory; close other apps and start again"
            else "il2cpp failed (exit ${converted.code}): " + lastLine(converted))
        log("Game code: il2cpp converted it in ${(System.currentTimeMillis() - t0) / 1000} s")

        // Unity's own runtime sources are compiled with the game's.
        val runtime = File(unityRoot, "il2cpp/libil2cpp")
        val sources = (cpp.walkTopDown() + runtime.walkTopDown())
            .filter { it.isFile && (it.name.endsWith(".cpp") || it.name.endsWith(".c")) }.toList()
        if (sources.isEmpty()) throw IOException("il2cpp wrote no C++ files")
        val env = ToolchainFetcher.pythonEnvironment(toolchain)
        val clang = ToolchainFetcher.compiler(toolchain).absolutePath
        val objs = sources.mapIndexed { i, src ->
            send(ToolchainFetcher.Progress("Compiling the game's code", i.toFloat() / sources.size,
                "${i + 1} of ${sources.size}: ${src.name}"))
            val o = File(objects, "$i.o")
            tool(listOf(clang, "-c", "-O2", "-fPIC", "-I", cpp.absolutePath, "-I", runtime.absolutePath,
                "-o", o.absolutePath, src.absolutePath), work, env)
            o.absolutePath
        }
        send(ToolchainFetcher.Progress("Linking the game's code", -1f, "libil2cpp.so"))
        val lib = File(work, "libil2cpp.so")
        val part = File(work, "libil2cpp.so.part")
        tool(listOf(clang, "-shared", "-o", part.absolutePath) + objs, work, env)
        if (!part.renameTo(lib)) throw IOException("could not move $part to $lib")
        BuildInstallation.install(pkg, lib, dataDir(root), signature)
        // The sources and objects are gigabytes on a real game; the library is installed now.
        cpp.deleteRecursively(); objects.deleteRecursively(); lib.delete()
        log("Game code: built and installed (${signature})")
        send(ToolchainFetcher.Progress("Game code ready", 1f, ""))
    }.flowOn(Dispatchers.IO)

    private suspend fun tool(command: List<String>, cwd: File, env: Map<String, String>) {
        val r = Toolchain.exec(command, cwd, env)
        if (!r.ok) throw IOException("${File(command[0]).name} failed (exit ${r.code}): " + lastLine(r))
    }

    /** The last line a tool printed, which is where it says why it failed. */
    private fun lastLine(r: Toolchain.Result) =
        r.output.trim().lines().lastOrNull { it.isNotBlank() }?.trim()?.take(300) ?: "no output"
}
