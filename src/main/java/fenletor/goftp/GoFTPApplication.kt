/*
 * Sets up process-wide state as the app starts: installs MultiDex below Lollipop, publishes the
 * application context and registers a logcat adapter and a disk adapter, so every Logger call
 * reaches both.
 */
package fenletor.goftp

import android.app.Application
import android.content.Context
import android.os.Build
import android.support.multidex.MultiDex
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.DiskLogAdapter
import com.orhanobut.logger.Logger
import fenletor.goftp.logger.CustomCsvFormatStrategy

class GoFTPApplication:  Application() {
    companion object {
        /**
         * Assigned in onCreate, and reading it earlier throws. CustomCsvFormatStrategy.log reads
         * it on every entry.
         */
        @JvmStatic
        lateinit var appContext: Context
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(this)
        }
    }

    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext

        Logger.addLogAdapter(AndroidLogAdapter())
        Logger.addLogAdapter(DiskLogAdapter(CustomCsvFormatStrategy.newBuilder().build()))
        Logger.v("App has launched")
    }

}
