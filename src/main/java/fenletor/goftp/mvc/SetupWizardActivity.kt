/*
 * Asks the user for the permissions MainActivity requires and closes itself once they are held.
 * Pressing the button checks the same eight permissions MainActivity tests, and if any is missing
 * it requests all of them. onRequestPermissionsResult finishes the activity only when every result
 * is granted. Finishing returns control to MainActivity, whose onResume checks again.
 */
package fenletor.goftp.mvc

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import fenletor.goftp.R

class SetupWizardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setup_wizard)

        val buttonGrantPermissions = findViewById<Button>(R.id.button_grant_permissions)

        // Nothing is requested until the button is pressed, so the wizard waits for the user to
        // act.
        buttonGrantPermissions?.setOnClickListener { checkRequiredPermissions() }
    }

    private fun checkRequiredPermissions() {
        // Below API 23, or when every permission is already held, the activity simply finishes.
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
                val permissionsRequired = arrayOf(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.WAKE_LOCK)

                // Request code 1 is passed, but onRequestPermissionsResult never checks it. Normal
                // permissions such as INTERNET are granted at install and come back as granted, so
                // only the dangerous ones prompt the user.
                ActivityCompat.requestPermissions(this, permissionsRequired, 1)
                return
            }
        }

        finish()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // isGranted ends true only if every entry is granted, because the loop stops at the first
        // denial. An empty grantResults array leaves it false, so the wizard stays open and the
        // user can press the button again.
        var isGranted = false
        for (grantResult in grantResults) {
            isGranted = grantResult == PackageManager.PERMISSION_GRANTED
            if (!isGranted)
                break
        }
        if (isGranted) finish()
    }


}
