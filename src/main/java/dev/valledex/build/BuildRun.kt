package dev.valledex.build

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import dev.valledex.launcher.FreeSpace
import dev.valledex.launcher.GameFiles
import dev.valledex.launcher.LauncherLog
import dev.valledex.shell.GameCode
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * One build on this phone, run off the main thread: the game's files, the toolchain, Unity's
 * files, the code, the engine, Unity's Java classes and the data. Every step is skipped when what
 * it makes is current, so a second run or a run after Stop does only what is left.
 */
object BuildRun {

    @Volatile var running = false
        private set
    /** What is happening, or how the last run ended. */
    @Volatile var step = ""
        private set
    @Volatile var detail = ""
        private set
    /** Progress of the step: below 0 unknown, 1 done. */
    @Volatile var fraction = 0f
        private set
    /** Set when a finished build leaves space to give back; the screen clears it when it asks. */
    @Volatile var offerFreeSpace = false

    private val log = ArrayList<String>()
    /** The build's log, also written to the activity log. */
    val lines: List<String> get() = synchronized(log) { log.toList() }

    /** Called on the main thread after every change. */
    var listener: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private var job: Job? = null

    /** Where the build works; FreeSpace.image and DataBuild.image(root) name the same file in it. */
    fun root(context: Context) = File(context.getExternalFilesDir(null), "build")

    fun start(activity: Activity) {
        if (running) return
        val context = activity.applicationContext
        running = true
        synchronized(log) { log.clear() }
        show("Starting", "", -1f)
        job = CoroutineScope(Dispatchers.IO).launch {
            try {
                build(context)
                show("Built: Play starts the game built here", "", 1f)
            } catch (e: Throwable) {
                // A Stop also surfaces as the error of what it cut short (a closed download).
                if (!isActive) {
                    line("Stopped; Start carries on from here")
                    show("Stopped", "Start carries on from here", 0f)
                } else {
                    val why = LauncherLog.describe(e)
                    line("Failed: $why")
                    show("Build failed: $why", "", 0f)
                }
            } finally {
                running = false
                changed()
            }
        }
    }

    fun stop() {
        job?.cancel()
    }

    private suspend fun build(context: Context) {
        val root = root(context).apply { mkdirs() }

        // 1. the game's files
        show("Looking for the game's files", "", -1f)
        val game = GameFiles.current(context) ?: throw IOException(
            "the game's files are not on this phone; get them in the \"Game files\" card first")
        val managed = GameFiles.managedDir(context)
            ?: throw IOException("the game's files have no MOUSE_Data/Managed/Assembly-CSharp.dll")
        line("Game files: $game")

        // 2. the toolchain, in the app's own files: Android runs no programs from external storage
        val toolchain = File(context.filesDir, "toolchain")
        if (ToolchainFetcher.ready(toolchain)) line("Toolchain: already fetched")
        else {
            ToolchainFetcher.fetch(toolchain).collect { show(it.step, it.detail, it.fraction) }
            line("Toolchain: fetched")
        }

        // 3. Unity's files
        val unity = File(root, "unity")
        val version = UnityFetcher.version(game)
        if (UnityFetcher.fetched(unity, version)) line("Unity's files: $version already fetched")
        else {
            UnityFetcher.fetch(unity, version).collect { show(it.step, it.detail, it.fraction) }
            line("Unity's files: $version fetched")
        }

        // 4. the code
        val pkg = BuildInstallation.pkgDir(context)
        val signature = Il2cppConverter.signature(managed, unity, toolchain)
        if (BuildInstallation.isCurrent(pkg, signature)) line("Game code: already built")
        else Il2cppConverter.build(context, toolchain, unity, root, managed, pkg, signature, ::line)
            .collect { show(it.step, it.detail, it.fraction) }

        // 5. the engine
        if (EngineInstall.isCurrent(context, unity)) line("Unity's engine: already installed")
        else {
            show("Installing Unity's engine", "", -1f)
            EngineInstall.install(context, unity)
            line("Unity's engine: installed")
        }

        // 6. Unity's Java classes
        unityClasses(context, toolchain, unity)

        // 7. the data
        if (DataBuild.isCurrent(context, root, game)) line("Game data: already made")
        else DataBuild.build(context, toolchain, unity, root, game, ::line)
            .collect { show(it.step, it.detail, it.fraction) }

        // 8. the source may now be given back
        FreeSpace.recordBuilt(context, game)
        if (FreeSpace.measure(context) != null) offerFreeSpace = true
        line("Done")
    }

    /**
     * Makes GameCode.unityDex of Unity's classes.jar with the toolchain's dx: a jar holding
     * classes.dex, which the game's class loader loads. Its note names the jar it was made from.
     */
    private suspend fun unityClasses(context: Context, toolchain: File, unity: File) {
        val jar = UnityFetcher.classesJar(unity)
        val dex = GameCode.unityDex(context)
        val note = File(dex.parentFile, dex.name + ".from")
        val stamp = "${jar.length()}.${jar.lastModified()}"
        if (dex.length() > 0 && runCatching { note.readText() }.getOrNull() == stamp) {
            line("Unity's Java classes: already prepared")
            return
        }
        show("Preparing Unity's Java classes", "dx", -1f)
        dex.parentFile?.mkdirs()
        note.delete()
        // dx takes only an output that ends in .jar (or .zip, .apk, .dex).
        val part = File(dex.parentFile, dex.nameWithoutExtension + ".part.jar")
        part.delete()
        val r = Toolchain.exec(
            listOf(ToolchainFetcher.dx(toolchain).absolutePath, "--dex", "--output=${part.absolutePath}", jar.absolutePath),
            env = ToolchainFetcher.pythonEnvironment(toolchain)) { show("Preparing Unity's Java classes", it.take(90), -1f) }
        if (!r.ok || !part.isFile) throw IOException("dx failed (exit ${r.code}): " +
            (r.output.trim().lines().lastOrNull { it.isNotBlank() }?.take(300) ?: "no output"))
        if (!part.renameTo(dex)) throw IOException("could not move $part to $dex")
        // The note last, so a stopped run makes the classes again.
        note.writeText(stamp)
        line("Unity's Java classes: prepared")
    }

    private fun line(s: String) {
        synchronized(log) { log.add(s) }
        LauncherLog.log("build: $s")
        changed()
    }

    private fun show(step: String, detail: String, fraction: Float) {
        this.step = step
        this.detail = detail
        this.fraction = fraction
        changed()
    }

    private fun changed() {
        main.post { listener?.invoke() }
    }
}
