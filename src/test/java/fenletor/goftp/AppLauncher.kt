// Android's part, under Robolectric: not a test, but the stand-in that lets a person use the app from a
// terminal. It launches the app as Android would, runs the services and activities that the app starts,
// delivers permission answers, boot and the passing of time, and prints each screen. See README.md.
package fenletor.goftp

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/** Lists these services as running in ActivityManager, as Android does for started services. */
@Suppress("DEPRECATION")
fun setRunningServices(classes: Collection<Class<*>>) {
    // Replaces the whole list on each call, so an empty collection makes Utils.isServiceRunning
    // report false. Each entry carries only the component name, which is all that check reads.
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(classes.map {
        ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, it) }
    })
}

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The back stack, bottom first. The last controller is the screen shown, and it receives taps
     * and permission results.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /**
     * One controller per service class: a second start of a running service reuses it and only
     * delivers another start command.
     */
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    /**
     * How many of the app's toasts were already printed, so that each screen prints only the new
     * ones.
     */
    private var toastsShown = 0
    /**
     * The pending permission request, held until allow or deny answers it. A newer request
     * overwrites an unanswered one.
     */
    private var permissionDialog: Intent? = null

    @Test
    fun run() {
        // With this set, alarms fire by themselves when the main looper's clock passes them, which
        // is what "wait" relies on.
        ShadowAlarmManager.setAutoSchedule(true)
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        step()
        val input = System.`in`.bufferedReader()
        while (true) {
            // End of input acts as quit, so a piped script of commands ends the run. A blank line
            // splits to one empty word and prints the help text.
            val words = (input.readLine() ?: "quit").trim().split(Regex("\\s+"))
            when (words[0]) {
                "tap" -> activities.last().get().findViewById<View>(app.resources.getIdentifier(words[1], "id", app.packageName))?.performClick()
                        ?: println("no view ${words[1]} on this screen")
                "allow", "deny" -> answerPermissionRequest(words[0] == "allow")
                "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(words[1].toLong()))
                "quit" -> break
                else -> println("commands: tap <view id name>, allow, deny, boot, wait <minutes>, quit")
            }
            // Every command, even an unknown one, is followed by a step, so the screen is printed
            // again.
            step()
        }
        // Destroys the services still held and drains the looper so that their shutdown work runs
        // before the run ends.
        services.values.forEach { it.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Answers Android's permission dialog the way it does: with an activity result to the asking activity. */
    private fun answerPermissionRequest(allow: Boolean) {
        val dialog = permissionDialog ?: return println("no permission request is pending")
        permissionDialog = null
        val names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // Grants only on allow, so later permission checks agree with the results delivered to the
        // top activity.
        if (allow) shadowOf(app).grantPermissions(*names)
        val results = IntArray(names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activities.last().get()).receiveResult(dialog, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    /** Runs the main looper, which fires due alarms, then what the app started or stopped, until all is still. */
    private fun step() {
        // Repeats because an opened activity or started service can post more work or start more
        // components. It stops once a pass leaves the top activity unchanged.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
        } while (runActivities())
        printScreen()
    }

    @Suppress("UNCHECKED_CAST")
    private fun runServices() {
        val shadowApp = shadowOf(app)
        // Stops are handled before starts, so a stop followed by a start, as a restart does, ends
        // with a fresh controller rather than the destroyed one.
        while (true) services.remove(Class.forName((shadowApp.nextStoppedService ?: break).component!!.className))?.destroy()
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val serviceClass = Class.forName(intent.component!!.className) as Class<Service>
            // getOrPut creates the service, and runs onCreate, only on its first start. Each start
            // then delivers onStartCommand with its own intent.
            services.getOrPut(serviceClass) { Robolectric.buildService(serviceClass, intent).create() }.withIntent(intent).startCommand(0, 0)
        }
        // Publishes the held services so that the app's running-service check sees them as Android
        // would show them.
        setRunningServices(services.keys)
    }

    /** Opens started activities, destroys finished ones and resumes the one below; true when the screen changed. */
    private fun runActivities(): Boolean {
        // A snapshot of the stack, used to tell whether this pass changed the top.
        val before = activities.toList()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            // Android's permission dialog is the one intent with no component: allow and deny answer it
            if (intent.component == null) permissionDialog = intent else open(intent)
        }
        // Only the top activity is still resumed, because open already paused and stopped the ones
        // beneath it. So only the top needs pause and stop before destroy.
        for (controller in activities.filter { it.get().isFinishing }) {
            if (controller === activities.last()) controller.pause().stop()
            controller.destroy()
            activities -= controller
        }
        val top = activities.last()
        // Same top as before means nothing new to show. For example, a permission request alone
        // leaves the screen unchanged and ends the step loop.
        if (top === before.lastOrNull()) return false
        // A top that was already in the stack was uncovered by a finished activity, so it restarts
        // and resumes. A new top was already fully set up by open.
        if (top in before) top.restart().resume()
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        // Covers the current screen first, as Android pauses and stops the activity under a newly
        // started one.
        activities.lastOrNull()?.pause()?.stop()
        activities += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    private fun printScreen() {
        val activity = activities.last().get()
        println("\n=== ${activity.javaClass.simpleName}")
        printViews(activity.findViewById(android.R.id.content))
        val toasts = shadowOf(app).shownToasts
        // The shadow keeps the toast's text in a non-public field, so it is read by reflection.
        toasts.drop(toastsShown).forEach { println("toast: " + ReflectionHelpers.getField<String>(shadowOf(it), "text")) }
        toastsShown = toasts.size
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
            // Prints the whole seconds left until each alarm and the component its PendingIntent
            // would start.
            println("alarm: in ${(it.triggerAtTime - SystemClock.elapsedRealtime()) / 1000} s, for ${shadowOf(it.operation).savedIntent.component?.className}")
        }
    }

    private fun printViews(view: View) {
        // Views without an id print with an empty name.
        val name = if (view.id == View.NO_ID) "" else app.resources.getResourceEntryName(view.id)
        // Buttons are TextViews and print their label. An image prints the resource name of its
        // drawable, or null when it has none. Other leaf views print nothing.
        when (view) {
            is TextView -> println("$name: ${view.text}")
            is ImageView -> println("$name: " + view.drawable?.let { app.resources.getResourceEntryName(shadowOf(it).createdFromResId) })
            is ViewGroup -> (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
        }
    }
}
