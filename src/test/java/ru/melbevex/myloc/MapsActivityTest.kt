/*
 * Robolectric tests of MapsActivity that act as both the user and the device through Launcher's
 * helpers: start binds LocationUpdatesService and opens the screen, fix feeds a GPS fix through
 * the shadow LocationManager, confirm presses a dialog's OK, and idle runs queued main-looper
 * work. Track state lives in Utils1's fields, which outlast a single test, so setUp resets them
 * before each one. Uploads go to a MockWebServer whose address is set as a system property.
 * tearDown pauses every opened screen, waits for queued uploads, and only then shuts the server
 * down.
 */
package ru.melbevex.myloc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolylineOptions
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import ru.melbevex.myloc.Launcher.Companion.awaitUploads
import ru.melbevex.myloc.Launcher.Companion.confirm
import ru.melbevex.myloc.Launcher.Companion.fix
import ru.melbevex.myloc.Launcher.Companion.idle
import ru.melbevex.myloc.Launcher.Companion.start

@RunWith(RobolectricTestRunner::class)
class MapsActivityTest {
    /**
     * Every request gets a default MockResponse, so uploads succeed, and takeRequest can read back
     * what was posted.
     */
    private val server = MockWebServer()
    private lateinit var activity: MapsActivity
    /**
     * Holds every controller a test opens, which can be more than one
     * (openingRebuildsButtonsFromFlags opens twice), so that tearDown can pause each of them.
     */
    private val screens = ArrayList<ActivityController<MapsActivity>>()

    @Before
    fun setUp() {
        // Puts the shared track state back to idle: no track, no pause, no points, a fresh
        // polyline and a reset marker.
        Utils1.isStartTrack = false
        Utils1.isPauseTrack = false
        Utils1.coordinates.clear()
        Utils1.polylineOptions = PolylineOptions()
        Utils1.setTrackMarker("")
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        })
        server.start()
        // The upload test reads the posted body back from this server at /gps.php.
        System.setProperty("ru.melbevex.myloc.upload", server.url("/gps.php").toString())
    }

    @After
    fun tearDown() {
        // A screen left running would go on receiving the next test's fixes.
        screens.forEach { it.pause() }
        // Waits for the last upload queued on AsyncTask's serial executor before the server goes
        // away, so no upload of this test is still in flight at shutdown.
        awaitUploads()
        server.shutdown()
    }

    private fun open(granted: Boolean = true) {
        screens.add(start(granted))
        activity = screens.last().get()
    }

    private fun button(id: Int) = activity.findViewById<Button>(id)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Assumes the screen set a plain colour as the background; any other drawable throws
     * ClassCastException here.
     */
    private fun color(id: Int) = (button(id).background as ColorDrawable).color

    private fun click(id: Int) {
        button(id).performClick()
        // Runs the work the click posted to the main looper, so the views show its effect before
        // the next assertion.
        idle()
    }

    /**
     * The start button opens a naming dialog whose view is an EditText; the prefilled name is
     * replaced, then OK starts recording.
     */
    private fun startTrack(name: String) {
        click(R.id.btn)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(name)
        confirm(dialog)
    }

    @Test
    fun openingShowsIdleButtonsAndRequestsUpdates() {
        open()
        assertEquals(activity.getString(R.string.start_btn), text(R.id.btn))
        assertEquals(Color.GREEN, color(R.id.btn))
        assertEquals(View.GONE, button(R.id.btnStop).visibility)
        assertFalse(button(R.id.share).isEnabled)
        // In the stub, getMapAsync calls back at once with the fragment's single map, so map is
        // already set when assertSame runs.
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)
                .getMapAsync(object : OnMapReadyCallback {
                    override fun onMapReady(googleMap: GoogleMap) {
                        map = googleMap
                    }
                })
        assertSame(map, Utils1.mMap)
        assertTrue(Utils1.requestingLocationUpdates(activity))
    }

    @Test
    fun openingRebuildsButtonsFromFlags() {
        // Only the flags decide the buttons at opening: pause alone gives continue, green and a
        // visible stop; then start as well gives pause on yellow.
        Utils1.isPauseTrack = true
        open()
        assertEquals(activity.getString(R.string.continue_trask), text(R.id.btn))
        assertEquals(Color.GREEN, color(R.id.btn))
        assertEquals(View.VISIBLE, button(R.id.btnStop).visibility)
        Utils1.isStartTrack = true
        open()
        assertEquals(activity.getString(R.string.pause), text(R.id.btn))
        assertEquals(Color.YELLOW, color(R.id.btn))
    }

    @Test
    fun startingNamesTheTrack() {
        open()
        click(R.id.btn)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Название предстоящего трека", shadowOf(dialog).title)
        // The prefilled name is the current date and time, as dd.dd.dddd dd:dd:dd.
        assertTrue((shadowOf(dialog).view as EditText).text.matches(Regex("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d")))
        startTrack("Утро")
        assertTrue(Utils1.isStartTrack)
        assertEquals(activity.getString(R.string.pause), text(R.id.btn))
        assertEquals(Color.YELLOW, color(R.id.btn))
        assertEquals(View.VISIBLE, button(R.id.btnStop).visibility)
        assertEquals("Утро", Utils1.getTrackMarker())
    }

    @Test
    fun pauseAndContinueKeepTheTrack() {
        open()
        startTrack("Утро")
        click(R.id.btn)
        assertEquals(activity.getString(R.string.continue_trask), text(R.id.btn))
        assertEquals(Color.GREEN, color(R.id.btn))
        // Pausing turns location updates off and continuing turns them back on, while the track
        // name is kept.
        assertFalse(Utils1.requestingLocationUpdates(activity))
        click(R.id.btn)
        assertEquals(activity.getString(R.string.pause), text(R.id.btn))
        assertTrue(Utils1.requestingLocationUpdates(activity))
        assertEquals("Утро", Utils1.getTrackMarker())
    }

    @Test
    fun aFixWhileRecordingIsDrawnAndFollowed() {
        open()
        startTrack("Утро")
        // Time 0 is milliseconds since the epoch; only the gap between fixes matters for speed.
        fix(55.75, 37.62, 0)
        assertEquals("55.75, 37.62", ShadowToast.getTextOfLatestToast())
        assertTrue(button(R.id.share).isEnabled)
        assertEquals(LatLng(55.75, 37.62), Utils1.mMap.polylines.last().points.last())
        assertEquals(LatLng(55.75, 37.62), Utils1.mMap.cameraPosition.target)
        assertEquals(17f, Utils1.mMap.cameraPosition.zoom)
    }

    @Test
    fun aFixWhileRecordingIsUploaded() {
        open()
        startTrack("Утро")
        fix(55.75, 37.62, 0)
        // Waits up to 10 s for the upload. The checks below only look for each name and value
        // anywhere in the body, so they don't depend on how the form is encoded.
        val body = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()
        for (field in listOf("coord1", "55.75", "coord2", "37.62", "datetime", "trackMarker", "Утро")) {
            assertTrue(field, body.contains(field))
        }
    }

    @Test
    fun distanceAndSpeedCountFromEachNewTrack() {
        open()
        startTrack("Утро")
        fix(55.75, 37.62, 0)
        assertEquals("0.00 км", text(R.id.textView6))
        assertEquals("0.0 км/ч", text(R.id.textView5))
        // 0.01 degree of latitude is about 1113 m; in 100 s that is about 40 km/h.
        fix(55.76, 37.62, 100_000)
        assertEquals("1.11 км", text(R.id.textView6))
        // The service divides metres by the seconds between fix times (100 here), and the screen
        // shows m/s times 3.6, so about 11.13 m/s gives 40.1.
        assertEquals("40.1 км/ч", text(R.id.textView5))
        // Stop empties the coordinates, so the new track's first fix resets the distance to 0, and
        // the polyline holds only that point.
        click(R.id.btnStop)
        startTrack("Вечер")
        fix(55.77, 37.62, 200_000)
        assertEquals("0.00 км", text(R.id.textView6))
        assertEquals(listOf(LatLng(55.77, 37.62)), Utils1.polyline.points)
    }

    @Test
    fun stoppingClearsTheTrackAndOffersItsPage() {
        open()
        // The space and colon check that the track name is percent-encoded in the page address.
        startTrack("Утро 1:2")
        fix(55.75, 37.62, 0)
        click(R.id.btnStop)
        assertFalse(Utils1.isStartTrack || Utils1.isPauseTrack)
        assertEquals(View.GONE, button(R.id.btnStop).visibility)
        assertEquals(activity.getString(R.string.start_btn), text(R.id.btn))
        assertTrue(Utils1.mMap.polylines.isEmpty() && Utils1.coordinates.isEmpty())
        assertFalse(Utils1.requestingLocationUpdates(activity))
        // Stopping opens a dialog; its OK starts an ACTION_VIEW for the track's page.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Трек записан", shadowOf(dialog).title)
        confirm(dialog)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://tracks.example/gpsget.php?track=%D0%A3%D1%82%D1%80%D0%BE%201%3A2", view.dataString)
    }

    @Test
    fun sharingSendsTheKnownPositionOnly() {
        open()
        // Before any fix there is no position, so sharing starts nothing.
        click(R.id.share)
        assertNull(shadowOf(activity).nextStartedActivity)
        // No track is running, yet the service broadcasts every fix, so the screen still learns a
        // position it can share.
        fix(55.75, 37.62, 0)
        click(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("55.75, 37.62", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun snackbarAction(): Button {
        // Idles first so that a queued snackbar is shown before its action button is looked up.
        idle()
        return activity.findViewById(com.google.android.material.R.id.snackbar_action)
    }

    @Test
    fun permissionGrantStartsUpdatesAndDenialLeadsToSettings() {
        // Without the permission the screen asks for it at opening and does not turn updates on.
        open(granted = false)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertFalse(Utils1.requestingLocationUpdates(activity))
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(34, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial shows a snackbar whose action opens the app's details in the system settings.
        val settings = snackbarAction()
        assertEquals(activity.getString(R.string.settings), settings.text.toString())
        settings.performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:ru.melbevex.myloc", details.dataString)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(34, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(Utils1.requestingLocationUpdates(activity))
    }

    @Test
    fun rationaleOkAsksAgain() {
        // With a rationale due, the screen shows an OK snackbar instead of asking at once, and it
        // asks only after OK is pressed.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().packageManager)
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        open(granted = false)
        assertNull(shadowOf(activity).lastRequestedPermission)
        val ok = snackbarAction()
        assertEquals(activity.getString(R.string.ok), ok.text.toString())
        ok.performClick()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }
}
