package dev.valledex.build

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.tukaani.xz.XZInputStream
import kotlin.coroutines.coroutineContext

/**
 * Fetches the toolchain from Termux's package repository for aarch64: python for the data tools,
 * the compiler for the game's code and dx for Unity's Java classes. Each package's files are
 * unpacked into the toolchain folder as Termux lays them out under its `usr`.
 */
object ToolchainFetcher {

    class Progress(val step: String, val fraction: Float, val detail: String)

    /** One package of the index. */
    class Pkg(val name: String, val version: String, val filename: String, val size: Long, val sha256: String)

    /** Termux's repository; a setting so a test or a mirror can stand in. */
    private val repository: String
        get() = System.getProperty("valledex.termux.repo", "https://packages-cf.termux.dev/apt/termux-main")

    /** Python and the libraries its standard modules load. */
    val PYTHON_PACKAGES = listOf(
        "libandroid-support", "zlib", "libffi", "openssl", "libbz2", "liblzma", "libexpat",
        "ncurses", "readline", "libsqlite", "gdbm", "libcrypt", "python",
    )

    /** The compiler and linker of the code step, and dx for Unity's Java classes. */
    val COMPILER_PACKAGES = listOf("libc++", "libxml2", "libllvm", "lld", "ndk-sysroot", "clang", "dx")

    /** Termux installs under this prefix; the toolchain folder takes the place of its `usr`'s parent. */
    private const val PREFIX = "data/data/com.termux/files/"

    private fun stagedMark(root: File, pkg: String) = File(root, ".staged/$pkg")

    fun staged(root: File, pkg: String): Boolean = stagedMark(root, pkg).isFile

    fun markStaged(root: File, pkg: String) {
        stagedMark(root, pkg).apply { parentFile?.mkdirs() }.writeText("")
    }

    fun python(root: File) = File(root, "usr/bin/python3")

    fun compiler(root: File) = File(root, "usr/bin/clang")

    fun dx(root: File) = File(root, "usr/bin/dx")

    /** What the fetched programs need to find their own libraries and modules. */
    fun pythonEnvironment(root: File): Map<String, String> {
        val usr = File(root, "usr").absolutePath
        return mapOf(
            "PATH" to "$usr/bin:" + (System.getenv("PATH") ?: "/system/bin"),
            "LD_LIBRARY_PATH" to "$usr/lib",
            "PYTHONHOME" to usr,
            "HOME" to root.absolutePath,
            "TMPDIR" to File(root, "tmp").apply { mkdirs() }.absolutePath,
        )
    }

    /** Written once python has passed its import check; holds its version line. */
    fun pythonMarker(root: File) = File(root, ".python-ready")

    /** Written once the compiler has answered; holds its version line. */
    fun compilerMarker(root: File) = File(root, ".compiler-ready")

    /** True when both halves of the toolchain are in place. */
    fun ready(root: File) = pythonMarker(root).isFile && compilerMarker(root).isFile

    /** "12.3 of 45.6 MB". */
    fun mb(got: Long, total: Long) = "%.1f of %.1f MB".format(got / 1048576.0, total / 1048576.0)

    /** The whole fetch: python, then the compiler. */
    fun fetch(root: File): Flow<Progress> = channelFlow {
        fetchPythonSteps(root)
        fetchCompilerSteps(root)
    }.flowOn(Dispatchers.IO)

    private suspend fun ProducerScope<Progress>.fetchCompilerSteps(root: File) {
        if (COMPILER_PACKAGES.any { !staged(root, it) }) {
            send(Progress("Compiler index", -1f, "asking Termux what is current"))
            val index = termuxIndex(COMPILER_PACKAGES)
            COMPILER_PACKAGES.forEachIndexed { i, p ->
                coroutineContext.ensureActive()
                if (staged(root, p)) return@forEachIndexed
                val pkg = index[p] ?: throw IOException("Termux has no package named $p for aarch64")
                val step = "Compiler (${i + 1}/${COMPILER_PACKAGES.size})"
                send(Progress(step, 0f, pkg.name))
                fetchDeb(root, pkg) { got, total ->
                    trySend(Progress(step, got.toFloat() / total, pkg.name + " " + mb(got, total)))
                }
                // Marked only once unpacked, so a stopped download is fetched again.
                markStaged(root, p)
            }
        }
        send(Progress("Checking the compiler", -1f, "clang --version"))
        val check = Toolchain.exec(listOf(compiler(root).absolutePath, "--version"), env = pythonEnvironment(root))
        if (!check.ok) throw IOException(
            "the fetched compiler does not work (exit ${check.code}): " +
                check.output.trim().lines().takeLast(3).joinToString(" | ").take(400))
        // Written last, so a toolchain that never answered is checked again on the next run.
        compilerMarker(root).writeText(check.output.lineSequence().first() + "\n")
        send(Progress("Compiler ready", 1f, check.output.lineSequence().first().take(90)))
    }

    /** The entries of Termux's package index for [names]; names the index lacks are left out. */
    suspend fun termuxIndex(names: List<String>): Map<String, Pkg> =
        fetchFrom("$repository/dists/stable/main/binary-aarch64/Packages") { conn ->
            if (conn.responseCode != 200) throw IOException("${conn.url}: the server answered ${conn.responseCode}")
            val text = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            val wanted = names.toSet()
            val found = HashMap<String, Pkg>()
            // Stanzas are separated by a blank line; each field is "Key: value".
            for (stanza in text.split(Regex("\n\\s*\n"))) {
                val fields = stanza.lines().filter { ':' in it && !it.startsWith(" ") }
                    .associate { it.substringBefore(':') to it.substringAfter(':').trim() }
                val name = fields["Package"] ?: continue
                if (name !in wanted) continue
                found[name] = Pkg(name, fields["Version"] ?: "", fields["Filename"] ?: continue,
                    fields["Size"]?.toLongOrNull() ?: -1L, fields["SHA256"] ?: "")
            }
            found
        }

    /** Downloads [pkg], checks its SHA-256 and unpacks its files into [root]. */
    suspend fun fetchDeb(root: File, pkg: Pkg, progress: (Long, Long) -> Unit) {
        val deb = File(root, "downloads/${pkg.name}.deb")
        download("$repository/${pkg.filename}", deb, pkg.size, progress)
        runInterruptible(Dispatchers.IO) {
            val sum = sha256(deb)
            if (!sum.equals(pkg.sha256, ignoreCase = true)) {
                // A damaged download must not be resumed, so it goes.
                deb.delete()
                throw IOException("${pkg.name}: the download's checksum is $sum, the index says ${pkg.sha256}")
            }
            unpack(deb, root)
            // Only the unpacked files are kept.
            deb.delete()
        }
    }

    /**
     * Downloads [url] to [dest] through `dest.part`, carrying on from the bytes already there
     * (a Range request); [size] below 0 means unknown, the server's length is used then.
     */
    internal suspend fun download(url: String, dest: File, size: Long, progress: (Long, Long) -> Unit) {
        // A file already downloaded (it appears only by rename from .part) is not fetched again.
        if (dest.isFile) return
        dest.parentFile?.mkdirs()
        val part = File(dest.parentFile, dest.name + ".part")
        val have = part.length()
        // A part that already holds the whole file is taken as it is; asked for the bytes after
        // its end, a server answers 416 with its length.
        if (size < 0 || have < size) fetchFrom(url, have) { conn ->
            val status = conn.responseCode
            if (status == 416 && conn.getHeaderField("Content-Range") == "bytes */$have") return@fetchFrom
            if (status != 200 && status != 206) throw IOException("$url: the server answered $status")
            // A server that ignores the Range sends the whole file again, so the part starts over.
            val append = status == 206
            var got = if (append) have else 0L
            val total = if (size >= 0) size else got + conn.contentLengthLong
            conn.inputStream.use { ins ->
                java.io.FileOutputStream(part, append).use { out ->
                    val buf = ByteArray(1 shl 16)
                    var last = 0L
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        got += n
                        // A Stop ends the download here, between two reads.
                        ensureActive()
                        // At most one update per 256 kB.
                        if (got - last >= (1 shl 18)) { last = got; progress(got, total) }
                    }
                }
            }
            progress(got, total)
        }
        if (!part.renameTo(dest)) throw IOException("could not move $part to $dest")
    }

    /**
     * Opens [url] (from byte [from] on, when above 0) and hands the connection to [read] on an IO
     * thread. A Stop also closes the connection, which ends a read that is waiting on the server.
     */
    internal suspend fun <T> fetchFrom(url: String, from: Long = 0, read: CoroutineScope.(HttpURLConnection) -> T): T =
        withContext(Dispatchers.IO) {
            val conn = URL(url).openConnection() as HttpURLConnection
            if (from > 0) conn.setRequestProperty("Range", "bytes=$from-")
            val watch = launch { try { awaitCancellation() } finally { conn.disconnect() } }
            try {
                read(conn)
            } finally {
                watch.cancel()
            }
        }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(1 shl 16)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Unpacks data.tar.xz of a .deb (an ar archive) into [root], dropping Termux's prefix. */
    private fun unpack(deb: File, root: File) {
        ArArchiveInputStream(deb.inputStream().buffered()).use { ar ->
            while (true) {
                val e = ar.nextEntry ?: throw IOException("${deb.name} holds no data.tar.xz")
                if (e.name == "data.tar.xz") {
                    untar(TarArchiveInputStream(XZInputStream(ar)), root) { it.removePrefix("./").removePrefix(PREFIX) }
                    return
                }
            }
        }
    }

    /**
     * Unpacks [tar] into [dest], each entry at the path [place] gives it (null skips it), with its
     * links and executable bits.
     */
    internal fun untar(tar: TarArchiveInputStream, dest: File, place: (String) -> String?) {
        val top = dest.canonicalPath + File.separator
        while (true) {
            val e = tar.nextEntry ?: break
            val path = place(e.name) ?: continue
            if (path.isEmpty()) continue
            val out = File(dest, path)
            // Refuse entries that would land outside the folder.
            if (!out.canonicalPath.startsWith(top) && out.canonicalPath + File.separator != top)
                throw IOException("bad entry ${e.name}")
            when {
                e.isDirectory -> out.mkdirs()
                e.isSymbolicLink -> {
                    out.parentFile?.mkdirs()
                    out.delete()
                    Files.createSymbolicLink(out.toPath(), Paths.get(e.linkName))
                }
                e.isFile -> {
                    out.parentFile?.mkdirs()
                    val part = File(out.parentFile, out.name + ".part")
                    part.outputStream().use { tar.copyTo(it) }
                    if (e.mode and 0b001_001_001 != 0) part.setExecutable(true, false)
                    if (!part.renameTo(out)) throw IOException("could not move $part to $out")
                }
            }
        }
    }
}
