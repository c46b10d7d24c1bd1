// Stand-in for the JNI bridge to the native package extractor, which is not rebuilt here:
// it reads the package as a ZIP archive (java.util.zip) and reports progress as Engine.handle() reads it.
package com.example.pkgextractor

import java.io.File
import java.util.zip.ZipFile

object NativeBridge {
    fun interface Progress { fun onProgress(percent: Int, msg: String): Boolean }

    fun extract(pkg: String, outDir: String, cb: Progress): String {
        cb.onProgress(0, "Opening package")
        ZipFile(pkg).use { z ->
            val files = z.entries().toList().filter { !it.isDirectory }
            val total = files.sumOf { it.size }
            var done = 0L
            val buf = ByteArray(1 shl 16)
            files.forEachIndexed { i, e ->
                fun report() = cb.onProgress(if (total > 0) (done * 100 / total).toInt() else 0,
                    "F\t${e.name}\t${e.size}\t${i + 1}\t${files.size}\t$done\t$total")
                if (!report()) return "Cancelled"
                val f = File(outDir, e.name); f.parentFile?.mkdirs()
                var mark = done
                z.getInputStream(e).use { inp -> f.outputStream().use { o ->
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break
                        o.write(buf, 0, n); done += n
                        if (done - mark >= 1 shl 20) { mark = done; if (!report()) return "Cancelled" }
                    }
                } }
            }
        }
        cb.onProgress(100, "D\t$outDir")
        return ""
    }
}
