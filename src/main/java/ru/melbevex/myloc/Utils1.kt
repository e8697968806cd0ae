/*
 * Keeps the tracking state for the app in one process-wide object: the start and pause flags, the
 * polyline options and collected points, distance, speed and last update time, and the map, marker
 * and two text views that callers set and read. Upload posts one point, with its time and track
 * marker, to a server as a multipart form on a background thread. Whether location updates are
 * requested is stored in the default shared preferences under a fixed key, so the setting survives
 * restarts.
 */
package ru.melbevex.myloc

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request

object Utils1 {

    var isStartTrack: Boolean = false

    var isPauseTrack: Boolean = false

    /**
     * One options object, green with width 5, is reused for every polyline drawn during a track;
     * stopping the track replaces it with an empty one.
     */
    var polylineOptions = PolylineOptions().width(5f).color(Color.GREEN)

    var coordinates: ArrayList<LatLng> = ArrayList<LatLng>()

    var distance = 0f

    var lastTimeUpdate = Date()

    /**
     * Like mMap below, this must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var polyline: Polyline

    lateinit var mMap: GoogleMap

    var marker: Marker? = null

    var speed = 0f

    private var speedText: TextView? = null

    private var distanceText: TextView? = null

    private val KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates"

    /**
     * Starts empty and is read and written through both forms of getTrackMarker and
     * setTrackMarker.
     */
    private var trackMarker: String = ""

    /**
     * Holds one point in its constructor fields. The String arguments given to execute are not
     * read, and the empty pre and post hooks leave the UI untouched.
     */
    class Upload(var latitude: Double, var longitude: Double, var datetime: String, var trackMarker: String) : AsyncTask<String, Void, Void>() {
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg args: String): Void? {
            try {
                val client = OkHttpClient()
                val body = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("coord1", latitude.toString())
                        .addFormDataPart("coord2", longitude.toString())
                        .addFormDataPart("datetime", datetime)
                        .addFormDataPart("trackMarker", trackMarker)
                        .build()

                // The address is a setting, so that a run can point it at another server.
                val request = Request.Builder()
                        .url(System.getProperty("ru.melbevex.myloc.upload", "https://tracker.example/gps.php"))
                        .post(body)
                        .build()

                // A network failure is printed and turned into null. The check below then raises
                // an exception that the outer catch absorbs, so any failure ends with a null
                // result and nothing reported to the caller.
                val response = try {
                    client.newCall(request).execute()
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }

                if (response == null) {
                    throw NullPointerException()
                }
                // Reads the whole response body into a string, which also consumes it.
                val jsonData = response.body().string()


            } catch (e: Exception) {
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
        }
    }


    fun getSpeedText(): TextView? {
        return Utils1.speedText
    }

    fun setSpeedText(speedText: TextView?) {
        Utils1.speedText = speedText
    }

    fun getDistanceText(): TextView? {
        return Utils1.distanceText
    }

    fun setDistanceText(distanceText: TextView?) {
        Utils1.distanceText = distanceText
    }

    fun getKEY_REQUESTING_LOCATION_UPDATES(): String {
        return KEY_REQUESTING_LOCATION_UPDATES
    }

    fun getTrackMarker(): String {
        return Utils1.trackMarker
    }

    fun setTrackMarker(trackMarker: String) {
        Utils1.trackMarker = trackMarker
    }

    /**
     * Returns false until setRequestingLocationUpdates has stored a value.
     */
    fun requestingLocationUpdates(context: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false)
    }

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so
     * requestingLocationUpdates sees the new value immediately.
     */
    fun setRequestingLocationUpdates(context: Context, requestingLocationUpdates: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply()
    }

    /**
     * With latitude 55.75 and longitude 37.62 this gives "55.75, 37.62". A null location yields a
     * fixed message instead.
     */
    fun getLocationText(location: Location?): String {
        return if (location == null)
            "Не удалось определить координаты"
        else
            location.latitude.toString() + ", " + location.longitude
    }

    /**
     * The context is not used, so this returns the same field as getTrackMarker().
     */
    fun getTrackMarker(context: Context): String {
        return trackMarker
    }

    fun setTrackMarker(context: Context, trackMarker: String) {
        this.trackMarker = trackMarker
    }

    /**
     * Formats the current date and time in the default locale's style and passes it as the format
     * argument of the location_updated string resource.
     */
    fun getLocationTitle(context: Context): String {
        return context.getString(R.string.location_updated, DateFormat.getDateTimeInstance().format(Date()))
    }
}
