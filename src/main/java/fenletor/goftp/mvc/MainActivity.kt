/*
 * Shows whether the FTP service is running and where to reach it, and lets the user start or
 * restart it. On each resume it first checks eight runtime permissions and hands off to
 * SetupWizardActivity if any is missing. Only when all are held does refreshContent update the
 * status icon, the address and the button. The button stops any running service and starts a new
 * one, then relaunches this activity so the new state is drawn.
 */
package fenletor.goftp.mvc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.orhanobut.logger.Logger
import fenletor.goftp.GoFTPApplication
import fenletor.goftp.R
import fenletor.goftp.Utils

class MainActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val buttonStart = findViewById<Button>(R.id.button_start)

        // The listener is set only once; refreshContent later changes the button label, but a
        // click always runs the same stop-then-start path.
        buttonStart?.setOnClickListener { startFTPService() }
    }

    override fun onResume() {
        super.onResume()

        // Below API 23 permissions are granted at install, so the check is skipped and the screen
        // refreshes directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                // Permission not granted yet
                startActivity(Intent(this, SetupWizardActivity::class.java))
                // Returning skips refreshContent; when the wizard finishes, this activity resumes
                // and runs the check again.
                return
            }
        }

        refreshContent()
    }


    private fun refreshContent() {
        // The service state is read afresh on every call, so the icon and button label reflect it
        // as of this resume.
        val serviceRunning = Utils.isServiceRunning(GoFTPApplication.appContext)

        val imageViewIcon = findViewById<ImageView>(R.id.imageview_status_icon)
        imageViewIcon?.setImageResource(if (serviceRunning) R.drawable.ic_status_normal else R.drawable.ic_status_problem)

        // Status text
        val textViewTitle = findViewById<TextView>(R.id.textview_title)
        textViewTitle?.text = "Server IP Address"

        val textViewDescription = findViewById<TextView>(R.id.textview_description)
        // The port is hardcoded to match the listener port set in FTPServerService.onCreate, so
        // the text reads as the device's local address followed by :2221.
        textViewDescription?.text = Utils.localIpAddress + ":2221"

        // Start button
        val buttonStart = findViewById<Button>(R.id.button_start)
        buttonStart?.visibility = View.VISIBLE
        buttonStart?.text = if (serviceRunning) "Restart" else "Start"
    }

    private fun startFTPService() {
        val intent = Intent(GoFTPApplication.appContext, FTPServerService::class.java)
        // Stopping first means the following startService creates a new service instance, whose
        // onCreate builds a new server. Without the stop, startService on a running service only
        // reaches onStartCommand, and the old server keeps running.
        if (Utils.isServiceRunning(GoFTPApplication.appContext)) {
            Logger.v("Trying To Stop Existing Running FTP Server Service.")
            GoFTPApplication.appContext.stopService(intent)
        }

        Logger.v("Trying To Start A New FTP Server Service.")
        GoFTPApplication.appContext.startService(intent)

        // Reload the Activity, Allowing the View Gets Updated.
        val mainActivityIntent = Intent(GoFTPApplication.appContext, MainActivity::class.java)
        // The application context is not an activity, so starting an activity from it requires
        // FLAG_ACTIVITY_NEW_TASK.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        GoFTPApplication.appContext.startActivity(mainActivityIntent)
        // finish() drops this instance, leaving only the relaunched one, which refreshes its view
        // in onResume.
        finish()
    }
}
