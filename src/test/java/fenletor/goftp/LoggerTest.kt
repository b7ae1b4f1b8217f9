/*
 * Tests the CSV log format and the daily, size-limited log files, and offers the helpers other
 * tests use to find a log line. The format test plugs in a LogStrategy that collects each
 * formatted line in a list, so lines can be split and checked field by field. It also listens for
 * the local "logged" broadcast to compare what was sent. The disk test drives the write handler on
 * its own thread with a tiny size limit to see when a new file begins.
 */
package fenletor.goftp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.HandlerThread
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.LogStrategy
import com.orhanobut.logger.Logger
import fenletor.goftp.logger.CustomCsvFormatStrategy
import fenletor.goftp.logger.CustomDiskLogStrategy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Log folders and files carry the day as yyyyMMdd, so the helpers build the same names.
 */
fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())

/** Waits for the logger thread to write a line holding [text] to the day's first CSV file, and returns it. */
fun waitForLog(text: String): String {
    // Always reads file index 0, the day's first file. A line written to a later file of that day
    // isn't found.
    val file = File(Environment.getExternalStorageDirectory(), "goFTP/logger/${today()}/goFTP_${today()}_0.csv")
    // 200 tries at 50 ms apart give about ten seconds before failing.
    repeat(200) {
        if (file.exists()) file.readLines().firstOrNull { text in it }?.let { return it }
        Thread.sleep(50)
    }
    throw AssertionError("no line with '$text' in $file")
}

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @After
    fun tearDown() = Logger.clearLogAdapters()

    @Test
    fun csvLineHasItsFieldsAndIsBroadcast() {
        val records = mutableListOf<String>()
        val broadcasts = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }, IntentFilter("logged"))
        Logger.clearLogAdapters()
        Logger.addLogAdapter(DiskLogAdapter(CustomCsvFormatStrategy.newBuilder().logStrategy(LogStrategy { _, _, message -> records += message }).build()))

        Logger.log(Logger.WARN, "myTag", "first\nsecond", null)
        Logger.e("plain")
        Logger.log(42, null, "odd level", null)
        // LocalBroadcastManager delivers on the main looper, so the looper must idle before the
        // broadcasts are compared.
        shadowOf(Looper.getMainLooper()).idle()

        // Fields in order: time in milliseconds, the same time formatted, the level name, the
        // thread, the source file and line, the method, then the tag and the message.
        val fields = records[0].split(",")
        assertTrue(fields[0].toLong() <= System.currentTimeMillis())
        assertEquals(Utils.formatDate(fields[0].toLong()), fields[1])
        assertEquals("WARN", fields[2])
        assertEquals("[${Thread.currentThread().name}:${Thread.currentThread().id}]", fields[3])
        assertTrue(fields[4], fields[4].matches(Regex("\\[LoggerTest.kt:\\d+]")))
        assertEquals("[fenletor.goftp.LoggerTest.csvLineHasItsFieldsAndIsBroadcast]", fields[5])
        // The newline inside the message becomes <br> so that each record stays on one line. Only
        // the record's end carries a real newline.
        assertEquals(listOf("myTag", "first<br>second\n"), fields.drop(6))
        // With no tag, fields.drop(6) holds only the message: the tag field is left out rather
        // than left empty.
        assertEquals(listOf("ERROR", "plain\n"), records[1].split(",").let { listOf(it[2]) + it.drop(6) })
        // An unknown level number such as 42 prints as UNKNOWN, yet the broadcast still carries
        // 42.
        assertEquals("UNKNOWN", records[2].split(",")[2])
        assertEquals(records, broadcasts.map { it.getStringExtra("message") })
        assertEquals(listOf(Logger.WARN, Logger.ERROR, 42), broadcasts.map { it.getIntExtra("level", -1) })
    }

    @Test
    fun diskLogAppendsAndStartsNewFilePastSizeLimit() {
        val directory = File(RuntimeEnvironment.getApplication().filesDir, "logs")
        val thread = HandlerThread("test").apply { start() }
        // The limit is 30 bytes. "one" and "two" bring the file to 8 bytes. The third record still
        // goes to file 0 and takes it to 36, since the size is checked before each write. "four"
        // then finds 36 ≥ 30 and opens file 1.
        val strategy = CustomDiskLogStrategy(CustomDiskLogStrategy.WriteHandler(thread.looper, directory.path, "goFTP", 30))
        val folder = File(directory, today())
        for (record in listOf("one\n", "two\n", "third record past the limit\n", "four\n")) {
            strategy.log(Logger.INFO, null, record)
            // Idling the handler thread's looper runs each write before the next record is sent.
            shadowOf(thread.looper).idle()
        }
        assertEquals("one\ntwo\nthird record past the limit\n", File(folder, "goFTP_${today()}_0.csv").readText())
        assertEquals("four\n", File(folder, "goFTP_${today()}_1.csv").readText())
        thread.quit()
    }
}
