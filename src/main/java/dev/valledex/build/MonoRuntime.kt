package dev.valledex.build

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Process
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Mono runs in builder processes, one per slot, so a run that takes all the memory it can get ends
 * only its own process and not the app's. A slot's service runs one request at a time.
 */
object MonoRuntime {

    /** A builder slot: its service, declared in the manifest in a process of its own. */
    enum class Slot(val service: Class<out MonoBuilder>, val process: String) {
        FIRST(MonoBuilder0::class.java, ":mono0"),
        SECOND(MonoBuilder1::class.java, ":mono1"),
    }

    internal const val RUN = IBinder.FIRST_CALL_TRANSACTION
    internal const val QUIT = IBinder.FIRST_CALL_TRANSACTION + 1

    private val busy = HashSet<Slot>()

    private fun unityRoot(context: Context) = File(BuildRun.root(context), "unity")

    /** Mono's folder in Unity's editor; its class libraries are in bclDir. */
    fun runtimeDir(context: Context) = UnityFetcher.monoDir(unityRoot(context))

    fun bclDir(context: Context) = File(runtimeDir(context), "lib/mono/4.5")

    /** What every mono run is given: where mono's libraries and configuration are. */
    fun environment(context: Context): Map<String, String> = mapOf(
        "MONO_PATH" to bclDir(context).absolutePath,
        "MONO_CFG_DIR" to File(runtimeDir(context), "etc").absolutePath,
        "TMPDIR" to context.cacheDir.absolutePath,
    )

    /** A started run in a slot's builder. */
    class Binding internal constructor(
        val slot: Slot, val pid: Int,
        private val context: Context, private val connection: ServiceConnection, private val binder: IBinder,
    ) {
        private var closed = false

        /** Lets the slot go once the run has ended. */
        fun close() {
            synchronized(busy) {
                if (closed) return
                closed = true
                busy.remove(slot)
            }
            context.unbindService(connection)
        }

        /** Ends the builder and its run at once (a Stop, or a run given up), then lets the slot go. */
        fun quit() {
            val data = Parcel.obtain()
            // A builder that is already gone cannot be asked; the slot is let go all the same.
            runCatching { binder.transact(QUIT, data, null, IBinder.FLAG_ONEWAY) }
            data.recycle()
            close()
        }
    }

    /** Binds a free slot's builder and hands it [request]; waits while every slot is busy. */
    suspend fun startRun(context: Context, request: Bundle): Binding {
        var slot: Slot? = null
        while (slot == null) {
            slot = synchronized(busy) { Slot.values().firstOrNull { it !in busy }?.also { busy.add(it) } }
            if (slot == null) delay(250)
        }
        try {
            val bound = CompletableDeferred<IBinder>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder) { bound.complete(service) }
                override fun onServiceDisconnected(name: ComponentName?) {}
            }
            if (!context.bindService(Intent(context, slot.service), connection, Context.BIND_AUTO_CREATE))
                throw IOException("the builder ${slot.process} could not be started")
            try {
                val binder = withTimeout(30_000) { bound.await() }
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeBundle(request)
                    binder.transact(RUN, data, reply, 0)
                    return Binding(slot, reply.readInt(), context, connection, binder)
                } finally {
                    data.recycle(); reply.recycle()
                }
            } catch (e: Throwable) {
                // Not bound or not handed the request: the service is let go with the slot.
                context.unbindService(connection)
                throw e
            }
        } catch (e: Throwable) {
            synchronized(busy) { busy.remove(slot) }
            throw e
        }
    }

    /**
     * The number of leading bytes of [bytes] that are whole UTF-8 characters: a character cut off
     * at the end is left for the next read.
     */
    fun wholeChars(bytes: ByteArray): Int {
        val n = bytes.size
        // A character is at most 4 bytes, so its lead byte is among the last 4.
        for (back in 1..minOf(4, n)) {
            val b = bytes[n - back].toInt() and 0xFF
            // A continuation byte (10xxxxxx): the lead byte is further back.
            if (b and 0xC0 == 0x80) continue
            val need = when {
                b < 0x80 -> 1
                b and 0xE0 == 0xC0 -> 2
                b and 0xF0 == 0xE0 -> 3
                b and 0xF8 == 0xF0 -> 4
                else -> 1
            }
            return if (back >= need) n else n - back
        }
        return n
    }

    /** True while the builder process [pid] is there. */
    fun builderAlive(context: Context, slot: Slot, pid: Int): Boolean = pid > 0 && File("/proc/$pid").exists()

    /** The builder's resident memory in kB, 0 when it cannot be read. */
    fun builderRssKb(pid: Int): Long = runCatching {
        File("/proc/$pid/status").readLines().first { it.startsWith("VmRSS:") }
            .substringAfter(':').trim().substringBefore(' ').toLong()
    }.getOrDefault(0L)

    /** Why a builder died. */
    class Death(val note: String, val lowMemory: Boolean)

    /** Why the builder [pid] of [slot] ended after [since], from Android's record of exits. */
    fun deathOf(context: Context, slot: Slot, pid: Int, since: Long): Death? {
        // Android keeps the reasons from version 11 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val am = context.getSystemService(ActivityManager::class.java) ?: return null
        val exit = am.getHistoricalProcessExitReasons(context.packageName, pid, 1)
            .firstOrNull { it.timestamp >= since } ?: return null
        val low = exit.reason == ApplicationExitInfo.REASON_LOW_MEMORY
        val why = if (low) "Android ended it for lack of memory" else
            "it ended (reason ${exit.reason}, status ${exit.status}${exit.description?.let { ": $it" } ?: ""})"
        return Death("the builder ${slot.process} died: $why, using ${gb(exit.rss * 1024)}", low)
    }

    /** "1.5 GB". */
    fun gb(bytes: Long) = "%.1f GB".format(bytes / 1073741824.0)

    /** The phone's memory as the log shows it. */
    fun memory(context: Context): String {
        val info = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info)
        return "phone memory: ${gb(info.availMem)} free of ${gb(info.totalMem)}"
    }
}

/**
 * A builder: runs one mono request at a time through MonoBridge, in its slot's process. The exit
 * code is left in the request's result file, which the caller polls.
 */
open class MonoBuilder : Service() {

    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = when (code) {
            MonoRuntime.RUN -> {
                val request = data.readBundle(javaClass.classLoader) ?: Bundle()
                Thread({ run(request) }, "mono-run").start()
                reply?.writeInt(Process.myPid())
                true
            }
            MonoRuntime.QUIT -> {
                // The process goes, and the run with it.
                Process.killProcess(Process.myPid())
                true
            }
            else -> super.onTransact(code, data, reply, flags)
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    private fun run(r: Bundle) {
        val result = File(r.getString("result")!!)
        val code = try {
            MonoBridge.load()
            MonoBridge.nativeRun(
                r.getString("assembly")!!, r.getStringArray("args") ?: arrayOf(), r.getString("cwd"),
                r.getString("bcl"), r.getString("runtime")!!, r.getStringArray("env") ?: arrayOf(),
                r.getString("out"), result.absolutePath)
        } catch (t: Throwable) {
            runCatching { File(r.getString("out")!!).appendText("monojni: ${t}\n") }
            121
        }
        // The bridge writes the run's exit code itself; when it could not, its own code stands in.
        if (!result.isFile) {
            val part = File(result.parentFile, result.name + ".part")
            part.writeText("$code\n")
            part.renameTo(result)
        }
    }
}

/** The first slot's builder, in process :mono0. */
class MonoBuilder0 : MonoBuilder()

/** The second slot's builder, in process :mono1. */
class MonoBuilder1 : MonoBuilder()
