/*
 * Checks the app's screens, its server start and its boot handling under Robolectric. Tests build
 * activities directly and read what they start from the shadow application's queues of started and
 * stopped activities and services, so the app's intents are seen without being run. Granted
 * permissions and setRunningServices decide what the main screen and the boot receiver observe.
 * waitForLog confirms logging by reading the day's CSV file.
 */
package fenletor.goftp

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.orhanobut.logger.Logger
import fenletor.goftp.mvc.FTPServerService
import fenletor.goftp.mvc.MainActivity
import fenletor.goftp.mvc.SetupWizardActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The permissions the wizard must request, in this order. Tests grant all of them to get past the
 * wizard.
 */
val PERMISSIONS = arrayOf(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK)

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as GoFTPApplication

    @After
    fun tearDown() = Logger.clearLogAdapters()

    private fun mainScreen(serviceRunning: Boolean): MainActivity {
        // Must come before setup, because the status shown right after setup is what the checks
        // read.
        setRunningServices(if (serviceRunning) listOf(FTPServerService::class.java) else emptyList())
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun appStartSetsContextAndLogsLaunch() {
        assertEquals(app, GoFTPApplication.appContext)
        assertTrue(waitForLog("App has launched").contains(",VERBOSE,"))
    }

    @Test
    fun mainScreenWithoutPermissionsOpensSetupWizard() {
        // Nothing is granted here, so the main screen hands off to the wizard.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(SetupWizardActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun mainScreenShowsServerStatus() {
        shadowOf(app).grantPermissions(*PERMISSIONS)
        for (running in listOf(false, true)) {
            val activity = mainScreen(running)
            // With every permission granted, the main screen starts no other activity.
            assertNull(shadowOf(app).nextStartedActivity)
            assertEquals("Server IP Address", activity.findViewById<TextView>(R.id.textview_title).text)
            val address = activity.findViewById<TextView>(R.id.textview_description).text.toString()
            // Expects a dotted IPv4 address, not a 127. loopback one, followed by port 2221.
            assertTrue(address, address.matches(Regex("(\\d+\\.){3}\\d+:2221")) && !address.startsWith("127."))
            assertEquals(if (running) "Restart" else "Start", activity.findViewById<Button>(R.id.button_start).text)
            val icon = shadowOf(activity.findViewById<ImageView>(R.id.imageview_status_icon).drawable).createdFromResId
            assertEquals(if (running) R.drawable.ic_status_normal else R.drawable.ic_status_problem, icon)
        }
    }

    @Test
    fun startButtonStartsServiceAndReopensMainScreen() {
        shadowOf(app).grantPermissions(*PERMISSIONS)
        for (running in listOf(false, true)) {
            val activity = mainScreen(running)
            activity.findViewById<Button>(R.id.button_start).performClick()
            // A running server is stopped before it is started again. A stopped one is only
            // started, so no stop is queued.
            assertEquals(if (running) FTPServerService::class.java.name else null, shadowOf(app).nextStoppedService?.component?.className)
            assertEquals(FTPServerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            // The main screen finishes and starts a new copy of itself.
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun setupWizardClosesOnlyWhenAllPermissionsAreGranted() {
        val wizard = Robolectric.buildActivity(SetupWizardActivity::class.java).setup().get()
        wizard.findViewById<Button>(R.id.button_grant_permissions).performClick()
        val request = shadowOf(wizard).lastRequestedPermission
        assertEquals(PERMISSIONS.toList(), request.requestedPermissions.toList())
        val results = IntArray(PERMISSIONS.size) { PackageManager.PERMISSION_GRANTED }
        // One denied entry, ACCESS_WIFI_STATE at index 3, must keep the wizard open. Granting it
        // in a second result closes the wizard.
        results[3] = PackageManager.PERMISSION_DENIED
        wizard.onRequestPermissionsResult(request.requestCode, PERMISSIONS, results)
        assertFalse(wizard.isFinishing)
        results[3] = PackageManager.PERMISSION_GRANTED
        wizard.onRequestPermissionsResult(request.requestCode, PERMISSIONS, results)
        assertTrue(wizard.isFinishing)

        // When everything is already granted, a press of the button closes the wizard at once.
        shadowOf(app).grantPermissions(*PERMISSIONS)
        val granted = Robolectric.buildActivity(SetupWizardActivity::class.java).setup().get()
        granted.findViewById<Button>(R.id.button_grant_permissions).performClick()
        assertTrue(granted.isFinishing)
    }

    @Test
    fun bootSetsAlarmOnlyWhenServiceIsNotRunning() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        setRunningServices(listOf(FTPServerService::class.java))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling delivers the broadcast to the receiver before the scheduled alarms are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        setRunningServices(emptyList())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        // Expects 120000 ms after now on the elapsed-realtime clock. Exact equality relies on that
        // clock not moving between the broadcast and this check.
        assertEquals(SystemClock.elapsedRealtime() + 2 * 60 * 1000, alarm.triggerAtTime)
        assertEquals(FTPServerService::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
