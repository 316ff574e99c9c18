/*
 * Shows an offline city map from a map file bundled as an asset. The file is copied into the app's
 * files directory when it is missing or when the stored "mapVersion" preference differs from the
 * map_version resource, and a tile renderer layer is then built over it. After the window first
 * gains focus, intent extras decide what is overlaid: "stopID" places one focused marker and fills
 * the stop info panel, while "routeID" loads every stop of that route as tappable StopMarkers and
 * fits the view to their bounding box. Tapped markers swap between two shared static icons, with
 * selectedStopMarker naming the highlighted one. Any failure during copy or map setup shows an
 * error dialog that finishes the activity.
 */
package lt.meldevan.busai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.transit.ActionBarHelper;
import app.transit.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import graphics.MarkerIcon;

import lt.meldevan.busaiklaipeda.R;

import mapview.MapDimension;
import mapview.MutableMapModel;

import projection.MercatorProjection;

import mapfile.MapFile;

import rendertheme.RenderMode;

import listeners.StopIconClickListener;

import model.BoundingBox;
import model.Dimension;
import model.LatLong;
import model.PixelPoint;

import androidgraphics.GraphicFactory;

import org.mapsforge.map.android.view.MapView;

import androidutil.AndroidTileCaches;

import layer.MarkerLayer;

import cache.TileCache;

import overlay.Marker;

import renderer.TileRendererLayer;

@SuppressWarnings( "deprecation" )
public class CityMapActivity extends Activity {
	public MapView mapView;
	public final ActionBarHelper actionBarHelper = new ActionBarHelper( this );
	/**
	 * Message shown by the failure dialog; the copy step switches it to not_enough_free_space when
	 * an IOException occurs.
	 */
	public int errorMessageId = R.string.map_error;
	
	/**
	 * Set in onCreate from the city_filename resource plus ".map"; the same name is used for the
	 * asset and for the copy in the files directory.
	 */
	public static String mapFileName;
	/**
	 * Compared with the "mapVersion" preference, which reads as 0 until a copy has finished once.
	 */
	public int mapVersion;
	
	public DatabaseHelper stopDatabase;
	/**
	 * Loaded only in the routeID branch of onWindowFocusChanged and shared by every StopMarker,
	 * which swaps between these two icons in onTap.
	 */
	public static MarkerIcon stopMarkerIcon;
	public static MarkerIcon stopMarkerFocusIcon;
	/**
	 * The marker currently showing the focus icon, or null when none is selected.
	 */
	public StopMarker selectedStopMarker = null;
	
	/**
	 * Stays null until the window first gains focus, so onWindowFocusChanged also uses it as a
	 * run-once flag.
	 */
	public RelativeLayout stopInfoView;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		HomeActivity.applyLanguage( this );
		
		mapFileName = getResources().getString( R.string.city_filename ) + ".map";
		mapVersion = getResources().getInteger( R.integer.map_version );
		File mapFile = new File( getApplicationContext().getFilesDir(), mapFileName );
		
		// The asset is copied unless the file exists and its recorded version matches; for
		// example, a stored 3 against a resource value of 4 overwrites the file.
		boolean copy = true;
		if ( mapFile.exists() && ( PreferenceManager.getDefaultSharedPreferences( this ).getInt( "mapVersion", 0 ) == mapVersion ) ) {
			copy = false;
		}
		
		boolean success = true;
		
		if ( copy ) {
			try {
				File path = this.getApplicationContext().getFilesDir();
				// If the files directory neither exists nor can be created, setup fails with the
				// generic map_error message.
				if ( path.exists() || path.mkdirs() ) {
					AssetManager am = this.getAssets();
					OutputStream outputStream = new FileOutputStream( mapFile );
					// The asset is streamed in 1 KB chunks until read returns -1 at the end of the
					// stream.
					byte[] buffer = new byte[1024];
					InputStream inputStream = am.open( mapFileName );
					int size;
					try {
						while ( ( size = inputStream.read( buffer ) ) != -1 ) {
							outputStream.write( buffer, 0, size );
						}
					} finally {
						// Both streams are closed even when a read or write throws; the exception
						// then reaches the catch blocks below.
						inputStream.close();
						outputStream.flush();
						outputStream.close();
					}
					// The version is recorded only after a complete copy, so a copy interrupted by
					// an exception is repeated on the next launch.
					PreferenceManager.getDefaultSharedPreferences( this ).edit().putInt( "mapVersion", mapVersion ).commit();
				} else {
					success = false;
				}
			} catch ( IOException e ) {
				// Any IOException during the copy is reported as a lack of free space; other
				// exceptions keep map_error.
				success = false;
				errorMessageId = R.string.not_enough_free_space;
			} catch ( Exception e ) {
				success = false;
			}
		}
		
		if ( success ) {
			Application application = getApplication();
			
			GraphicFactory.instance = new GraphicFactory( application );
			
			setContentView( R.layout.actionbar_mapview );
			
			this.mapView = findViewById( R.id.mapView );
			
			this.actionBarHelper.setTitle( getString( R.string.city_name ), true );
			
			try {
				this.mapView.setClickable( true );
				this.mapView.getMapScaleBar().visible = true;
				this.mapView.setBuiltInZoomControls( true );
				
				// The tile cache is sized from the display tile size and the map dimension's
				// scale, which is read while holding the dimension's lock.
				int tileSize = this.mapView.getModel().displayModel.getTileSize();
				double scale;
				MapDimension dim = this.mapView.getModel().mapDimension;
				synchronized ( dim ) {
					scale = dim.scale;
				}
				TileCache tileCache = AndroidTileCaches.createTileCache( this, "mapcache", tileSize, 1.0f, scale );
				
				MapFile mapData = new MapFile( new File( getApplicationContext().getFilesDir(), mapFileName ) );
				TileRendererLayer tileRendererLayer = new TileRendererLayer( tileCache, mapData,
						this.mapView.getModel().mapModel, GraphicFactory.instance );
				tileRendererLayer.renderMode = RenderMode.OSMARENDER;
				tileRendererLayer.applyRenderMode();
				this.mapView.getLayerManager().layers.add( tileRendererLayer );
				
				// The view starts at the centre of the map file's bounding box at zoom 12 and
				// cannot zoom out below 11.
				this.mapView.setCenter( mapData.boundingBox().getCenterPoint() );
				this.mapView.setZoomLevel( (byte) 12 );
				this.mapView.setZoomLevelMin( (byte) 11 );
				
				MutableMapModel mutableMapModel = (MutableMapModel) this.mapView.getModel().mapModel;
				BoundingBox region = mapData.boundingBox();
				// The map limit is set to the file's bounding box under the model's lock, and
				// observers are notified only after the lock is released.
				synchronized ( mutableMapModel ) {
					mutableMapModel.mapLimit = region;
				}
				mutableMapModel.notifyObservers();
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( getBaseContext() );
				// This preference, false by default, overrides the visible = true set earlier.
				this.mapView.getMapScaleBar().visible = preferences.getBoolean( "map_display_scalebar", false );
				
			} catch ( Exception e ) {
				e.printStackTrace();
				// A map file that can't be opened gets the error dialog below
				success = false;
			}
		}
		if ( !success ) {
			new AlertDialog.Builder( this ).setTitle( R.string.error ).setMessage( errorMessageId )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							CityMapActivity.this.finish();
						}
					} ).show();
		}
	}
	
	@Override
	public void onDestroy() {
		// No map view was made when the asset could not be copied
		if ( this.mapView != null ) {
			this.mapView.destroyAll();
		}
		// Runs whether or not a map view was created.
		GraphicFactory.clearResources();
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged( hasFocus );
		
		// The markers are placed on the first focus only; when focus comes back, the map stays as
		// the user left it.
		if ( hasFocus && stopInfoView == null ) {
			stopInfoView = ( (RelativeLayout) findViewById( R.id.stopInfoView ) );
			
			// Only the first row matching the sid is read; its street and city are joined as
			// "street, city".
			if ( getIntent().hasExtra( "stopID" ) ) {
				Bundle extras = getIntent().getExtras();
				String stopID = extras.getString( "stopID" );
				
				stopDatabase = new DatabaseHelper( getApplicationContext() );
				stopDatabase.openDatabase();
				
				Cursor c = stopDatabase.database.query( "tbl_stops", new String[]{ "_id", "lat", "lng", "name", "street", "city" }, "sid=?", new String[]{ stopID }, null, null, null );
				c.moveToFirst();
				
				LatLong location = new LatLong( c.getDouble( c.getColumnIndexOrThrow( "lat" ) ), c.getDouble( c.getColumnIndexOrThrow( "lng" ) ) );
				String stopName = c.getString( c.getColumnIndexOrThrow( "name" ) );
				String stopDetails = c.getString( c.getColumnIndexOrThrow( "street" ) ) + ", " + c.getString( c.getColumnIndexOrThrow( "city" ) );
				
				c.close();
				stopDatabase.close();
				
				MarkerIcon markerIcon;
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
					markerIcon = GraphicFactory.convertToBitmap( getDrawable( R.drawable.marker_stop_focus ) );
				} else {
					markerIcon = GraphicFactory.convertToBitmap( getResources().getDrawable( R.drawable.marker_stop_focus ) );
				}
				// The vertical offset of minus half the icon height raises the icon, so that with
				// the centring used in onTap's hit test its bottom edge sits on the stop.
				Marker marker = new Marker( location, markerIcon, 0, -markerIcon.getHeight() / 2 );
				
				mapView.getLayerManager().layers.add( marker );
				mapView.setCenter( location );
				mapView.setZoomLevel( (byte) 15 );
				
				// The stop icon in the info panel is given this stop's location to act on.
				findViewById( R.id.stopIcon ).setOnClickListener( new StopIconClickListener( this, location ) );
				
				stopInfoView.setVisibility( View.VISIBLE );
				
				TextView name = (TextView) findViewById( R.id.stopName );
				TextView details = (TextView) findViewById( R.id.stopDetails );
				name.setText( stopName );
				details.setText( stopDetails );
			}
			
			if ( getIntent().hasExtra( "routeID" ) ) {
				Bundle extras = getIntent().getExtras();
				int routeID = extras.getInt( "routeID" );
				
				stopDatabase = new DatabaseHelper( getApplicationContext() );
				stopDatabase.openDatabase();
				
				// The route id is bound as a string argument to look up the route's stop list.
				Cursor c = stopDatabase.database.query( "tbl_routes", new String[]{ "routestops" }, "_id=?", new String[]{ "" + routeID }, null, null, null );
				c.moveToFirst();
				
				String routeStops = c.getString( c.getColumnIndex( "routestops" ) );
				// The first character is dropped; a value such as ";12;15" becomes "12;15", which
				// the split below turns into two ids.
				routeStops = routeStops.substring( 1, routeStops.length() );
				
				c.close();
				// Stop ids are bound as query arguments, one placeholder per id
				String[] stopIds = routeStops.split( ";", -1 );
				// Builds one placeholder per id; three ids give "?,?,?".
				StringBuilder placeholders = new StringBuilder();
				for ( int index = 0; index < stopIds.length; index++ ) {
					placeholders.append( index == 0 ? "?" : ",?" );
				}
				
				c = stopDatabase.database.rawQuery( "SELECT _id, lat, lng, name, street, city FROM tbl_stops WHERE sid IN(" + placeholders + ") ORDER BY lat DESC", stopIds );
				
				MarkerLayer markerLayer = new MarkerLayer();
				
				// The bounds start at opposite extremes, so the first stop sets all four of them.
				double maxLatitude = -Double.MAX_VALUE;
				double minLatitude = Double.MAX_VALUE;
				double maxLongitude = -Double.MAX_VALUE;
				double minLongitude = Double.MAX_VALUE;
				
				// These icons are stored in the static fields shared by all StopMarkers and by
				// onTap.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
					stopMarkerIcon = GraphicFactory.convertToBitmap( getDrawable( R.drawable.marker_stop ) );
					stopMarkerFocusIcon = GraphicFactory.convertToBitmap( getDrawable( R.drawable.marker_stop_focus ) );
				} else {
					stopMarkerIcon = GraphicFactory.convertToBitmap( getResources().getDrawable( R.drawable.marker_stop ) );
					stopMarkerFocusIcon = GraphicFactory.convertToBitmap( getResources().getDrawable( R.drawable.marker_stop_focus ) );
				}
				
				c.moveToFirst();
				// Each row widens the bounding box and adds a StopMarker to the layer.
				do {
					LatLong location = new LatLong( c.getDouble( c.getColumnIndexOrThrow( "lat" ) ), c.getDouble( c.getColumnIndexOrThrow( "lng" ) ) );
					String stopName = c.getString( c.getColumnIndexOrThrow( "name" ) );
					String stopDetails = c.getString( c.getColumnIndexOrThrow( "street" ) ) + ", " + c.getString( c.getColumnIndexOrThrow( "city" ) );
					
					maxLatitude = Math.max( location.latitude, maxLatitude );
					minLatitude = Math.min( location.latitude, minLatitude );
					maxLongitude = Math.max( location.longitude, maxLongitude );
					minLongitude = Math.min( location.longitude, minLongitude );
					
					StopMarker marker = new StopMarker( location, stopMarkerIcon, 0, -stopMarkerIcon.getHeight() / 2, stopName, stopDetails );
					markerLayer.markers.add( marker );
					
				} while ( c.moveToNext() );
				
				c.close();
				stopDatabase.close();
				
				mapView.getLayerManager().layers.add( markerLayer );
				MercatorProjection.validateLatitude( minLatitude );
				MercatorProjection.validateLongitude( minLongitude );
				MercatorProjection.validateLatitude( maxLatitude );
				MercatorProjection.validateLongitude( maxLongitude );
				if ( minLatitude > maxLatitude ) {
					throw new IllegalArgumentException( "invalid latitude range: " + minLatitude + " " + maxLatitude );
				} else if ( minLongitude > maxLongitude ) {
					throw new IllegalArgumentException( "invalid longitude range: " + minLongitude + " " + maxLongitude );
				} else {
					Dimension dimension = this.mapView.getModel().viewDimension.getDimension();
					byte zoomLevel = 0;
					// Spans are measured at zoom 0, where the map has the smallest pixel size.
					// Because each zoom level doubles the map size, -log2(span / view size) is the
					// zoom at which the span fills the view. For example, a 2 px span in a 512 px
					// wide view gives -log2(1/256) = 8.
					long mapSize = MercatorProjection.getMapSize( zoomLevel, this.mapView.getModel().displayModel.getTileSize() );
					double minPixelX = MercatorProjection.longitudeToPixelX( minLongitude, mapSize );
					double maxPixelX = MercatorProjection.longitudeToPixelX( maxLongitude, mapSize );
					double zoomLevelLongitude = -( Math.log( Math.abs( maxPixelX - minPixelX ) / dimension.width ) / Math.log( 2.0D ) );
					// Pixel Y grows southward, so the northern bound maxLatitude gives the smaller
					// Y.
					double minPixelY = MercatorProjection.latitudeToPixelY( maxLatitude, mapSize );
					double maxPixelY = MercatorProjection.latitudeToPixelY( minLatitude, mapSize );
					double zoomLevelLatitude = -( Math.log( Math.abs( maxPixelY - minPixelY ) / dimension.height ) / Math.log( 2.0D ) );
					// The smaller of the two zooms is used so that both spans fit, and rounding
					// down keeps every stop inside the view. A single stop gives a span of 0, so
					// log yields -infinity, the zoom becomes +infinity, and the value is clamped
					// to 127.
					double zoomLevelDouble = Math.min( zoomLevelLatitude, zoomLevelLongitude );
					zoomLevelDouble = Math.floor( zoomLevelDouble );
					byte byteZoom;
					if ( zoomLevelDouble < 0.0D ) {
						byteZoom = 0;
					} else if ( zoomLevelDouble > 127.0D ) {
						byteZoom = 127;
					} else {
						byteZoom = (byte) zoomLevelDouble;
					}
					// Both the latitude and longitude centres are midpoints of the bounding box.
					LatLong mapCenter = new LatLong( minLatitude + ( maxLatitude - minLatitude ) / 2.0D,
							minLongitude + ( maxLongitude - minLongitude ) / 2.0D );
					if ( byteZoom < 0 ) {
						throw new IllegalArgumentException( "zoomLevel must not be negative: " + byteZoom );
					} else {
						MutableMapModel mutableMapModel = (MutableMapModel) this.mapView.getModel().mapModel;
						
						// The centre and zoom are changed together under the model's lock, and
						// observers are notified once afterwards.
						synchronized ( mutableMapModel ) {
							mutableMapModel.setCenterPosition( mapCenter.latitude, mapCenter.longitude );
							mutableMapModel.setZoomLevel( byteZoom, true );
						}
						
						mutableMapModel.notifyObservers();
					}
				}
			}
		}
	}
	
	/**
	 * A route stop marker that carries the text for the info panel and uses the enclosing
	 * activity's view, icons and selection state.
	 */
	public class StopMarker extends Marker {
		
		public final String stopName, stopDetails;
		
		/**
		 * @param location         the geographic location of the marker.
		 * @param icon             the bitmap to draw as marker icon.
		 * @param horizontalOffset horizontal offset of the icon.
		 * @param verticalOffset   vertical offset of the icon.
		 * @param stopName         name of the stop shown when the marker is tapped.
		 * @param stopDetails      street and city of the stop.
		 */
		public StopMarker( LatLong location, MarkerIcon icon, int horizontalOffset, int verticalOffset, String stopName, String stopDetails ) {
			super( location, icon, horizontalOffset, verticalOffset );
			this.stopName = stopName;
			this.stopDetails = stopDetails;
		}
		
		@Override
		public boolean onTap( LatLong tapLatLong, PixelPoint layerPixel, PixelPoint tapPixel ) {
			// The marker's current screen position; the hit box is centred on it and shifted by
			// the marker offsets.
			PixelPoint markerPixel = mapView.getMapViewProjection().toPixels( getLatLong() );
			boolean tapped;
			// The hit area is the icon, at least 20 scaled pixels wide and high, shifted by the marker offsets
			synchronized ( this ) {
				// With a scale factor of 1.5 the minimum is 30 px, so an icon 24 px wide and 40 px
				// high gets a 30 x 40 hit box.
				double width = Math.max( displayModel.getScaleFactor() * 20.0f, icon.getWidth() );
				double height = Math.max( displayModel.getScaleFactor() * 20.0f, icon.getHeight() );
				double left = markerPixel.x - width / 2.0 + horizontalOffset;
				double top = markerPixel.y - height / 2.0 + verticalOffset;
				double right = markerPixel.x + width / 2.0 + horizontalOffset;
				double bottom = markerPixel.y + height / 2.0 + verticalOffset;
				if ( left > right ) {
					throw new IllegalArgumentException( "left: " + left + ", right: " + right );
				}
				if ( top > bottom ) {
					throw new IllegalArgumentException( "top: " + top + ", bottom: " + bottom );
				}
				// Edges count as hits, because the comparisons are inclusive.
				tapped = left <= tapPixel.x && right >= tapPixel.x && top <= tapPixel.y && bottom >= tapPixel.y;
			}
			
			// On a hit, the previously selected marker returns to the normal icon and this marker
			// takes the focus icon. incrementRefCount is called on a shared icon before each
			// setIcon call.
			if ( tapped ) {
				if ( selectedStopMarker != null ) {
					stopMarkerIcon.incrementRefCount();
					selectedStopMarker.setIcon( stopMarkerIcon );
				}
				stopMarkerIcon.incrementRefCount();
				stopMarkerFocusIcon.incrementRefCount();
				
				setIcon( stopMarkerFocusIcon );
				mapView.getLayerManager().redrawLayers();
				// This marker is recorded as the selection so that the next tap, on it or on
				// another marker, can restore its normal icon.
				selectedStopMarker = this;
				
				// The panel shows this marker's stop name and its street and city.
				stopInfoView.setVisibility( View.VISIBLE );
				TextView name = (TextView) findViewById( R.id.stopName );
				TextView details = (TextView) findViewById( R.id.stopDetails );
				name.setText( stopName );
				details.setText( stopDetails );
				
				return true;
			} else {
				// On a miss, any current selection is cleared and the info panel is hidden; when
				// nothing was selected, nothing changes.
				if ( selectedStopMarker != null ) {
					stopMarkerIcon.incrementRefCount();
					selectedStopMarker.setIcon( stopMarkerIcon );
					mapView.getLayerManager().redrawLayers();
					stopInfoView.setVisibility( View.GONE );
					selectedStopMarker = null;
				}
				return false;
			}
		}
	}
	
}
