/*
 * Runs one native extraction at a time and publishes its progress through volatile fields that the
 * UI reads directly. start resets every field, sets the persisted "running" flag, and launches a
 * worker thread. The worker feeds native progress messages through handle, pauses through throttle
 * in cooling mode, and runs a watchdog that cancels when storage runs low. Listeners receive only
 * a main-thread onEngine() call and then read the fields, which the worker writes.
 */
package com.example.pkgextractor

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.provider.DocumentsContract
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

// Process-wide extraction engine. Runs the JNI extract on a background thread and
// persists a "running" flag in the "state" preferences while it works.
object Engine {
    @Volatile var running = false
    @Volatile var finished = false     // a result exists (success or error)
    @Volatile var error = ""
    @Volatile var cancelled = false
    @Volatile var cooling = false      // currently paused to let the phone cool
    @Volatile var phase = ""
    @Volatile var file = ""
    @Volatile var fileSize = 0L
    @Volatile var idx = 0
    @Volatile var cnt = 0
    @Volatile var done = 0L
    @Volatile var total = 0L
    @Volatile var percent = 0
    @Volatile var resultPath = ""
    @Volatile var pkgName = ""
    private var appCtx: Context? = null

    interface Listener { fun onEngine() }
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArraySet<Listener>()
    fun add(l: Listener) { listeners.add(l) }
    fun remove(l: Listener) { listeners.remove(l) }
    private val posted = AtomicBoolean(false)
    /**
     * Coalesces updates so only one post is pending at a time. posted is cleared before the
     * listeners run, so a change made during the callbacks schedules another post.
     */
    private fun fire() {
        if (posted.compareAndSet(false, true)) main.post {
            posted.set(false)
            for (l in listeners) l.onEngine()
        }
    }

    fun cancel() { cancelled = true; fire() }
    /**
     * Ignored while running, so a live job's state is never wiped.
     */
    fun clearResult() { if (!running) { finished = false; error = ""; fire() } }

    // ---- stop on low storage ----
    @Volatile private var lowStorage = false
    @Volatile var startMs = 0L
    @Volatile var endMs = 0L
    /**
     * The output path may not exist yet, so the walk moves up to the nearest existing ancestor. If
     * none exists, first throws and the result is null.
     */
    fun statFor(f: File): StatFs? = runCatching {
        val node = generateSequence(f) { it.parentFile }.first { it.exists() }
        StatFs(node.absolutePath)
    }.getOrNull()

    // ---- cooling mode: keep the phone from running hot ----
    @Volatile private var cool = false
    private var lastCb = 0L

    /**
     * Reads the sticky battery intent. EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 372
     * becomes 37.2. The result is 0 with no context or intent, which never triggers a pause.
     */
    fun batteryTemp(): Float = appCtx?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        ?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)?.let { it / 10f } ?: 0f

    private fun sleepMs(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    /**
     * The first call only records lastCb. Later calls sleep 60% of the time since the previous
     * call, e.g. 1000 ms of work gives a 600 ms sleep, capped at 3000 ms. At 44 degrees or more it
     * waits until the temperature is 41 or below, or the job is cancelled.
     */
    private fun throttle() {
        if (!cool) return
        val now = SystemClock.elapsedRealtime()
        // proportional: sleep ~60% of the interval spent working
        if (lastCb != 0L) sleepMs(min(((now - lastCb) * 0.6).toLong(), 3000L))
        // hard cap: past-hot → stop extracting until it cools
        if (batteryTemp() >= 44f) {
            cooling = true; fire()
            while (!cancelled && batteryTemp() > 41f) sleepMs(2000)
            cooling = false
        }
        // Taken after sleeping, so pause time is not counted as work.
        lastCb = SystemClock.elapsedRealtime()
    }

    /**
     * Handles only external-storage document URIs. "primary:Download/a.zip" maps to the external
     * storage directory; another volume id maps under /storage/<id>. Null makes the caller read
     * through a file descriptor instead.
     */
    fun realPath(uri: Uri): String? {
        if (uri.authority != "com.android.externalstorage.documents") return null
        val p = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
        if (p.size != 2) return null
        val f = if (p[0] == "primary") File(Environment.getExternalStorageDirectory(), p[1])
                else File("/storage/${p[0]}", p[1])
        return if (f.canRead()) f.absolutePath else null
    }

    private fun handle(p: Int, msg: String) {
        // Expected form: F, file, size, index, count, done, total, separated by tabs. For example,
        // done 250 of total 1000 gives 25%. When total is 0, the native percentage p is used.
        if (msg.startsWith("F\t")) {
            val f = msg.split("\t")
            if (f.size >= 7) {
                throttle()   // called here so the hard-pause happens on the worker
                file = f[1]; fileSize = f[2].toLongOrNull() ?: 0; idx = f[3].toIntOrNull() ?: 0
                cnt = f[4].toIntOrNull() ?: 0; done = f[5].toLongOrNull() ?: 0; total = f[6].toLongOrNull() ?: 0
                percent = if (total > 0) (done * 100 / total).toInt() else p
                fire()
            }
        } else if (msg.startsWith("D\t")) {
            // Records the result path without notifying listeners; the final fire at job end
            // carries it.
            resultPath = msg.substring(2)
        } else {
            phase = msg; fire()
        }
    }

    // returns false if already running
    fun start(ctx: Context, uri: Uri, name: String, out: File, coolMode: Boolean): Boolean {
        // Returns false if a job is already running. The reset that follows clears every field of
        // the previous job before the first fire.
        if (running) return false
        appCtx = ctx.applicationContext
        running = true; finished = false; error = ""; cancelled = false; cooling = false; lowStorage = false
        phase = ""; file = ""; fileSize = 0; idx = 0; cnt = 0; done = 0; total = 0; percent = 0; resultPath = ""
        pkgName = name; cool = coolMode; lastCb = 0L
        startMs = System.currentTimeMillis(); endMs = 0L
        val sp = appCtx!!.getSharedPreferences("state", Context.MODE_PRIVATE)
        sp.edit().putBoolean("running", true).commit()   // synchronous write
        fire()

        Thread(null, {
            // in cooling mode, also lower CPU priority
            if (cool) android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            // storage watchdog: cancels once free space drops below 300 MB
            val watchdog = Thread {
                try {
                    while (true) {
                        Thread.sleep(2000)
                        val s = statFor(out) ?: continue
                        // Sets lowStorage before cancelling so the worker can rewrite the native
                        // result into a storage message.
                        if (s.availableBytes < 300L shl 20 && !cancelled) { lowStorage = true; cancelled = true; fire() }
                    }
                } catch (_: InterruptedException) { /* stopped */ }
            }
            watchdog.isDaemon = true; watchdog.start()
            // Each callback returns !cancelled to the native side, which is how cancel() and the
            // watchdog reach it.
            val prog = NativeBridge.Progress { p, m -> handle(p, m); !cancelled }
            val r: String = try {
                val real = realPath(uri)
                if (real != null) NativeBridge.extract(real, out.absolutePath, prog)
                else {
                    // When no readable path exists, the native code is given the descriptor's
                    // /proc/self/fd path. use closes the descriptor after extraction.
                    appCtx!!.contentResolver.openFileDescriptor(uri, "r")
                        ?.use { NativeBridge.extract("/proc/self/fd/${it.fd}", out.absolutePath, prog) } ?: "Cannot open file"
                }
            } catch (t: Throwable) { "${t.javaClass.simpleName}: ${t.message}" }
            watchdog.interrupt()
            val reason = if (lowStorage && r == "Cancelled") "Stopped: storage almost full" else r
            sp.edit().putBoolean("running", false).commit()
            // running becomes false only after the flag is persisted and the result fields are
            // set, so a listener never sees a finished job without its error and end time.
            error = reason; endMs = System.currentTimeMillis(); cooling = false; running = false; finished = true
            fire()
        }, "extract", 64L shl 20).start()
        return true
    }
}
