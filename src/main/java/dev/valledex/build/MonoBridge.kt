package dev.valledex.build

/**
 * The JNI entry point into `libmonojni.so`.
 */
object MonoBridge {

    @Volatile private var loaded = false

    /** Loads the native libraries once; throws when loading fails. */
    @Synchronized
    fun load() {
        // The flag is set only after both libraries load, so a failed load is attempted again on
        // the next call.
        if (loaded) return
        // The crypto native library first, then the bridge itself.
        System.loadLibrary("System.Security.Cryptography.Native.Android")
        System.loadLibrary("monojni")
        // Calling nativeRun before this returns throws UnsatisfiedLinkError.
        loaded = true
    }

    /**
     * Runs [assembly] with [args] through the native bridge and returns the bridge's result code.
     */
    external fun nativeRun(
        assembly: String,
        args: Array<String>,
        cwd: String?,
        bcl: String?,
        runtimeDir: String,
        env: Array<String>,
        outPath: String?,
        resultPath: String,
    ): Int
}
