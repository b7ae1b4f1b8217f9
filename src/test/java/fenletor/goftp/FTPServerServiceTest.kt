/*
 * Runs the real FTP server service under Robolectric and drives it over the loopback address on
 * port 2221 with an Apache Commons FTPClient. One test covers the service's whole life. Creating
 * the service starts the listener and shows a toast, and a wrong password is refused. A valid
 * login then uploads, downloads, makes, renames and deletes files, and every action must appear in
 * the CSV log. Destroying the service closes the port.
 */
package fenletor.goftp

import android.os.Environment
import com.orhanobut.logger.Logger
import fenletor.goftp.mvc.FTPServerService
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException

@RunWith(RobolectricTestRunner::class)
class FTPServerServiceTest {

    @After
    fun tearDown() = Logger.clearLogAdapters()

    @Test
    fun servesFilesAndLogsEachAction() {
        val service = Robolectric.buildService(FTPServerService::class.java).create()
        assertEquals("FTP Server Has Been Started", ShadowToast.getTextOfLatestToast())
        val refused = FTPClient().apply { connect("127.0.0.1", 2221) }
        // A failed PASS ends the session (onLogin reads the null user), so either a 530 or a close refuses it
        assertFalse(runCatching { refused.login("ftpuser", "wrong") }.getOrDefault(false))
        val ftp = FTPClient()
        ftp.connect("127.0.0.1", 2221)
        assertTrue(ftp.login("ftpuser", "<FTP_PASSWORD>"))
        assertTrue(ftp.storeFile("a.txt", "hello".byteInputStream()))
        // The upload must land at the root of external storage.
        assertEquals("hello", File(Environment.getExternalStorageDirectory(), "a.txt").readText())
        val download = ByteArrayOutputStream()
        assertTrue(ftp.retrieveFile("a.txt", download))
        assertEquals("hello", download.toString())
        assertTrue(ftp.makeDirectory("dir"))
        assertTrue(ftp.rename("a.txt", "b.txt"))
        assertTrue(ftp.deleteFile("b.txt"))
        assertTrue(ftp.removeDirectory("dir"))
        ftp.logout()
        ftp.disconnect()

        for (action in listOf("Has Connected", "Logged In", "Start Uploading File", "Finish Uploading File",
                "Start Downloading File", "Finish Downloading File", "Finish Making A New Directory",
                "Start Renaming File", "Finish Renaming File", "Start Deleting File", "Finish Deleting File",
                "Start Removing A Directory", "Finish Removing A Directory", "Has Disconnected")) {
            // Each action must appear at INFO level. The search polls the log file, so an action
            // missing from the log fails only after the wait runs out.
            assertTrue(action, waitForLog(action).contains(",INFO,"))
        }

        service.destroy()
        assertEquals("FTP Server Has Been Stopped", ShadowToast.getTextOfLatestToast())
        try {
            // After destroy, a connect must fail with ConnectException. The AssertionError thrown
            // on success isn't caught by that handler, so it fails the test.
            FTPClient().connect("127.0.0.1", 2221)
            throw AssertionError("still listening")
        } catch (expected: ConnectException) {
        }
    }
}
