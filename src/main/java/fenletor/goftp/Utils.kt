/*
 * Reports whether the FTP server service is listed as running, finds the device's first
 * non-loopback IPv4 address, and formats times with the CSV logger's date pattern so they match
 * the log lines.
 */
package fenletor.goftp

import android.app.ActivityManager
import android.content.Context
import fenletor.goftp.logger.CustomCsvFormatStrategy
import fenletor.goftp.mvc.FTPServerService
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Utils {

    @Suppress("DEPRECATION")
    fun isServiceRunning(context: Context?): Boolean {
        // A null context, or a system service that isn't an ActivityManager, yields false rather
        // than an exception.
        val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // Int.MAX_VALUE asks for every running service, and the match is by class name alone.
        return activityManager.getRunningServices(Int.MAX_VALUE).any { it.service.className == FTPServerService::class.java.name }
    }

    // The device's first non-loopback IPv4 address
    val localIpAddress: String?
        get() = NetworkInterface.getNetworkInterfaces().toList()
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
                ?.hostAddress

    fun formatDate(date: Date): String = SimpleDateFormat(CustomCsvFormatStrategy.DATE_FORMAT, Locale.getDefault()).format(date)

    fun formatDate(millis: Long): String = formatDate(Date(millis))
}
