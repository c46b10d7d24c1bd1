/*
 * Builds a screen in code with a status text, a progress bar, a cooling checkbox and Choose and
 * Cancel buttons over a background view, then hands the picked document to Engine. The activity
 * listens to Engine only between onResume and onPause. onEngine redraws everything from Engine's
 * current state, so it does not matter how many events were missed while paused. A stored
 * "running" flag that is true while Engine is not running is reported once as an interrupted run.
 */
package com.example.pkgextractor

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File

class MainActivity : Activity(), Engine.Listener {
    private lateinit var status: TextView
    private lateinit var bar: BarView
    private lateinit var cool: CheckBox
    private lateinit var choose: Button
    private lateinit var cancel: Button
    /**
     * Prefix shown only in the idle status; pick() clears it, so the interrupted notice lasts
     * until the next choice.
     */
    private var note = ""

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val dp = resources.displayMetrics.density
        status = TextView(this).apply { setTextColor(Color.WHITE); textSize = 16f }
        bar = BarView(this)
        cool = CheckBox(this).apply { text = "Cooling mode"; setTextColor(Color.WHITE) }
        choose = Button(this).apply { text = "Choose PKG"; setOnClickListener { pick() } }
        cancel = Button(this).apply { text = "Cancel"; setOnClickListener { Engine.cancel() } }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (24 * dp).toInt(); setPadding(pad, pad, pad, pad)
            addView(status)
            addView(bar, LinearLayout.LayoutParams(-1, (8 * dp).toInt()).apply { setMargins(0, pad, 0, pad) })
            addView(cool); addView(choose); addView(cancel)
        }
        setContentView(FrameLayout(this).apply { addView(BgView(this@MainActivity)); addView(col) })
        val sp = getSharedPreferences("state", MODE_PRIVATE)
        if (sp.getBoolean("running", false) && !Engine.running) {
            // The flag is reset at once, so the notice appears for one launch only.
            note = "The last extraction was interrupted.\n"; sp.edit().putBoolean("running", false).apply()
        }
    }

    /**
     * Redrawing right after registering shows progress or a result that arrived while the screen
     * was paused.
     */
    override fun onResume() { super.onResume(); Engine.add(this); onEngine() }
    override fun onPause() { Engine.remove(this); super.onPause() }

    private fun pick() {
        Engine.clearResult(); note = ""
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 1)
    }

    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        val uri = data?.data
        if (res != RESULT_OK || uri == null) return
        // Falls back to the URI's last segment when the provider gives no display name, e.g.
        // "primary:game.pkg" becomes "game.pkg".
        val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment.orEmpty().substringAfterLast('/').substringAfterLast(':')
        // The output folder is the name minus its last extension, "game.pkg" giving
        // ".../files/game"; a name with no dot is kept whole.
        Engine.start(this, uri, name, File(getExternalFilesDir(null), name.substringBeforeLast('.')), cool.isChecked)
    }

    override fun onEngine() {
        val e = Engine
        fun size(n: Long) = Formatter.formatFileSize(this, n)
        // A finished run counts as a success only when its error text is empty.
        val ok = e.finished && e.error.isEmpty()
        status.text = when {
            // Shows Engine's phase until a current file name exists, then the file index, sizes
            // and overall percent.
            e.running -> e.pkgName + "\n" +
                (if (e.file.isEmpty()) e.phase else "${e.idx}/${e.cnt} ${e.file} (${size(e.fileSize)})\n${size(e.done)} / ${size(e.total)} (${e.percent}%)") +
                (if (e.cooling) "\nCooling down: %.1f °C".format(e.batteryTemp()) else "")
            ok -> "Done\n${e.resultPath}\nin %.1f s".format((e.endMs - e.startMs) / 1000.0)
            e.finished -> e.error
            else -> note + "Choose a PKG file to extract"
        }
        // Fills the bar when the run succeeded, follows Engine's percent while it runs or after a
        // failure, and empties it when idle. The flag is true while cooling or after a failure,
        // e.g. an error at 40% gives 0.4 with the flag set.
        bar.set(if (ok) 1f else if (e.running || e.finished) e.percent / 100f else 0f, e.cooling || e.finished && !ok)
        choose.isEnabled = !e.running; cancel.isEnabled = e.running
    }
}
