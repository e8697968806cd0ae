package ru.melbevex.myloc

import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.maps.model.LatLng
import java.util.Date

/**
 * Takes GPS fixes from Android's LocationManager and re-broadcasts each one locally as
 * [ACTION_BROADCAST] with the Location under [EXTRA_LOCATION].
 */
class LocationUpdatesService : Service(), LocationListener {
    private val mBinder = LocalBinder()

    inner class LocalBinder : Binder() {
        fun getService(): LocationUpdatesService {
            return this@LocationUpdatesService
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    /**
     * Starts the service too, so that updates go on after the screen unbinds.
     */
    fun requestLocationUpdates() {
        Utils1.setRequestingLocationUpdates(this, true)
        startService(Intent(applicationContext, LocationUpdatesService::class.java))
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this)
    }

    fun removeLocationUpdates() {
        locationManager().removeUpdates(this)
        Utils1.setRequestingLocationUpdates(this, false)
        stopSelf()
    }

    override fun onLocationChanged(location: Location) {
        if (Utils1.isStartTrack) {
            // A new track (stop empties the coordinates) counts from 0; speed is the metres from
            // the last point over the seconds between the two fixes' own times.
            if (Utils1.coordinates.isEmpty()) {
                Utils1.distance = 0f
                Utils1.speed = 0f
            } else {
                val last = Utils1.coordinates.last()
                val metres = FloatArray(1)
                Location.distanceBetween(last.latitude, last.longitude, location.latitude, location.longitude, metres)
                Utils1.distance += metres[0]
                Utils1.speed = metres[0] / ((location.time - Utils1.lastTimeUpdate.time) / 1000f)
            }
            Utils1.lastTimeUpdate = Date(location.time)
            Utils1.coordinates.add(LatLng(location.latitude, location.longitude))
            Utils1.getDistanceText()?.setText("%.2f км".format(Utils1.distance / 1000))
            Utils1.getSpeedText()?.setText("%.1f км/ч".format(Utils1.speed * 3.6f))
        }
        LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent(ACTION_BROADCAST).putExtra(EXTRA_LOCATION, location))
    }

    private fun locationManager(): LocationManager {
        return getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    companion object {
        const val ACTION_BROADCAST = "ru.melbevex.myloc.broadcast"
        const val EXTRA_LOCATION = "ru.melbevex.myloc.location"
    }
}
