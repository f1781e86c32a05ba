/*
 * Mirrors state that BuildRun keeps in shared fields (running, step, detail, fraction, lines,
 * offerFreeSpace) and starts or stops BuildRun on request. The views are made once in build during
 * onCreate, and refresh copies that state into them. refresh runs on every resume and through the
 * listener that onResume installs and onPause clears. Reverting goes through BuildInstallation.
 * Freeing space takes two trips off the UI thread: one to measure, then, once the dialog is
 * accepted, one to free. Each trip reports back through runOnUiThread.
 */
package dev.valledex.build

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import dev.valledex.launcher.FreeSpace
import dev.valledex.launcher.LauncherLog
import dev.valledex.shell.GameCode

/**
 * The "compile the game here" screen: describes the job, shows a log with Start
 * and Stop, and offers the way back to the in-APK code. It builds nothing
 * itself: [BuildRun] runs the work.
 */
class BuildActivity : Activity() {

    /**
     * 0xFF… literals are too large for Int, so they are Long ARGB values narrowed with toInt.
     */
    private val bg = 0xFF121212.toInt()
    private val card = 0xFF1E1E1E.toInt()
    private val text = 0xFFEDE6D6.toInt()
    private val dim = 0xFF9A9384.toInt()
    private val accent = 0xFFE8C46A.toInt()

    private lateinit var status: TextView
    private lateinit var bar: ProgressBar
    private lateinit var button: Button
    private lateinit var revert: Button
    private lateinit var freeSpace: Button
    private lateinit var log: TextView
    private lateinit var logScroll: ScrollView

    /** Number of log lines last shown; -1 before the first update. */
    private var shownLines = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LauncherLog.init(this)
        window.statusBarColor = bg
        window.navigationBarColor = bg
        setContentView(build())
    }

    override fun onResume() {
        super.onResume()
        // The listener lives only between resume and pause, so BuildRun never redraws a paused
        // screen. The direct refresh catches up on anything that changed while the screen was
        // away.
        BuildRun.listener = { refresh() }
        refresh()
    }

    override fun onPause() {
        BuildRun.listener = null
        super.onPause()
    }

    /**
     * Converts dp to whole pixels, truncating: 20f on a density of 2.0 gives 40.
     */
    private fun dp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()

    private fun label(s: String, sp: Float, color: Int, bold: Boolean = false): TextView =
        TextView(this).apply {
            text = s
            textSize = sp
            setTextColor(color)
            if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }

    private fun matchWrap(top: Float) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(top) }

    private fun build(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
            val p = dp(20f)
            setPadding(p, p, p, p)
        }
        root.addView(label("Build on this phone", 28f, text, bold = true))
        root.addView(
            label(
                "Downloads a compiler (about 0.5 GB on the phone) and Unity's own files (a " +
                    "2.4 GB download, 0.3 GB kept), then builds the game from your game files: " +
                    "its code (about 3 GB of working files, about 20 minutes the first time) and " +
                    "its data (about 14 GB beside the game's own 10 GB, about 15 minutes). " +
                    "Play then starts the game built here. Use Wi-Fi, and keep this screen open.",
                14f, dim,
            ),
            matchWrap(6f),
        )
        status = label("", 15f, accent)
        root.addView(status, matchWrap(16f))

        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // With a scale of 1000, a fraction of 0.4567 shows as 456, a tenth of a percent per
            // step.
            max = 1000
            progressTintList = ColorStateList.valueOf(accent)
            indeterminateTintList = ColorStateList.valueOf(accent)
        }
        root.addView(bar, matchWrap(6f))

        button = Button(this).apply {
            isAllCaps = false
            textSize = 18f
            setTextColor(0xFF1A1A1A.toInt())
            background = GradientDrawable().apply {
                cornerRadius = dp(10f).toFloat()
                setColor(accent)
            }
            // Drops the default button's press animation so the flat rounded background stays as
            // drawn.
            stateListAnimator = null
            setOnClickListener {
                // Whether this click stops or starts is decided from BuildRun.running at the
                // moment of the click.
                if (BuildRun.running) BuildRun.stop() else BuildRun.start(this@BuildActivity)
            }
        }
        root.addView(button, matchWrap(12f))

        revert = Button(this).apply {
            isAllCaps = false
            text = "Go back to the code in the app"
            textSize = 14f
            setTextColor(dim)
            background = null
            setOnClickListener {
                // After removal, refresh recomputes whether a phone-built installation remains and
                // hides this button if not.
                BuildInstallation.remove(BuildInstallation.pkgDir(this@BuildActivity))
                LauncherLog.log("build: the phone-built code was removed; Play uses the code in the APK")
                refresh()
            }
        }
        root.addView(revert, matchWrap(0f))

        freeSpace = Button(this).apply {
            isAllCaps = false
            text = "Free up space…"
            textSize = 14f
            setTextColor(accent)
            background = null
            setOnClickListener { offerFreeSpace() }
        }
        root.addView(freeSpace, matchWrap(0f))

        log = label("", 12f, dim).apply {
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        logScroll = ScrollView(this).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(12f).toFloat()
                setColor(card)
            }
            val p = dp(12f)
            setPadding(p, p, p, p)
            addView(log)
        }
        // A height of 0 with weight 1 makes the log take all vertical space left below the
        // controls.
        root.addView(logScroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ).apply { topMargin = dp(16f) })
        return root
    }

    private fun refresh() {
        val running = BuildRun.running
        // An empty step means no run has reported anything. A step with an empty detail is shown
        // alone, and otherwise as "step: detail".
        status.text = when {
            BuildRun.step.isEmpty() -> "Nothing running. Steps already done are skipped."
            BuildRun.detail.isEmpty() -> BuildRun.step
            else -> "${BuildRun.step}: ${BuildRun.detail}"
        }
        // The bar stays visible after a finished run (fraction 1), so the full bar remains.
        // INVISIBLE rather than GONE keeps its space, so the layout does not jump.
        bar.visibility = if (running || BuildRun.fraction >= 1f) View.VISIBLE else View.INVISIBLE
        // A negative fraction while running means unknown progress, shown as an indeterminate bar.
        // The progress value is written only for a non-negative fraction, so a negative one leaves
        // the last value in place.
        bar.isIndeterminate = running && BuildRun.fraction < 0f
        if (BuildRun.fraction >= 0f) bar.progress = (BuildRun.fraction * 1000).toInt()
        button.text = if (running) "Stop" else "Start"
        val installed = BuildInstallation.installed(BuildInstallation.pkgDir(this)) != null
        // Reverting is offered only when a phone build is installed, nothing is running, and the
        // APK has engine code of its own to fall back to.
        revert.visibility = if (installed && !running && GameCode.engineInApk(this)) View.VISIBLE else View.GONE
        // The button keeps the offer reachable; a finished run may also ask to show it once.
        freeSpace.visibility = if (!running && FreeSpace.mayFree(this)) View.VISIBLE else View.GONE
        if (!running && BuildRun.offerFreeSpace) {
            // The one-shot flag is cleared before the dialog opens, so later refreshes do not
            // offer it again.
            BuildRun.offerFreeSpace = false
            offerFreeSpace()
        }
        // A build is minutes of work; the screen must not go dark over it.
        if (running) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // When idle, the log is rebuilt only when the line count changed; shownLines starts at -1
        // so the first refresh always draws. While running, it is rebuilt on every refresh.
        if (BuildRun.lines.size != shownLines || running) updateLog()
    }

    /** True while space is being measured, so only one dialog is offered at a time. */
    private var asking = false

    private fun offerFreeSpace() {
        // asking is set and reset only on the UI thread, so a second tap during measuring is
        // ignored.
        if (asking) return
        asking = true
        // Measuring runs off the UI thread on a daemon thread, which does not keep the process
        // alive. The result comes back through runOnUiThread.
        Thread({
            val offer = FreeSpace.measure(this)
            runOnUiThread {
                asking = false
                // A null offer shows nothing. A finishing or destroyed activity has no window to
                // host the dialog.
                if (offer == null || isFinishing || isDestroyed) return@runOnUiThread
                val dialog = AlertDialog.Builder(this)
                    .setTitle(offer.title())
                    .setMessage(offer.message())
                // With nothing freeable, the dialog only informs and has a single OK.
                if (offer.freeable() > 0) {
                    dialog.setPositiveButton("Free up ${offer.amount()}") { _, _ -> free() }
                    dialog.setNegativeButton("Keep them for now", null)
                } else {
                    dialog.setPositiveButton("OK", null)
                }
                dialog.show()
            }
        }, "FreeSpace-measure").apply { isDaemon = true }.start()
    }

    private fun free() {
        // The button stays disabled until freeing returns, so a second free cannot start
        // meanwhile.
        freeSpace.isEnabled = false
        Thread({
            val freed = FreeSpace.free(this)
            runOnUiThread {
                freeSpace.isEnabled = true
                refresh()
                // This is set after refresh because refresh rewrites status.text and would
                // otherwise replace the freed amount.
                status.text = "Freed ${FreeSpace.Offer.megabytes(freed)}. " +
                    "Play starts the game as before."
            }
        }, "FreeSpace-free").apply { isDaemon = true }.start()
    }

    private fun updateLog() {
        val lines = BuildRun.lines
        val text = lines.joinToString("\n")
        // Comparing first leaves the TextView alone when nothing changed. Posting the scroll waits
        // until the new text has been laid out, so the view lands on the last line.
        if (text != log.text.toString()) {
            log.text = text
            logScroll.post { logScroll.fullScroll(ScrollView.FOCUS_DOWN) }
        }
        shownLines = lines.size
    }
}
