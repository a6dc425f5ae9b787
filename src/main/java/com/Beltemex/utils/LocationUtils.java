/*
 * Keeps one best-known device position, fed by both GPS and network location updates, and relays
 * it to registered listeners. The first startInformingObject registers both providers with the
 * system LocationManager, and stopInformingObject unregisters them once the last observer leaves.
 * Each incoming fix passes through isBetterLocation, which decides by age, accuracy and provider
 * whether it replaces currentBestLocation, and copies an accepted fix into Globals.geoPoint.
 * Afterwards every observer receives the current best fix, which is not necessarily the one just
 * received. The no-argument provider checks and getCurrentLocationNow rely on lm, so they only
 * query providers between start and stop.
 */
package com.Beltemex.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

public class LocationUtils {

	// Variables
	// Location Manager
	private static LocationManager lm = null;
    /**
     * Written from location callbacks and read through the getters; it is null until the first fix
     * is accepted.
     */
    public static volatile Location currentBestLocation = null;
    private static ArrayList<LocationListener> observers = new ArrayList<LocationListener>();
    private static volatile Context mContext;
    /**
     * 120000 ms; a fix more than this far ahead of or behind the current best is decided by time
     * alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * Accuracy limits in metres, as reported by Location.getAccuracy; a fix below its provider's
     * limit updates locationTime.
     */
    private static final int gpsAcc = 50;
    private static final int networkAcc = 100;
    public static void startInformingObject(Context context, LocationListener observer) {
    	addObserver(observer);
    	// mContext must be set before startLocationManager, which reads it to get the
    	// LocationManager on the first call.
    	mContext = context;
    	startLocationManager();
    }
    public static void stopInformingObject(LocationListener observer) {
    	removeObserver(observer);
    	// Updates keep running while any observer remains; clearing lm on the last removal lets a
    	// later start register again.
    	if(observers.isEmpty()){
    		stopLocationManager();
    	}
    }
    private static void addObserver(LocationListener observer) {
    	// Duplicate registrations are ignored, so one stop call is enough to remove an observer.
    	if(!observers.contains(observer)){
    		observers.add(observer);
    	}
    }
    private static void removeObserver(LocationListener observer) {
    	if(observers.contains(observer)){
    		observers.remove(observer);
    	}
    }
    private static void startLocationManager() {
    	// Only the first start registers; later calls with another context keep the existing
    	// manager. A minimum time and distance of 0 ask for every update the providers deliver.
    	if(lm==null){
    		lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGpsListener);
    		lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mNetworkListener);
   		}
    }
    
    private static void stopLocationManager() {
    	if(lm!=null){
    		lm.removeUpdates(mGpsListener);
    		lm.removeUpdates( mNetworkListener );
    		lm = null;
    	}
    }
    
    /**
     * Only onLocationChanged acts; the type string chooses which accuracy limit
     * updateCurrentLocation applies.
     */
    private static LocationListener mGpsListener = new LocationListener() {
    	private final String type = "gps";
		@Override
		public void onLocationChanged(Location location) {
			updateCurrentLocation(location, type);
		}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
		}

		@Override
		public void onProviderEnabled(String arg0) {
		}

		@Override
		public void onProviderDisabled(String arg0) {
		}

	};
	
	private static LocationListener mNetworkListener = new LocationListener() {
		private final String type = "network";
		@Override
		public void onLocationChanged(Location location) {
			updateCurrentLocation(location, type);
		}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

		}

		@Override
		public void onProviderEnabled(String arg0) {

		}

		@Override
		public void onProviderDisabled(String arg0) {

		}

	};
	
	/**
	 * Device clock time in ms of the last fix under its accuracy limit, or -1 if none has arrived;
	 * it is set even when that fix is not kept as best.
	 */
	private static volatile long locationTime = -1;
	private static void setGlobalsLocation(Location mLocation){
		if(mLocation!=null){
			Double llat = mLocation.getLatitude();
			Double llong = mLocation.getLongitude();
			// Converts degrees to integer microdegrees, truncating toward zero: a latitude of 52.5
			// becomes 52500000.
			Globals.geoPoint = new GeoPoint((int)(llat*1E6),(int)(llong*1E6));
		}
	}
	
	private static void setCurrentBestLocation(Location currentBest){
		if(currentBest!=null){
			currentBestLocation = currentBest;
			setGlobalsLocation(currentBest);
		}
	}
    
    
	/** Determines whether one Location reading is better than the current Location fix
	  * and stores it as the current best one if so
	  * @param location  The new Location that you want to evaluate
	  */
	private static boolean isBetterLocation(Location location) {

	        if (location == null) {
	            return false;
	        }

	        if(currentBestLocation==null){
	        	// A new location is always better than no location
	        	setCurrentBestLocation(location);
	        	return true;
	        }
	    
	        
	        // Check whether the new location fix is newer or older
	        long timeDelta = location.getTime() - currentBestLocation.getTime();
	        // timeDelta is in ms; for example, a fix 150000 ms newer is significantly newer and
	        // wins whatever its accuracy.
	        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
	        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
	        boolean isNewer = timeDelta > 0;

	        // If it's been more than two minutes since the current location, use the new location
	        if (isSignificantlyNewer) {
	        	setCurrentBestLocation(location);
	        	return true;
	        // If the new location is (significantly) older, it must be worse
	        } else if (isSignificantlyOlder) {
	            return false;  
	        }

	        // Check whether the new location fix is more or less accurate
	        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	        // The float difference is truncated to int, so accuracies less than one metre apart
	        // count as equal: neither more nor less accurate.
	        boolean isLessAccurate = accuracyDelta > 0;
	        boolean isMoreAccurate = accuracyDelta < 0;
	        // Worked case: best fix 20 m, then a 150 m fix from the same provider 30 s later gives
	        // a delta of 130. That is less accurate but not by more than 200, so the third branch
	        // below accepts it; from the other provider it is rejected.
	        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

	        // Check if the old and new location are from the same provider
	        boolean isFromSameProvider = isSameProvider(location.getProvider(),
	                currentBestLocation.getProvider());

	        // Determine location quality using a combination of timeliness and accuracy
	        if (isMoreAccurate) {
	        	// A more accurate fix wins even when it is up to two minutes older.
	        	setCurrentBestLocation(location);
	        	return true;
	        } else if (isNewer && !isLessAccurate) {
	        	setCurrentBestLocation(location);
	        	return true;
	        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        	setCurrentBestLocation(location);
	            return true;
	        }
	        // The callers here ignore the result and read currentBestLocation instead.
	        return false;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
	    // Null-safe comparison: two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	private static LocationManager getLocationManager(Activity activity){
		// Replaces the shared lm without registering any listeners.
		lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		return lm;
	}

	@Deprecated
	public static boolean isGpsEnabled(Context mContext){
		// Queries a fresh LocationManager on each call, so it answers whether or not tracking has
		// started.
		return ((LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled( LocationManager.GPS_PROVIDER );
	}
	@Deprecated
	public static boolean isNetworkLocationEnabled(Context mContext){
		return ((LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	}
	@Deprecated
	public static boolean isSomeLocationProviderEnabled(Context mContext){
		return isGpsEnabled(mContext) || isNetworkLocationEnabled(mContext);
	}

	public static boolean isSomeLocationProviderEnabled(){
		return isGpsEnabled() || isNetworkLocationEnabled();
	}

	public static boolean isGpsEnabled(){
		// Returns false while not tracking, because lm is null then, even if the provider is
		// switched on.
		if(lm !=  null){
			return lm.isProviderEnabled( LocationManager.GPS_PROVIDER );
		}
		return false;
	}

	public static boolean isNetworkLocationEnabled(){
		if(lm !=  null){
			return lm.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
		}
		return false;
	}
	
	private static void updateCurrentLocation(Location mLocation, String provider){
		//is location better - will set it if so
		isBetterLocation(mLocation);
		//record the time of a sufficiently accurate fix
		if(provider.equals("gps")){
			// hasAccuracy is checked first because getAccuracy reports 0 when no accuracy is
			// known, and 0 would otherwise pass the limit.
			if( mLocation.hasAccuracy() && mLocation.getAccuracy()<gpsAcc){
				locationTime = System.currentTimeMillis();
			}
		} else {
			if( mLocation.hasAccuracy() && mLocation.getAccuracy()<networkAcc){
				locationTime = System.currentTimeMillis();
			}
		}
		for (LocationListener observer : observers){
			// Observers get currentBestLocation, which is still the previous best when this fix
			// was rejected.
			observer.onLocationChanged(currentBestLocation);
		}
	}
	
	
	@Deprecated
	public static GeoPoint getCurrentLocationNow(Context mContext){
		return getCurrentLocationNow();
	}
	public static GeoPoint getCurrentLocationNow() {
		if(lm!=null){
			// The last known fixes of both providers are offered to isBetterLocation, GPS first;
			// either may be null, which is rejected.
			Location mLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			isBetterLocation(mLocation);
			mLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			isBetterLocation(mLocation);
		}
		// Returned even when lm is null, so it reflects the last accepted fix, or whatever
		// Globals.geoPoint held before any fix.
		return Globals.geoPoint;
	}
	
	public static long getCurrentLocationTime(Context mContext){
		return getCurrentLocationTime();
	}
	public static long getCurrentLocationTime() {
        // The fix's own time from Location.getTime in ms, or -1 when no fix has been accepted.
        return ((currentBestLocation==null)?-1:currentBestLocation.getTime());
	}
	public static long getAccurateLocationTime() {
        // Unlike getCurrentLocationTime, this is when an accurate fix arrived by the device clock,
        // not the fix's own timestamp.
        return locationTime;
	}
}
