// Stand-in for the model classes of Google Maps (play-services-maps): plain values, only the members
// this app calls.
package com.google.android.gms.maps.model

/**
 * Keeps both values as given; the library's LatLng clamps latitude to ±90 and wraps longitude into
 * [-180, 180).
 */
data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun tilt(tilt: Float) = apply { this.tilt = tilt }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var width = 10f
        private set
    var color = 0xff000000.toInt()
        private set

    fun width(width: Float) = apply { this.width = width }
    fun color(color: Int) = apply { this.color = color }
    fun add(point: LatLng) = apply { points.add(point) }
}

class Polyline(val points: List<LatLng>)

class Marker(private var position: LatLng) {
    fun setPosition(position: LatLng) {
        this.position = position
    }
}
