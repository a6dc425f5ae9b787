/*
 * Lets the user pick a place on a map and hands it back to the calling screen as a name plus
 * latitude and longitude strings. A place can come from geocoding the typed text, from the map
 * centre (drop pin), from a map tap, or from the current location. Geocoding runs on a worker
 * thread, and its result travels in a Message bundle to finishGettingAddressHandler on the UI
 * thread, which calls placeMarker. A marker or current-location click opens askIfDone, whose OK
 * button sets the activity result and finishes.
 */
package com.Beltemex.planner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMapActivity;
import com.Beltemex.R;
import com.Beltemex.overlays.PlanFromMapOverlay;
import com.Beltemex.utils.Globals;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.io.IOException;
import java.util.List;

public class PlanFromMap extends BaseMapActivity implements OnClickListener  {

	 Button search;
	 TextView drop_pin;
	 EditText location = null;
	 Geocoder gc = null;
	 /**
	  * Picks the title of the confirm dialog in askIfDone; it comes from the "fromLocation" intent
	  * extra and defaults to false.
	  */
	 boolean fromlocation = false;
	 
	 public GoogleAnalyticsTracker mAnalyticsTracker;

	  
	 //Toasts	
	 Handler toastHandler = new Handler();
	 /**
	  * Both toast runnables are posted through toastHandler from the geocoding thread, so the
	  * Toast is shown on the thread that built the activity.
	  */
	 Runnable toastRunnable = new Runnable() {
		 public void run() {
			 Toast.makeText(PlanFromMap.this, trans("Search.location_unidentified"), 
					 Toast.LENGTH_LONG).show();
		    }
		  };
		  
	 Runnable toastRunnableInternet = new Runnable() {
			 public void run() {
				 Toast.makeText(PlanFromMap.this, trans("Globals.NO_INTERNET"),
						 Toast.LENGTH_LONG).show();
			    }
			  };
			
	 /**
	 * Map Controller
	 */
	 private MapController mc;
	 
	 
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		 	super.onCreate(savedInstanceState); 
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    
		    setContentView(R.layout.plan_from_map); 

		    gc = new Geocoder(this);
		    
		    fromlocation = getIntent().getBooleanExtra("fromLocation", false);
		    
		    mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		    // The tracker is started with a dispatch period of 60 and stopped again in onDestroy.
		    mAnalyticsTracker.start(Globals.UA, 60, this);
		    mAnalyticsTracker.trackPageView("/PlanFromMap");
		    
		    location = (EditText)findViewById(R.id.location);
		    
		    mapView = (MapView) findViewById(R.id.mapview); 
		    addCurrentLocationOverlay();
		     
		    mc = mapView.getController();
		    mapView.invalidate();
		    
		    // Zoom is set before centring, so any animateTo below happens at this zoom level.
		    mc.setZoom(12); 
		    
		   
		    LocationManager loc = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();//Criteria
		    criteria.setAccuracy( Criteria.ACCURACY_FINE);
		    // With enabledOnly true, getBestProvider returns null when no provider is enabled,
		    // which the next line guards against.
		    String provider = loc.getBestProvider(criteria, true);
			Location mostRecentLocation = provider != null ? loc.getLastKnownLocation(provider) : null;
	
			// A stored Globals.geoPoint takes priority over the last known fix; with neither, the
			// map keeps its default centre.
			GeoPoint geolocation = Globals.geoPoint;
			if(geolocation != null){
				CenterLocation(geolocation);
			}else{
				 if(mostRecentLocation != null){
					double latitude = mostRecentLocation.getLatitude();
					double longitude = mostRecentLocation.getLongitude();
					// GeoPoint takes microdegrees, so a latitude of 52.5 becomes 52500000; the int
					// cast truncates toward zero.
					GeoPoint centerPoint = new GeoPoint((int) (latitude * 1000000), (int) (longitude * 1000000));
					CenterLocation(centerPoint);
			    }	
			}
			
			
			 LinearLayout zoomLayout = (LinearLayout)findViewById(R.id.layout_zoom);  
		     View zoomView = mapView.getZoomControls();
		     zoomLayout.addView(zoomView,
		        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
		        LinearLayout.LayoutParams.WRAP_CONTENT));
		     mapView.displayZoomControls(true); 
		    
		     search = (Button) findViewById(R.id.search);   
		     search.setText(trans("Search.search"));
		     search.setOnClickListener(this);
		     
		     drop_pin = (TextView) findViewById(R.id.drop_pin);  
		     drop_pin.setText(trans("Search.droppin"));
		     drop_pin.setOnClickListener(this);
		     drop_pin.setVisibility(View.VISIBLE);

	}
	
	private void CenterLocation(GeoPoint centerGeoPoint) {
		mc.animateTo(centerGeoPoint);
	}


	public void onClick(View v) {
		if(v == search){

			// Geocoding is blocking I/O, so it runs off the UI thread and reports back only
			// through Message posts and the toast handler.
			new Thread() {
				public void run() {

					  double lat = 0.0;
					  double lon = 0.0;
					  String name = "";
					  try { 
						  
			    	  	  // Up to 10 matches are requested, but only the first is used.
			    	  	  List<Address> foundAdresses = gc.getFromLocationName(location.getText().toString(), 10);
			    	  	  if (foundAdresses.size() > 0) {

			    	  		  Address add = foundAdresses.get(0);
			    	  		  lat = add.getLatitude();
			    	  		  lon = add.getLongitude();
			    	  		  
							 //Determined Name (Street + City)
							  String result = "";
							  if (add.getThoroughfare() != null && !add.getThoroughfare().equalsIgnoreCase("")) {
								  if (add.getMaxAddressLineIndex() >= 0 && add.getAddressLine(0).contains(add.getThoroughfare())) {
									  result = add.getAddressLine(0);
								  } else if (add.getMaxAddressLineIndex() > 1 && add.getAddressLine(1).contains(add.getThoroughfare())) {
									  result = add.getAddressLine(1);
								  } else {
									  result = add.getThoroughfare();
								  }
								  if (add.getLocality() != null && !add.getLocality().equalsIgnoreCase("")) {
									  result = result + ", " + add.getLocality();
								  }
							  } else {
								  
									if(add.getMaxAddressLineIndex() >=3){
										for (int i = 1; i < 3; i++) {
											if (add.getAddressLine(i) != null && !add.getAddressLine(i).equalsIgnoreCase("")) {
												if (!result.equalsIgnoreCase("")) {
													result = result + ", ";
												}
												result = result + add.getAddressLine(i);
											}
										}
									}else{
										
										for (int i = 0; i <= add.getMaxAddressLineIndex(); i++) {
											if (add.getAddressLine(i) != null && !add.getAddressLine(i).equalsIgnoreCase("")) {
												if (!result.equalsIgnoreCase("")) {
													result = result + ", ";
												}
												result = result + add.getAddressLine(i);
											}
										}
									  
									}
								  }
			    	  		name = result;
			    	  		
			    	  		// If no usable address text was built, the typed search text is used
			    	  		// as the marker name.
			    	  		if(name.equalsIgnoreCase("")){
			    	  			name =  location.getText().toString();
			    	  		}
			    	  	 } else {
			    	  		 // No match: a toast is shown and no message is sent, so no marker is
			    	  		 // placed.
			    	  		 toastHandler.post(toastRunnable);
			    	  		 return;
			    	  	 }
			    	  	 
			    	  
			    	  } catch (IOException e) {
			    		  // A geocoder IOException, such as a network failure, shows the
			    		  // no-internet toast and places nothing.
			    		  toastHandler.post(toastRunnableInternet);
			    		  return;
			    	  }

					 	Bundle data = new Bundle();
					    // Degrees are converted to microdegrees for GeoPoint, e.g. 4.9 gives
					    // 4900000.
					    data.putInt("latitude", (int) (Double.parseDouble(lat + "") * 1e6));
					    data.putInt("longitude", (int) (Double.parseDouble((lon + "").trim()) * 1e6));
					    data.putString("name", name);
					    Message msg = new Message();
					    msg.setData(data);
					    // The handler was created on the UI thread, so placeMarker runs there and
					    // can touch the map.
					    finishGettingAddressHandler.sendMessage(msg); 
				}
			}.start();
			
		}else if(v == drop_pin){
			
			// Drop pin marks whatever point is currently at the centre of the map.
			GeoPoint point = mapView.getMapCenter();
			String name = trans("Search.droppedpin");
			
			placeMarker(point, name);
		}
		
	}
	
	  private Handler finishGettingAddressHandler = new Handler() {
	        public void handleMessage(Message msg) {
	        	Bundle messageBundle = msg.getData();
	            int latitude = messageBundle.getInt("latitude");
	            int longitude = messageBundle.getInt("longitude");
	            String name = messageBundle.getString("name");
	            
	            GeoPoint point = new GeoPoint(latitude, longitude);
	       		placeMarker(point, name);
	        }
	 };
	
	/**
	 * Gives a new PlanFromMapOverlay, which receives this activity, to setResultOverlay, then pans
	 * to the point and redraws.
	 */
	private void placeMarker(GeoPoint point, String name){
		
		setResultOverlay(new PlanFromMapOverlay(point, this, name));
		mc.animateTo(point);
		mapView.invalidate();
	}

	public void onMarkerClick(final GeoPoint p, final String locationName) {
		askIfDone(p, locationName);
	}
	
	public void onMapClick(GeoPoint p) {
		 placeMarker(p, trans("Search.droppedpin"));
	}
	
	public void onCurrentLocationClick() {
		askIfDone(Globals.geoPoint, trans("Planner.current_location"));
	}
	
	/**
	 * OK returns the name and coordinates under result code Globals.PLAN_FROM_RESULT and closes
	 * the screen; Cancel only dismisses the dialog.
	 */
	private void askIfDone(final GeoPoint p, final String locationName){
		String title = "";
		if(!fromlocation){
			title = trans("Globals.USE_LOCATION");
		}else{
			title = trans("Globals.ADD_LOCATION");
		}
		
		  AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		     .setTitle(title)
		     .setIcon(getResources().getDrawable(R.drawable.icon2))
		     .setMessage(" " + locationName  + " \n ")
		     .setPositiveButton(trans("Globals.OK"), 
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int which) {	
		            	Intent data = new Intent();
		            	data.putExtra("name", locationName);
		            	// Microdegrees go back to decimal-degree strings, e.g. 52500000 * 1E-6
		            	// gives about "52.5", with possible floating-point trailing digits.
		            	data.putExtra("lat", p.getLatitudeE6()*1E-6 + "");
		            	data.putExtra("lon", p.getLongitudeE6()*1E-6 + "");
		            	setResult(Globals.PLAN_FROM_RESULT, data);
		            	finish();
		    }})
		    .setNegativeButton(trans("Globals.CANCEL"), 
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int which) {
		     }});
		    dialog.create().show();
		
	}

	@Override
	protected void onDestroy() {
		mAnalyticsTracker.stop();
		super.onDestroy();
	}

}
