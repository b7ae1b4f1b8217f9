/*
 * Runs an embedded Apache FTP server for as long as this Android service lives. onCreate builds a
 * listener on port 2221 and registers the logging ftplet. It then saves a single user rooted at
 * external storage and creates and starts the server. onDestroy stops that same instance through
 * the ftpServer field. The nested ftplet only writes log entries for connections, logins and file
 * or directory commands, and never changes how the server answers them.
 */
package fenletor.goftp.mvc

import android.app.Service
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import android.widget.Toast
import com.orhanobut.logger.Logger
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.ftplet.FtpletResult
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.TransferRatePermission
import org.apache.ftpserver.usermanager.impl.WritePermission
import fenletor.goftp.Utils

class FTPServerService : Service() {

    /**
     * Set only in onCreate and read in onDestroy, so the server that is stopped is always the one
     * this service instance started.
     */
    private lateinit var ftpServer: FtpServer

    // Logs client connections and file operations
    private class FTPletImplementation : DefaultFtplet() {

        /**
         * Every hook returns FtpletResult.DEFAULT, which lets the server carry on with its normal
         * handling, so these hooks only observe commands and never block or alter them; the !!
         * casts make a null session or request throw here instead of being logged.
         */
        override fun onConnect(session: FtpSession?): FtpletResult {
            Logger.i("${session!!.clientAddress} Has Connected")
            return FtpletResult.DEFAULT
        }

        override fun onDisconnect(session: FtpSession?): FtpletResult {
            Logger.i("${session!!.clientAddress} Has Disconnected")
            return FtpletResult.DEFAULT
        }

        /**
         * The time printed is the session's login time, formatted by Utils.formatDate, not the
         * time of a particular request.
         */
        override fun onLogin(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Logged In**\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(session.loginTime))
            return FtpletResult.DEFAULT
        }

        /**
         * request.argument is the raw argument the client sent with the command, so the name is
         * logged exactly as typed, not resolved to a file on disk.
         */
        override fun onDeleteStart(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Start Deleting File**\n" +
                    "  Filename: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        /**
         * End hooks log request.receivedTime, the moment the command arrived, not when it
         * finished, so the Start and Finish entries for one command show the same time.
         */
        override fun onDeleteEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Finish Deleting File**\n" +
                    "  Filename: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        /**
         * Upload and download pairs follow the same pattern as delete; a Finish entry shows only
         * that the end hook ran and carries no size or result.
         */
        override fun onUploadStart(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Start Uploading File**\n" +
                    "  Filename: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        override fun onUploadEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Finish Uploading File**\n" +
                    "  Filename: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        override fun onDownloadStart(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Start Downloading File**\n" +
                    "  Filename: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        override fun onDownloadEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Finish Downloading File**\n" +
                    "  Filename: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        /**
         * Directory hooks label the argument Directory Name but read it exactly as the file hooks
         * do.
         */
        override fun onRmdirStart(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Start Removing A Directory**\n" +
                    "  Directory Name: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        override fun onRmdirEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Finish Removing A Directory**\n" +
                    "  Directory Name: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        override fun onMkdirStart(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Start Making A New Directory**\n" +
                    "  Directory Name: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        override fun onMkdirEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Finish Making A New Directory**\n" +
                    "  Directory Name: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        /**
         * Only the argument of the request passed in is logged, so each rename entry holds a
         * single name.
         */
        override fun onRenameStart(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Start Renaming File**\n" +
                    "  Filename: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }

        override fun onRenameEnd(session: FtpSession?, request: FtpRequest?): FtpletResult {
            Logger.i("**Finish Renaming File**\n" +
                    "  Filename: " + request!!.argument + "\n" +
                    "  Username: " + session!!.user.name + "\n" +
                    "  Client Address: " + session.clientAddress + "\n" +
                    "  Time: " + Utils.formatDate(request.receivedTime))
            return FtpletResult.DEFAULT
        }


    }

    /**
     * Runs once per service instance; because onStartCommand returns START_STICKY, the system may
     * recreate a killed service, which runs this again and builds a fresh server.
     */
    override fun onCreate() {
        super.onCreate()
        val serverFactory = FtpServerFactory()
        // The port set below must match the ":2221" that MainActivity shows to the user, so change
        // both together.
        val listenerFactory = ListenerFactory()

        // Set the port of the listener
        listenerFactory.setPort(2221)

        // Add the listener
        serverFactory.addListener("default", listenerFactory.createListener())

        // Add FTPlet interface
        serverFactory.ftplets.put(FTPletImplementation::class.java.name, FTPletImplementation())

        // Create and add User
        val user = BaseUser()
        // Only one account is saved, so every client must log in with this name and the password
        // on the next line.
        user.name = "ftpuser"
        user.password = "<FTP_PASSWORD>"
        // The home directory is the root of primary external storage, so a logged-in client can
        // reach the whole shared storage tree.
        user.homeDirectory = Environment.getExternalStorageDirectory().absolutePath
        // WritePermission allows uploads, deletes, renames and new directories.
        // TransferRatePermission takes Integer.MAX_VALUE for both download and upload, the highest
        // limit an int allows, so transfers are effectively uncapped.
        user.authorities = listOf(WritePermission(), TransferRatePermission(Integer.MAX_VALUE, Integer.MAX_VALUE))
        // The user is saved into the factory's user manager, which the server built from this
        // factory uses to check logins.
        serverFactory.userManager.save(user)

        // Start the server
        ftpServer = serverFactory.createServer()
        // start() binds the listener and begins accepting connections; any exception it throws
        // escapes onCreate, so the toast and log below run only after a successful start.
        ftpServer.start()
        Toast.makeText(applicationContext, "FTP Server Has Been Started", Toast.LENGTH_SHORT).show()
        Logger.d("FTP Server Has Been Started.")
    }

    override fun onDestroy() {
        // The server is stopped before the toast is shown, and super.onDestroy is called last.
        ftpServer.stop()
        Toast.makeText(applicationContext, "FTP Server Has Been Stopped", Toast.LENGTH_SHORT).show()
        Logger.d("FTP Server Has Been Stopped.")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null makes the service start-only, so no client can bind to it.
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Nothing here reads the intent, so repeated startService calls reach only this method and
        // leave the running server untouched.
        return Service.START_STICKY
    }
}
