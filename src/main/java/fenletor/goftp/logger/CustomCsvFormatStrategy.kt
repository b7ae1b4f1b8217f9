/*
 * Turns each Logger call into one CSV row, hands that row to a LogStrategy for writing and also
 * broadcasts it inside the app. The Builder chooses the date format and LogStrategy; by default it
 * uses a disk writer on its own HandlerThread. GoFTPApplication wraps the built strategy in a
 * DiskLogAdapter. Because log reads GoFTPApplication.appContext, the Application must have run
 * onCreate before the first entry.
 */
package fenletor.goftp.logger

import android.content.Intent
import android.os.Environment
import android.os.HandlerThread
import android.support.v4.content.LocalBroadcastManager
import com.orhanobut.logger.DiskLogStrategy
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import com.orhanobut.logger.Logger.ASSERT
import com.orhanobut.logger.Logger.DEBUG
import com.orhanobut.logger.Logger.ERROR
import com.orhanobut.logger.Logger.INFO
import com.orhanobut.logger.Logger.VERBOSE
import com.orhanobut.logger.Logger.WARN
import fenletor.goftp.GoFTPApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CustomCsvFormatStrategy private constructor(private val dateFormat: SimpleDateFormat, private val logStrategy: LogStrategy) : FormatStrategy {

    /**
     * Columns in order: epoch millis, formatted date, level, [thread:id], [file:line],
     * [class.method], optional tag, message. For example, a tag-less INFO call on thread main with
     * id 1 puts INFO, then [main:1], after the two time columns.
     */
    override fun log(priority: Int, onceOnlyTag: String?, message: String) {

        val now = Date()

        val csvBuilder = StringBuilder()

        csvBuilder.append(now.time.toString())
        csvBuilder.append(SEPARATOR)
        csvBuilder.append(dateFormat.format(now))
        csvBuilder.append(SEPARATOR)
        csvBuilder.append(logLevel(priority))

        val currentThread = Thread.currentThread()

        // The caller is the frame right after the Logger frame
        val stackTraceElements = currentThread.stackTrace
        // Frames run from innermost outward, so the frame after the first Logger frame is the code
        // that called Logger. If no Logger frame is found, -1 + 1 selects frame 0.
        val callerStackIndex = stackTraceElements.indexOfFirst {
            it.className == "com.orhanobut.logger.Logger"
        } + 1
        val callerStackTraceElement = stackTraceElements[callerStackIndex]

        csvBuilder.append(SEPARATOR)
        csvBuilder.append("[${currentThread.name}:${currentThread.id}]")
        csvBuilder.append(SEPARATOR)
        csvBuilder.append("[${callerStackTraceElement.fileName}:${callerStackTraceElement.lineNumber}]")
        csvBuilder.append(SEPARATOR)
        csvBuilder.append("[${callerStackTraceElement.className}.${callerStackTraceElement.methodName}]")

        // A null tag drops the column entirely, so rows with and without a tag differ in column
        // count.
        if (onceOnlyTag != null) {
            csvBuilder.append(SEPARATOR)
            csvBuilder.append(onceOnlyTag)
        }

        // Line separators become <br> so a multi-line message stays on one CSV row.
        val logMessage = if (message.contains(NEW_LINE)) {
            message.replace(NEW_LINE.toRegex(), NEW_LINE_REPLACEMENT)
        } else {
            message
        }

        csvBuilder.append(SEPARATOR)
        csvBuilder.append(logMessage)
        csvBuilder.append(NEW_LINE)

        // The same row string is passed to the strategy and sent in the broadcast.
        logStrategy.log(priority, onceOnlyTag, csvBuilder.toString())

        // Receivers registered with LocalBroadcastManager for the action logged get the row under
        // message and the raw priority int under level.
        val intent = Intent(BROADCAST_EVENT_NAME)
        intent.putExtra(BROADCAST_MESSAGE_KEY, csvBuilder.toString())
        intent.putExtra(BROADCAST_LOG_LEVEL_KEY, priority)
        LocalBroadcastManager.getInstance(GoFTPApplication.appContext).sendBroadcast(intent)

    }

    /**
     * Maps the Logger priority constants to column text. Any other value becomes UNKNOWN.
     */
    private fun logLevel(value: Int): String {
        return when (value) {
            VERBOSE -> LOGGER_VERBOSE_STRING
            DEBUG -> LOGGER_DEBUG_STRING
            INFO -> LOGGER_INFO_STRING
            WARN -> LOGGER_WARN_STRING
            ERROR -> LOGGER_ERROR_STRING
            ASSERT -> LOGGER_ASSERT_STRING
            else -> "UNKNOWN"
        }
    }

    companion object {
        /**
         * Falls back to a plain newline if the system property is absent.
         */
        val NEW_LINE = System.getProperty("line.separator") ?: "\n"
        const val NEW_LINE_REPLACEMENT = "<br>"
        const val SEPARATOR = ","
        /**
         * Filled by CustomDiskLogStrategy with prefix, day folder name and counter. For example,
         * goFTP, the day and 2 give goFTP_<day>_2.csv.
         */
        const val CSV_FILE_NAME_FORMAT = "%s_%s_%d.csv"

        const val LOGGER_ASSERT_STRING = "ASSERT"
        const val LOGGER_ERROR_STRING = "ERROR"
        const val LOGGER_WARN_STRING = "WARN"
        const val LOGGER_INFO_STRING = "INFO"
        const val LOGGER_DEBUG_STRING = "DEBUG"
        const val LOGGER_VERBOSE_STRING = "VERBOSE"

        const val DATE_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS"

        const val BROADCAST_EVENT_NAME = "logged"
        const val BROADCAST_MESSAGE_KEY = "message"
        const val BROADCAST_LOG_LEVEL_KEY = "level"

        fun newBuilder(): Builder {
            return Builder()
        }
    }

    class Builder {
        /**
         * Each lateinit field has a flag so build can tell whether to fill in a default without
         * reading an unset lateinit.
         */
        private lateinit var mDateFormat: SimpleDateFormat
        private var mDidSetDateFormat = false
        private lateinit var mLogStrategy: LogStrategy
        private var mDidSetLogStrategy = false


        fun dateFormat(dateFormat: SimpleDateFormat): Builder {
            mDateFormat = dateFormat
            mDidSetDateFormat = true
            return this
        }


        fun logStrategy(logStrategy: LogStrategy): Builder {
            mLogStrategy = logStrategy
            mDidSetLogStrategy = true
            return this
        }

        fun build(): CustomCsvFormatStrategy {
            if (!mDidSetDateFormat) {
                val locale = Locale.getDefault()
                mDateFormat = SimpleDateFormat(DATE_FORMAT, locale)
            }

            if (!mDidSetLogStrategy) {
                // The default rows go under external storage in goFTP/logger, in files prefixed
                // goFTP that roll over at DEFAULT_MAXIMUM_LOG_FILE_SIZE.
                val diskPath = Environment.getExternalStorageDirectory().absolutePath + File.separatorChar + "goFTP"+ File.separatorChar + "logger"
                // Each build without a supplied LogStrategy starts a new HandlerThread. Its looper
                // runs the file writes off the calling thread.
                val ht = HandlerThread("goFTPLogger")
                ht.start()
                val handler = CustomDiskLogStrategy.WriteHandler(ht.looper, diskPath, "goFTP", CustomDiskLogStrategy.DEFAULT_MAXIMUM_LOG_FILE_SIZE)
                // The library DiskLogStrategy, not CustomDiskLogStrategy, feeds the rows to
                // WriteHandler here.
                mLogStrategy = DiskLogStrategy(handler)
            }

            return CustomCsvFormatStrategy(mDateFormat, mLogStrategy)
        }
    }

}
