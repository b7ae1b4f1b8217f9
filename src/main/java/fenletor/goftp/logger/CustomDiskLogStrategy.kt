/*
 * Appends log rows to size-limited CSV files, in one folder per day, on whatever thread owns the
 * handler's looper. log only posts a message. WriteHandler.handleMessage then picks the target
 * file and appends the row. CustomCsvFormatStrategy's builder uses WriteHandler and the size
 * constant.
 */
package fenletor.goftp.logger

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CustomDiskLogStrategy constructor(private val handler: Handler) : LogStrategy {

    override fun log(priority: Int, tag: String?, message: String) {
        // The priority becomes what and the row becomes obj. The tag is dropped.
        handler.sendMessage(handler.obtainMessage(priority, message))
    }

    class WriteHandler constructor(looper: Looper, private val directory: String, private val filePrefix: String, private val maxFileSize: Int) : Handler(looper) {

        override fun handleMessage(msg: Message?) {
            if (msg == null) return
            // Messages must carry a String in obj, or this cast throws.
            val content = msg.obj as String
            var fileWriter: FileWriter? = null
            // The day folder is computed per message, so rows written after midnight go to a new
            // folder.
            val folderName = SimpleDateFormat(dateFormat, Locale.getDefault()).format(Date())
            val logFile = getLogFile(directory, folderName)

            try {
                fileWriter = FileWriter(logFile, true)
                writeLog(fileWriter, content)

                fileWriter.flush()
                fileWriter.close()

            } catch (e: IOException) {
                if (fileWriter != null) {
                    try {
                        fileWriter.flush()
                        fileWriter.close()
                    } catch (e1: IOException) { /* fail silently */
                    }

                }
            }
        }

        private fun writeLog(fileWriter: FileWriter, content: String) {
            fileWriter.append(content)
        }

        // Reuses the last existing log file of the day while it is below the size limit
        private fun getLogFile(directory: String, folderName: String): File {
            val folder = File(directory + File.separator + folderName)

            if (!folder.exists()) {
                folder.mkdirs()
            }

            var newFile: File
            var existingFile: File? = null

            newFile = getNewLogFile(folder, folderName, 0)

            var i = 0

            // Counters are probed from 0 until a name is unused. existingFile ends as the
            // highest-numbered file found.
            while (newFile.exists()) {
                existingFile = newFile
                i++
                newFile = getNewLogFile(folder, folderName, i)
            }

            if (existingFile != null) {
                // i is above 0 whenever existingFile is set. For example, with _0 and _1 present:
                // if _1 is 1.2 MB, i is 2 and the new _2 is returned; if _1 is 0.5 MB, _1 is
                // reused.
                if (i > 0 && existingFile.length() < maxFileSize) {
                    return existingFile
                }
            }

            return newFile
        }

        private fun getNewLogFile(folder: File, folderName: String, fileCounter: Int): File {
            return File(folder, String.format(CustomCsvFormatStrategy.CSV_FILE_NAME_FORMAT, filePrefix, folderName, fileCounter))
        }
    }


    companion object {
        const val dateFormat = "yyyyMMdd"
        /**
         * This is 1048576 bytes, compared against File.length.
         */
        const val DEFAULT_MAXIMUM_LOG_FILE_SIZE = 1024 * 1024 // 1MB
    }

}
