package ru.melbevex.myloc

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.io.File
import java.util.concurrent.FutureTask
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The app's start: plays Android's part for MapsActivity in its host, Robolectric. It creates
 * LocationUpdatesService for the screen's binding, grants fine location, starts the screen and then
 * reads FILE, whose lines are GPS fixes "latitude,longitude", optionally ",seconds" after the launch
 * (else the fix is timed now), or the id of a button to press (btn, btnStop, share; a dialog that a
 * press opens is answered OK), printing what the screen shows.
 *
 *     mvn -q test -Dtest=Launcher -Dfixes=FILE
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val activity = start(true).get()
        val launch = System.currentTimeMillis()
        show(activity, "started")
        File(System.getProperty("fixes")).forEachLine { line ->
            val fields = line.split(",").map { it.trim() }
            if (fields.size >= 2) {
                val seconds = fields.getOrNull(2)?.toLong()
                fix(fields[0].toDouble(), fields[1].toDouble(), if (seconds == null) System.currentTimeMillis() else launch + seconds * 1000)
                println("toast: " + ShadowToast.getTextOfLatestToast())
            } else if (line.isNotBlank()) {
                press(activity, activity.resources.getIdentifier(line.trim(), "id", activity.packageName))
            }
            show(activity, line)
        }
        awaitUploads()
    }

    private fun press(activity: MapsActivity, id: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        activity.findViewById<View>(id).performClick()
        idle()
        val opened = ShadowAlertDialog.getLatestAlertDialog()
        if (opened != null && opened !== dialog) {
            println("dialog: " + shadowOf(opened).title)
            confirm(opened)
        }
    }

    private fun show(activity: MapsActivity, step: String) {
        val stop = activity.findViewById<Button>(R.id.btnStop)
        println("[" + step + "] button: " + activity.findViewById<Button>(R.id.btn).text +
                (if (stop.visibility == View.VISIBLE) ", " + stop.text else "") +
                "; speed: " + activity.findViewById<TextView>(R.id.textView5).text +
                "; distance: " + activity.findViewById<TextView>(R.id.textView6).text)
        var started: Intent? = shadowOf(activity).nextStartedActivity
        while (started != null) {
            println("opens: " + (started.data ?: started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)))
            started = shadowOf(activity).nextStartedActivity
        }
    }

    companion object {
        /** Android's part: the service for the screen's binding, the permission, the launch. */
        fun start(granted: Boolean): ActivityController<MapsActivity> {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.setupService(LocationUpdatesService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindService(
                    ComponentName(app, LocationUpdatesService::class.java), service.onBind(null))
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            val screen = Robolectric.buildActivity(MapsActivity::class.java).setup()
            idle()
            return screen
        }

        /** The device's part: a GPS fix. */
        fun fix(latitude: Double, longitude: Double, time: Long) {
            val location = Location(LocationManager.GPS_PROVIDER)
            location.latitude = latitude
            location.longitude = longitude
            location.time = time
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(location)
            idle()
        }

        /** Uploads run one after another on AsyncTask's serial executor: waits for the last one. */
        fun awaitUploads() {
            FutureTask<Unit> {}.also { AsyncTask.SERIAL_EXECUTOR.execute(it) }.get()
        }

        fun confirm(dialog: AlertDialog) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }

        fun idle() {
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
