/*
 * Shows a map that follows the device's position and records a track when the user asks for it. In
 * onStart the activity binds to LocationUpdatesService, and once connected it requests location
 * updates. While the activity is resumed, MyReceiver gets each fix by local broadcast and moves
 * the marker and camera. Only while recording does it also extend the line on the map and upload
 * the point. The start/pause and stop buttons move between idle, recording and paused through the
 * shared flags Utils1.isStartTrack and Utils1.isPauseTrack, which onCreate reads to restore the
 * buttons' look.
 */
package ru.melbevex.myloc

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Карта, на которой отображается основная информация
 * GoogleMap
 * Сервис
 * Полелиния
 * Маркер
 * Кнопки
 */
class MapsActivity : AppCompatActivity(), OnMapReadyCallback, SharedPreferences.OnSharedPreferenceChangeListener {
    private val TAG = MapsActivity::class.java.simpleName
    /**
     * Request code for the fine-location permission; onRequestPermissionsResult acts only on
     * results that carry this same value.
     */
    private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    /**
     * The start/pause button, looked up in onStart before its click handler is set; the handlers
     * colour it green when paused or idle and yellow while recording.
     */
    private var mRequestLocationUpdatesButton: Button? = null

    private var mRemoveLocationUpdatesButton: Button? = null

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the button handlers and the
     * permission result call it with !!, so they expect the binding to be in place by then.
     */
    var mService: LocationUpdatesService? = null

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop, so onStop calls
     * unbindService only while a binding exists.
     */
    private var mBound = false

    // Monitors the state of the connection to the service.
    private var mServiceConnection: ServiceConnection? = null

    /**
     * Created once in onCreate and registered only between onResume and onPause, so fixes that
     * arrive while the activity is not in the foreground are neither drawn nor uploaded here.
     */
    private var myReceiver: MyReceiver? = null

    /**
     * Text of the last usable fix as built by Utils1.getLocationText; the share button sends this
     * text.
     */
    private var currentPosition: String = ""

    /**
     * Lays out the screen, asks for the map asynchronously, hands the distance and speed views to
     * Utils1, restores the buttons from the track flags and prepares the service connection and
     * receiver; binding itself waits for onStart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
        Utils1.setDistanceText(findViewById(R.id.textView6))
        Utils1.setSpeedText(findViewById(R.id.textView5))
        // The three checks run in order, and a later one overrides an earlier one. After a pause
        // and a resume both flags are true, so the pause block sets a green Continue button and
        // the start block then turns it into a yellow Pause button.
        if (!Utils1.isPauseTrack && !Utils1.isStartTrack) {
            findViewById<Button>(R.id.btn)!!.setBackgroundColor(Color.GREEN)
            findViewById<Button>(R.id.btn)!!.setText(resources.getString(R.string.start_btn))
            findViewById<Button>(R.id.btnStop)!!.setVisibility(View.GONE)
        }
        if (Utils1.isPauseTrack) {
            findViewById<Button>(R.id.btn)!!.setBackgroundColor(Color.GREEN)
            findViewById<Button>(R.id.btn)!!.setText(resources.getString(R.string.continue_trask))
            findViewById<Button>(R.id.btnStop)!!.setVisibility(View.VISIBLE)
        }
        if (Utils1.isStartTrack) {
            findViewById<Button>(R.id.btn)!!.setBackgroundColor(Color.YELLOW)
            findViewById<Button>(R.id.btn)!!.setText(resources.getString(R.string.pause))
            findViewById<Button>(R.id.btnStop)!!.setVisibility(View.VISIBLE)
        }

        val shareBtn = findViewById<Button>(R.id.share)
        setShareBtn(shareBtn)

        // Code to manage Services lifecycle.
        mServiceConnection = object : ServiceConnection {
            // Runs after the bindService call in onStart succeeds; the binder is the service's
            // LocalBinder, which gives direct access to the service object, and updates are
            // requested right away.
            override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
                val binder = service as LocationUpdatesService.LocalBinder
                mService = binder.getService()
                mBound = true
                startLocation()
            }

            // Called if the service's process goes away while bound; clearing mBound makes onStop
            // skip unbinding.
            override fun onServiceDisconnected(componentName: ComponentName) {
                mService = null
                mBound = false
            }
        }
        myReceiver = MyReceiver()

        // If the stored preference says updates are wanted but fine location is not granted, the
        // permission is requested at creation, before the service is bound.
        if (Utils1.requestingLocationUpdates(this) && !checkPermissions()) {
            requestPermissions()
        }
        shareBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Nothing is shared while getCurrentPosition() returns an empty text.
                if (getCurrentPosition() != "") {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getCurrentPosition())
                    sendIntent.type = "text/plain"
                    // The chooser offers every app that accepts plain text, with the stored
                    // position text as the message body.
                    startActivity(Intent.createChooser(sendIntent, "Поделиться координатами"))
                }
            }
        })
    }

    fun getCurrentPosition(): String {
        return currentPosition
    }

    fun setCurrentPosition(currentPosition: String) {
        this.currentPosition = currentPosition
    }

    /**
     * The button is enabled only once a position is known; each fix enables it.
     */
    fun setShareBtn(shareBtn: Button?) {
        shareBtn!!.setEnabled(getCurrentPosition() != "")
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Registers this activity as a preference listener, paired with the unregister call in onStop,
     * then wires the two track buttons and finally binds the service.
     */
    override fun onStart() {
        super.onStart()
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this)
        mRequestLocationUpdatesButton = findViewById(R.id.btn)
        mRequestLocationUpdatesButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With both flags false no track exists yet, so the user is first asked for a
                // name; otherwise the click toggles between recording and paused without a dialog.
                if (!Utils1.isStartTrack && !Utils1.isPauseTrack) {
                    val builder: AlertDialog.Builder = AlertDialog.Builder(this@MapsActivity)
                    builder.setTitle("Название предстоящего трека")
// Set up the input
                    val input = EditText(this@MapsActivity)
// Specify the type of input expected
                    input.setInputType(InputType.TYPE_CLASS_TEXT)
                    // Prefills the name with the current local time in day.month.year
                    // hours:minutes:seconds form, which the user may edit.
                    input.setText(SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date()), TextView.BufferType.EDITABLE)

                    builder.setView(input)
// Set up the buttons
                    builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // Both flags were false when this dialog opened, so the toggle makes
                            // isStartTrack true and the recording branch runs; with isPauseTrack
                            // still false, the typed name becomes the track marker.
                            Utils1.isStartTrack = !Utils1.isStartTrack
                            if (!Utils1.isStartTrack) {
                                mService!!.removeLocationUpdates()
                                findViewById<Button>(R.id.btn)!!.setText(resources.getString(R.string.continue_trask))
                                mRequestLocationUpdatesButton!!.setBackgroundColor(Color.GREEN)
                                Utils1.isPauseTrack = true
                            } else {
                                startLocation()
                                findViewById<Button>(R.id.btn)!!.setText(resources.getString(R.string.pause))
                                mRequestLocationUpdatesButton!!.setBackgroundColor(Color.YELLOW)
                                findViewById<Button>(R.id.btnStop)!!.setVisibility(View.VISIBLE)
                                if (!Utils1.isPauseTrack) {
                                    val trackName = input.getText().toString()
                                    Utils1.setTrackMarker(this@MapsActivity, trackName)
                                }
                            }
                        }
                    })
                    builder.show()
                } else {
                    // From recording to paused, this stops updates in the service and sets
                    // isPauseTrack. From paused to recording, it restarts updates but leaves
                    // isPauseTrack true, so the track marker is not replaced and new points
                    // continue the same track.
                    Utils1.isStartTrack = !Utils1.isStartTrack
                    if (!Utils1.isStartTrack) {
                        mService!!.removeLocationUpdates()
                        findViewById<Button>(R.id.btn)!!.setText(resources.getString(R.string.continue_trask))
                        mRequestLocationUpdatesButton!!.setBackgroundColor(Color.GREEN)
                        Utils1.isPauseTrack = true
                    } else {
                        startLocation()
                        findViewById<Button>(R.id.btn)!!.setText(resources.getString(R.string.pause))
                        mRequestLocationUpdatesButton!!.setBackgroundColor(Color.YELLOW)
                        findViewById<Button>(R.id.btnStop)!!.setVisibility(View.VISIBLE)
                        if (!Utils1.isPauseTrack) {
                            Utils1.setTrackMarker(this@MapsActivity, SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Date()))
                        }
                    }
                }
            }
        })
        val stopTrackBtn = findViewById<Button>(R.id.btnStop)
        stopTrackBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Stopping returns to idle. It ends updates, clears both flags, removes everything
                // drawn on the map and empties the stored coordinates and the line's points, so the
                // next track's line starts afresh.
                mService!!.removeLocationUpdates()
                Utils1.isStartTrack = false
                Utils1.isPauseTrack = false
                stopTrackBtn.setVisibility(View.GONE)
                findViewById<Button>(R.id.btn)!!.setText(resources.getString(R.string.start_btn))
                mRequestLocationUpdatesButton!!.setBackgroundColor(Color.GREEN)
                Utils1.mMap.clear()
                Utils1.coordinates.clear()
                Utils1.polylineOptions = PolylineOptions().width(5f).color(Color.GREEN)
                // After the map is reset, a dialog offers to open the finished track in a browser;
                // the track marker goes through Uri.encode so spaces and other characters in the
                // name stay inside the query value.
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@MapsActivity)
                builder.setTitle("Трек записан")
                builder.setPositiveButton("Посмотреть трек", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val url = "https://tracks.example/gpsget.php?track=" + Uri.encode(Utils1.getTrackMarker())
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(browserIntent)
                    }
                })
                builder.show()
            }
        })

        // BIND_AUTO_CREATE starts the service if it is not running. Once bound, onServiceConnected
        // calls startLocation, so updates are requested on every start of the activity whatever
        // the track flags say; only the receiver's isStartTrack check decides whether a fix is
        // recorded.
        bindService(Intent(this, LocationUpdatesService::class.java), mServiceConnection!!,
                Context.BIND_AUTO_CREATE)
    }

    /**
     * Requests updates through the bound service when fine location is granted; otherwise it asks
     * for the permission, and onRequestPermissionsResult requests the updates if the user grants
     * it.
     */
    fun startLocation(){
        if (!checkPermissions()) {
            requestPermissions()
        } else {
            mService!!.requestLocationUpdates()
        }
    }

    override fun onResume() {
        super.onResume()
        // The receiver listens only for LocationUpdatesService.ACTION_BROADCAST on the app-local
        // broadcast bus, not for system-wide broadcasts.
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver!!,
                    IntentFilter(LocationUpdatesService.ACTION_BROADCAST))
        }
    }

    override fun onPause() {
        if (myReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver!!)
        }
        super.onPause()
    }

    /**
     * Unbinding here pairs with bindService in onStart; checking mBound first avoids unbinding a
     * connection that is no longer bound, which would throw IllegalArgumentException.
     */
    override fun onStop() {
        if (mBound) {
            // Unbind from the service.
            unbindService(mServiceConnection!!)
            mBound = false
        }
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this)
        super.onStop()
    }

    /**
     * Returns the current state of the permissions needed.
     */
    private fun checkPermissions(): Boolean {
        // Only ACCESS_FINE_LOCATION is checked, so a grant of coarse location alone counts as not
        // granted.
        return PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun requestPermissions() {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.")

            // The indefinite Snackbar stays on screen until the user taps OK, which then makes the
            // same request as the else branch.
            Snackbar.make(findViewById(R.id.activity_main), R.string.permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Request permission
                            ActivityCompat.requestPermissions(this@MapsActivity,
                                    arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                                    REQUEST_PERMISSIONS_REQUEST_CODE)
                        }
                    })
                    .show()
        } else {
            Log.i(TAG, "Requesting permission")
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(this,
                    arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {

        Log.i(TAG, "onRequestPermissionResult")
        // Any other request code is ignored, and only the first entry of grantResults is read,
        // matching the single permission that was requested.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.size <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // On a grant, updates are requested directly through the service, the same call
                // that startLocation makes.
                mService!!.requestLocationUpdates()

            } else {
                // Permission denied.
                Snackbar.make(
                        findViewById(R.id.activity_main), R.string.permission_denied_explanation,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, object : View.OnClickListener {
                            override fun onClick(view: View) {
                                // Build intent that displays the App settings screen.
                                val intent = Intent()
                                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                val uri = Uri.fromParts("package", packageName, null)
                                intent.data = uri
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        })
                        .show()
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        if (key == Utils1.getKEY_REQUESTING_LOCATION_UPDATES()) {
        }
    }

    /**
     * Receiver for broadcasts sent by [LocationUpdatesService].
     */
    private inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Each broadcast carries the fix under EXTRA_LOCATION; an intent without it is
            // ignored.
            val location: Location? =
                    intent.getParcelableExtra(LocationUpdatesService.EXTRA_LOCATION)
            if (location != null) {
                Toast.makeText(this@MapsActivity, Utils1.getLocationText(location),
                        Toast.LENGTH_SHORT).show()
                val shareBtn = findViewById<Button>(R.id.share)
                shareBtn!!.setEnabled(true)
                // Every fix is shown as a short toast, but the stored text is replaced only when
                // getLocationText did not return its failure message, so a failed fix keeps the
                // previous position for sharing.
                if (Utils1.getLocationText(location) != "Не удалось определить координаты") {
                    setCurrentPosition(Utils1.getLocationText(location))
                }

                val position = LatLng(location.latitude, location.longitude)

                if (Utils1.isStartTrack) {
                    // While recording, each fix is appended to Utils1.polylineOptions and a new
                    // Polyline with all points so far is added to the map. Utils1.polyline keeps
                    // the latest one.
                    Utils1.polyline = Utils1.mMap.addPolyline(Utils1.polylineOptions.add(position))
                    // Each recorded point is sent with its latitude, longitude, the current time
                    // as year-month-day hours:minutes:seconds and the track marker, through
                    // Utils1.Upload started with execute().
                    Utils1.Upload(location.latitude, location.longitude, SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()), Utils1.getTrackMarker(this@MapsActivity)).execute()
                }

                // The marker is moved only if Utils1 already holds one; the safe call skips this
                // step otherwise.
                Utils1.marker?.setPosition(position)
                // The camera centres on the fix at zoom 17 and reuses the map's current bearing
                // and tilt, so a rotated or tilted view stays as it is.
                val cameraPosition = CameraPosition.Builder()
                        .target(position)         // Sets the center of the map to location user
                        .zoom(17F)                   // Sets the zoom
                        .bearing(Utils1.mMap.cameraPosition.bearing) // Keeps the current orientation of the camera
                        .tilt(Utils1.mMap.cameraPosition.tilt)      // Keeps the current tilt of the camera
                        .build()                    // Creates a CameraPosition from the builder
                Utils1.mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            }
        }
    }

    /**
     * Stores the map in Utils1, where the receiver and the stop button read it; both rely on this
     * callback having run before they use Utils1.mMap.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        Utils1.mMap = googleMap
    }
}
