/*
 * When a broadcast arrives and Utils.isServiceRunning reports the FTP server service stopped, arms
 * an alarm that starts FTPServerService two minutes (2 * 60 * 1000 = 120000 ms) later. With a null
 * context or a running service it does nothing.
 */
package fenletor.goftp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import fenletor.goftp.mvc.FTPServerService

class AutoStartReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            if (!Utils.isServiceRunning(context)) {
                // FLAG_ONE_SHOT lets this intent be sent only once, so the alarm starts the
                // service at most once.
                val alarmIntent = PendingIntent.getService(context, 0, Intent(context, FTPServerService::class.java), PendingIntent.FLAG_ONE_SHOT)

                (context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2 * 60 * 1000, alarmIntent)
                return
            }
        }
    }
}
