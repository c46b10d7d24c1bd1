/*
 * Robolectric tests drive MainActivity through its views, which they find by child position, and
 * answer the document picker with a shadow activity result. Each test writes a ZIP archive with
 * two small entries as the package, picks it and polls the main looper until the Choose button is
 * enabled again. Then it checks the status text and the extracted files. Battery temperature is
 * set through a sticky ACTION_BATTERY_CHANGED broadcast, and free space through ShadowStatFs, to
 * reach the cooling and storage-full paths.
 */
package com.example.pkgextractor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var act: MainActivity
    /**
     * Child 0 of the content root is the FrameLayout, and its child 1 is the column, since BgView
     * is added first; this breaks if onCreate changes the order.
     */
    private val col get() = (act.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
    private fun status() = (col.getChildAt(0) as TextView).text.toString()
    /**
     * Column order from onCreate: 0 status, 1 bar, 2 checkbox, 3 Choose, 4 Cancel.
     */
    private val choose get() = col.getChildAt(3)
    private val contents = mapOf("a/one.txt" to "first", "a/b/two.bin" to "second file")

    private fun start() { act = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun pkg(f: File) = f.apply {
        parentFile!!.mkdirs()
        // Each entry's text becomes its bytes, so assertExtracted can compare the files with the
        // same map.
        ZipOutputStream(outputStream()).use { z -> contents.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }
    private fun out(name: String) = File(act.getExternalFilesDir(null), name)
    private fun assertExtracted(dir: File) = contents.forEach { (n, t) -> assertEquals(t, File(dir, n).readText()) }
    /**
     * EXTRA_TEMPERATURE is in tenths of a degree, so 45 sends 450.
     */
    private fun temperature(c: Int) = act.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, c * 10))
    /**
     * Registers 1 shl 20 blocks in total for the app's external files folder, n of them free and
     * available.
     */
    private fun freeBlocks(n: Int) = ShadowStatFs.registerStats(act.getExternalFilesDir(null), 1 shl 20, n, n)

    private fun pick(uri: Uri, cool: Boolean = false) {
        (col.getChildAt(2) as CheckBox).isChecked = cool
        choose.performClick()
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // Returns the chosen URI as if the user had picked it in the system picker.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
    /**
     * Runs pending main-looper work before each check and polls every 20 ms; after 10 s it fails
     * and prints the current status.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle(); if (what()) return
            assertTrue("timed out: ${status()}", System.currentTimeMillis() < end); Thread.sleep(20)
        }
    }

    @Test fun extractsPackageChosenInStorage() {
        start(); assertEquals(R.drawable.ic_launcher, act.applicationInfo.icon)
        // The package name "game.pkg" leads to the output folder "game".
        pkg(File(Environment.getExternalStorageDirectory(), "game.pkg"))
        pick(Uri.parse("content://com.android.externalstorage.documents/document/primary%3Agame.pkg"))
        waitFor { choose.isEnabled }
        assertTrue(status(), status().startsWith("Done\n" + out("game").absolutePath))
        assertExtracted(out("game"))
    }

    @Test fun extractsPackageWithoutRealPath() {
        start(); pick(Uri.fromFile(pkg(File(act.cacheDir, "other.pkg"))))
        waitFor { choose.isEnabled }
        assertTrue(status(), status().startsWith("Done")); assertExtracted(out("other"))
    }

    @Test fun showsErrorForFileThatIsNotAPackage() {
        start(); pick(Uri.fromFile(File(act.cacheDir, "bad.pkg").apply { writeText("not a package") }))
        waitFor { choose.isEnabled }
        // Content that is not a ZIP archive ends the run with the exception's name at the start of
        // the status.
        assertTrue(status(), status().startsWith("ZipException"))
    }

    @Test fun cancelStopsPausedRunAndEngineRefusesSecondStart() {
        // A 45 °C battery with cooling on keeps the run paused, so a second start can be refused
        // while it runs.
        start(); freeBlocks(1 shl 20); temperature(45)
        pick(Uri.fromFile(pkg(File(act.cacheDir, "hot.pkg"))), cool = true)
        waitFor { status().contains("Cooling down") }
        assertFalse(Engine.start(act, Uri.EMPTY, "again.pkg", act.cacheDir, false))
        col.getChildAt(4).performClick(); waitFor { choose.isEnabled }
        assertEquals("Cancelled", status())
    }

    @Test fun coolingResumesOnceCooler() {
        start(); freeBlocks(1 shl 20); temperature(45)
        pick(Uri.fromFile(pkg(File(act.cacheDir, "warm.pkg"))), cool = true)
        waitFor { status().contains("Cooling down") }
        // Lowering the temperature to 40 °C lets the paused run resume and finish.
        temperature(40); waitFor { choose.isEnabled }
        assertTrue(status(), status().startsWith("Done")); assertExtracted(out("warm"))
    }

    @Test fun stopsWhenStorageIsAlmostFull() {
        // Only 10 free blocks stops the run with the storage message, even with cooling on.
        start(); freeBlocks(10); temperature(45)
        pick(Uri.fromFile(pkg(File(act.cacheDir, "big.pkg"))), cool = true)
        waitFor { choose.isEnabled }
        assertEquals("Stopped: storage almost full", status())
    }

    @Test fun saysWhenLastRunWasInterrupted() {
        val sp = RuntimeEnvironment.getApplication().getSharedPreferences("state", 0)
        sp.edit().putBoolean("running", true).commit()
        // Clears any result left by an earlier test, so only the stored flag decides the status.
        Engine.finished = false   // a new process holds no result
        start()
        assertTrue(status(), status().contains("interrupted")); assertFalse(sp.getBoolean("running", true))
    }
}
