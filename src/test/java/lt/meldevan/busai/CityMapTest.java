/*
 * Tests CityMapActivity in Robolectric's native graphics mode, so views draw into real bitmaps
 * whose pixels can be checked. Each test builds the activity through open, which also hands it
 * window focus, then reads the map model cast to MutableMapModel, the layer list and the stop
 * panel. The starts covered are from the home button, with a stopID extra and with a routeID
 * extra; the route zoom is recomputed here from the stops' bounds with Mercator maths. Further
 * tests tap markers, round-trip positions through the projection, make the map copy fail, and
 * release a FrameRenderer with a frame pending.
 */
package lt.meldevan.busai;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import graphics.MarkerIcon;
import layer.MarkerLayer;
import lt.meldevan.busaiklaipeda.R;
import mapview.MutableMapModel;
import model.LatLong;
import model.PixelPoint;
import overlay.Marker;
import overlay.PointConverter;
import platform.PlatformBitmap;
import platform.PlatformSurface;
import renderer.FrameRenderer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityMapTest extends AppTest {

	/** setup() does not call onWindowFocusChanged: this does, as the window gaining focus would. */
	private static ActivityController<CityMapActivity> open(Intent intent) {
		ActivityController<CityMapActivity> controller = Robolectric.buildActivity(CityMapActivity.class, intent).setup();
		controller.get().onWindowFocusChanged(true);
		return controller;
	}

	private static Intent map() { return new Intent(RuntimeEnvironment.getApplication(), CityMapActivity.class); }

	/**
	 * The model must be the mutable kind, whose public centre, zoom and limit fields the
	 * assertions read.
	 */
	private static MutableMapModel model(CityMapActivity map) { return (MutableMapModel) map.mapView.getModel().mapModel; }

	private static String text(CityMapActivity map, int id) { return ((TextView) map.findViewById(id)).getText().toString(); }

	private static void assertCentre(CityMapActivity map, double latitude, double longitude) {
		// The tolerance is 1e-9 degrees, so centres must match almost exactly.
		assertEquals(latitude, model(map).latitude, 1e-9);
		assertEquals(longitude, model(map).longitude, 1e-9);
	}

	private static Bitmap screen(MapView view) {
		// ARGB_8888 at the view's size, so getPixel returns full colours for exact comparisons.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	private static void tap(MapView view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart, which the map takes as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void homeMapButtonShowsTheWholeCityMapFile() throws Exception {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.home_btn_map).performClick();
		// Opens the map with the very intent the home screen started.
		ActivityController<CityMapActivity> controller = open(shadowOf(home).getNextStartedActivity());
		CityMapActivity map = controller.get();

		// The copy in the files directory has the asset's byte count, as given by available() on
		// the asset stream.
		assertEquals(map.getAssets().open("klaipeda.map").available(), new File(map.getFilesDir(), "klaipeda.map").length());
		// The file's box, 55.63..55.77 by 21.08..21.25: its centre, zoom 12 (min 11), limited to it
		assertCentre(map, 55.70, 21.165);
		assertEquals(12, model(map).zoomLevel);
		assertEquals(11, model(map).zoomLevelMin);
		assertEquals(55.63, model(map).mapLimit.minLat, 1e-9);
		assertEquals(21.25, model(map).mapLimit.maxLon, 1e-9);
		// Only the base map layer: no stop or route markers on a plain start.
		assertEquals(1, map.mapView.getLayerManager().layers.size());
		assertEquals(View.GONE, map.findViewById(R.id.stopInfoView).getVisibility());
		assertFalse(map.mapView.getMapScaleBar().visible);

		controller.pause().stop().destroy();
		// Destroying the activity empties the layer list.
		assertTrue(map.mapView.getLayerManager().layers.isEmpty());

		// The copy is kept for the next start while the map version stays the same
		File copy = new File(map.getFilesDir(), "klaipeda.map");
		// Setting the time to 0 marks the copy; had the next start rewritten the file, its time
		// would no longer be 0.
		assertTrue(copy.setLastModified(0));
		open(map());
		assertEquals(0, copy.lastModified());
	}

	@Test
	public void stopStartCentresOnTheStopShowsItsPanelAndTheScaleBar() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("map_display_scalebar", true).commit();
		// Stop 103 is given as a string extra; the map centres on it at zoom 15 with a marker as
		// the second layer.
		CityMapActivity map = open(map().putExtra("stopID", "103")).get();

		assertCentre(map, 55.71496, 21.13262);
		assertEquals(15, model(map).zoomLevel);
		assertTrue(map.mapView.getLayerManager().layers.get(1) instanceof Marker);
		assertEquals(2, map.mapView.getLayerManager().layers.size());
		assertEquals(View.VISIBLE, map.findViewById(R.id.stopInfoView).getVisibility());
		assertEquals("Centras", text(map, R.id.stopName));
		assertEquals("H. Manto g., Klaipėda", text(map, R.id.stopDetails));

		// The scale bar writes its label in red at the bottom left
		assertTrue(map.mapView.getMapScaleBar().visible);
		Bitmap shot = screen(map.mapView);
		// Counts pure red pixels in the bottom-left 120 by 50 pixel area; more than 20 means the
		// label was drawn there.
		int red = 0;
		for (int x = 0; x < 120; x++)
			for (int y = shot.getHeight() - 50; y < shot.getHeight(); y++)
				red += shot.getPixel(x, y) == Color.RED ? 1 : 0;
		assertTrue("red label pixels: " + red, red > 20);

		// After panning away, the window's focus coming back keeps the map as it is, the stop icon brings it back
		map.mapView.setCenter(new LatLong(55.66, 21.20));
		map.onWindowFocusChanged(true);
		// Still two layers, so regaining focus added no second marker.
		assertEquals(2, map.mapView.getLayerManager().layers.size());
		assertCentre(map, 55.66, 21.20);
		// The click runs StopIconClickListener, which centres on the stop's position.
		map.findViewById(R.id.stopIcon).performClick();
		assertCentre(map, 55.71496, 21.13262);
	}

	@Test
	public void routeStartShowsEveryStopAtTheCentreAndZoomThatFitThem() {
		CityMapActivity map = open(map().putExtra("routeID", 1)).get();

		List<String> names = new ArrayList<>();
		// Reads the stop names in the marker layer's order, which follows the route.
		for (Marker marker : ((MarkerLayer) map.mapView.getLayerManager().layers.get(1)).markers) {
			names.add(((CityMapActivity.StopMarker) marker).stopName);
		}
		assertEquals(List.of("Šiaurės prospektas", "Centras", "Žvejų g.", "Turgaus aikštė"), names);
		assertEquals(View.GONE, map.findViewById(R.id.stopInfoView).getVisibility());

		// Stops 101, 102, 103, 105 span 55.70862..55.74412 and 21.12874..21.14436
		assertCentre(map, (55.70862 + 55.74412) / 2, (21.12874 + 21.14436) / 2);
		// The highest zoom at which both spans fit the view; the world is 256 << zoom pixels wide
		double width = (21.14436 - 21.12874) / 360 * 256, height = (mercatorY(55.70862) - mercatorY(55.74412)) * 256;
		int expected = 0;
		// 2 << expected is the scale at zoom expected + 1, so the loop stops at the last zoom that
		// still fits: if the spans fit up to zoom 14 but not 15, expected ends at 14.
		while (width * (2 << expected) <= map.mapView.getWidth() && height * (2 << expected) <= map.mapView.getHeight()) {
			expected++;
		}
		assertEquals(expected, model(map).zoomLevel);
	}

	private static double mercatorY(double latitude) {
		// Mercator y as a share of the world height, 0 at the north edge: at latitude 0, tan(pi/4)
		// is 1, its log 0, giving 0.5.
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
	}

	@Test
	public void tapOnAMarkerHighlightsItAndFillsThePanelTapAwayClearsIt() {
		CityMapActivity map = open(map().putExtra("routeID", 1)).get();
		List<Marker> markers = ((MarkerLayer) map.mapView.getLayerManager().layers.get(1)).markers;
		// The focus icon's pixel at (12, 12) is the reference colour for a highlighted marker.
		int focus = ((PlatformBitmap) CityMapActivity.stopMarkerFocusIcon).bitmap.getPixel(12, 12);

		for (int i : new int[] { 1, 3 }) {
			Marker marker = markers.get(i);
			PixelPoint point = map.mapView.getMapViewProjection().toPixels(marker.getLatLong());
			// The icon is drawn shifted by verticalOffset from its position, so the tap lands on
			// the icon itself.
			tap(map.mapView, point.x, point.y + marker.verticalOffset);
			assertSame(marker, map.selectedStopMarker);
			// The screen pixel at the tapped point must show the focus icon, so the highlight was
			// drawn, not only set.
			assertEquals(focus, screen(map.mapView).getPixel(point.x, point.y + marker.verticalOffset));
		}
		// Only the last one tapped stays highlighted
		assertSame(CityMapActivity.stopMarkerIcon, markers.get(1).icon);
		assertSame(CityMapActivity.stopMarkerFocusIcon, markers.get(3).icon);
		assertEquals(View.VISIBLE, map.findViewById(R.id.stopInfoView).getVisibility());
		assertEquals("Turgaus aikštė", text(map, R.id.stopName));
		assertEquals("Turgaus g., Klaipėda", text(map, R.id.stopDetails));

		// A point near the corner, away from every marker, clears the selection.
		tap(map.mapView, 5, 5);
		assertNull(map.selectedStopMarker);
		assertSame(CityMapActivity.stopMarkerIcon, markers.get(3).icon);
		assertEquals(View.GONE, map.findViewById(R.id.stopInfoView).getVisibility());
	}

	@Test
	public void pointConverterTurnsAPositionIntoItsPixelAndBack() {
		CityMapActivity map = open(map()).get();
		PointConverter converter = map.mapView.getMapViewProjection();
		// At zoom 12 a pixel is 360 / (256 << 12) degrees of longitude, less of latitude
		double pixel = 360.0 / (256 << 12);

		PixelPoint centre = converter.toPixels(new LatLong(55.70, 21.165));
		// The start centre maps to the view's middle pixel, with integer halves of width and
		// height.
		assertEquals(map.mapView.getWidth() / 2 + "," + map.mapView.getHeight() / 2, centre.x + "," + centre.y);
		for (LatLong position : new LatLong[] { new LatLong(55.71496, 21.13262), new LatLong(55.66, 21.20) }) {
			PixelPoint point = converter.toPixels(position);
			LatLong back = converter.fromPixels(point.x, point.y);
			assertEquals(position.longitude, back.longitude, pixel);
			// A pixel covers fewer degrees of latitude, about cos(latitude) times as many: at 55.7
			// degrees, about 0.56.
			assertEquals(position.latitude, back.latitude, pixel * Math.cos(Math.toRadians(position.latitude)));
		}
	}

	@Test
	public void mapAssetThatCannotBeCopiedShowsTheErrorAndOkClosesTheScreen() {
		// A directory where the map file goes makes the copy fail
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "klaipeda.map").mkdirs());
		// Built without open, so no focus is given; the copy fails and the error dialog is shown
		// during setup.
		ActivityController<CityMapActivity> controller = Robolectric.buildActivity(CityMapActivity.class, map()).setup();
		CityMapActivity map = controller.get();

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertEquals(map.getString(R.string.not_enough_free_space), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// OK finishes the screen; the controller is then taken down so the test ends with it
		// destroyed.
		assertTrue(map.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void releaseInterruptedWhileAFrameIsOutKeepsItsBufferAndTheInterrupt() {
		FrameRenderer renderer = new FrameRenderer();
		MarkerIcon buffer = new PlatformBitmap(4, 4, PlatformSurface.DEFAULT_CONFIG);
		renderer.currentBuffer = buffer;
		renderer.frameSignal.ready = true;
		// The current thread is interrupted before release, with a frame marked ready and a buffer
		// set.
		Thread.currentThread().interrupt();
		renderer.release();
		// Thread.interrupted also clears the flag, so it does not reach later tests.
		assertTrue(Thread.interrupted());
		assertSame(buffer, renderer.currentBuffer);
		// The buffer set before release is neither dropped nor recycled.
		assertFalse(((PlatformBitmap) buffer).bitmap.isRecycled());
	}
}
