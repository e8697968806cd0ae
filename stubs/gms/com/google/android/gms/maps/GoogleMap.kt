// Stand-in for Google Maps (play-services-maps), whose map is drawn by Google Play services, which
// don't run here. Only the members this app calls; the map keeps what it is given, so that a run
// can read what the app drew.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/** A fragment whose view is a plain placeholder where the map would be drawn. */
class SupportMapFragment : Fragment() {
    private val map = GoogleMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            View(inflater.context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        callback.onMapReady(map)
    }
}

class GoogleMap {
    val polylines = ArrayList<Polyline>()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
        private set

    fun addPolyline(options: PolylineOptions): Polyline {
        val polyline = Polyline(ArrayList(options.points))
        polylines.add(polyline)
        return polyline
    }

    fun clear() {
        polylines.clear()
    }

    fun animateCamera(update: CameraUpdate) {
        cameraPosition = update.cameraPosition
    }
}

class CameraUpdate(val cameraPosition: CameraPosition)

object CameraUpdateFactory {
    fun newCameraPosition(cameraPosition: CameraPosition) = CameraUpdate(cameraPosition)
}
