/*
 * Lets the user pick one location and hands it back to the caller as a Location extra on the
 * result intent, with result code RESULT, or NONE when the user backs out. A location can come
 * from typed text (geocoded, or looked up as a train station), the device's current position, a
 * station picker, a map screen, or rows built from two stored lists: recently used locations and
 * saved locations. Lookups and preference writes run on plain background threads. These threads
 * post back to the shared handler, so dialogs, setResult and finish run on the UI thread. Each
 * path that closes with a chosen location first records it through Utils.putLastLocation, except
 * that the current-location path skips this when no place name was found.
 */
package com.Beltemex.planner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.Cluster;
import com.Beltemex.R;
import com.Beltemex.model.FrequentLocation;
import com.Beltemex.model.Location;
import com.Beltemex.model.LocationAdapter;
import com.Beltemex.model.LocationLastAdapter;
import com.Beltemex.model.Station;
import com.Beltemex.model.Trainstation;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers itself as the click listener for the search, back, current-location and station views;
 * onClick tells them apart by comparing the clicked view with the stored fields by identity.
 */
public class Search extends BaseMenuActivity implements View.OnClickListener {

    /**
     * Result code sent with every chosen location. NONE (100) is the code for leaving without a
     * choice, from either the back button or the back key.
     */
    static int RESULT = 0;
    /**
     * Message code the handler turns into a no-connection alert; onActivityResult sends it when
     * reverse geocoding a dropped pin throws.
     */
    final int SHOW_ALERT_NO_CONNECTION = 789;
    public static int CURRENT_LOCATION = 1;
    static int NONE = 100;
    /**
     * Request code for TrainstationSelector. onActivityResult accepts the reply only when it also
     * carries the result code Globals.OK.
     */
    static int TRAINS = 11;
    /**
     * Extra name from the launching intent under which the chosen Location is put on the result
     * intent; it stays null when the intent does not supply one.
     */
    String resultKey = null;
    TextView title = null;
    Button back = null;
    Button search = null;
    EditText searchLocations = null;
    TextView currentLocation = null;
    TextView trainstation = null;
    ListView listLocations = null;
    ListView listFrequent = null;
    TextView fromMap = null;
    LayoutInflater inflater;
    String result = "";
    /**
     * Android Geocoder used for forward lookup of typed text and reverse lookup of the current
     * position and of dropped pins; its lookup calls are synchronous.
     */
    Geocoder gc = null;
    ArrayList<Location> freq_list = new ArrayList<Location>();
    LocationAdapter freq_adapter = null;
    ArrayList<Location> recent_list = new ArrayList<Location>();
    LocationLastAdapter recent_adapter = null;
    LinearLayout lists = null;
    /**
     * True only when the launching intent carries the extra "addLocation" with that exact value.
     * It gates the Flurry events, is forwarded to PlanFromMap and is passed to every
     * putLastLocation call.
     */
    boolean fromlocation = false;
    /**
     * Id of the managed progress dialog built in onCreateDialog; showDialog and dismissDialog both
     * use this id.
     */
    int PLEASE_WAIT = 10;
    public GoogleAnalyticsTracker mAnalyticsTracker;

    final int SHOW_ALERT_NO_ADDRESS = 788;
    Context searchContext;
    /**
     * Created together with the activity, so it is bound to the main thread's looper. Worker
     * threads post runnables to it so they can touch views, set the result and finish safely from
     * the UI thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Handles only the two alert codes. Each builds a one-off alert whose single button
            // just closes it, and the activity stays open so the user can pick again.
            switch (msg.what) {
                case SHOW_ALERT_NO_ADDRESS:
                    AlertDialog noAddressAlert = new AlertDialog.Builder(mContext).create();
                    noAddressAlert.setTitle(trans("Search.address_not_found_alert_title"));
                    noAddressAlert.setMessage(trans("Search.address_not_found_alert_message"));
                    noAddressAlert.setButton(trans("Search.address_not_found_alert_confirmation"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    noAddressAlert.show();
                    break;

                // Uses the same title and button as the no-address alert, but a different message
                // key.
                case SHOW_ALERT_NO_CONNECTION:
                    AlertDialog noConnectionAlert = new AlertDialog.Builder(mContext).create();
                    noConnectionAlert.setTitle(trans("Search.address_not_found_alert_title"));
                    noConnectionAlert.setMessage(trans("Search.address_not_found_alert_message_error"));
                    noConnectionAlert.setButton(trans("Search.address_not_found_alert_confirmation"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    noConnectionAlert.show();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchContext = this;
        // requestWindowFeature must run before setContentView, otherwise Android throws. It
        // removes the window title bar so that the layout's own title view shows instead.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search);
        
        // The Flurry session started here is ended in onStop, and the analytics tracker started
        // below is stopped there too.
        FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
        // Google Analytics
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
        // 60 is passed as the tracker's dispatch period; each creation of this screen logs one
        // page view.
        mAnalyticsTracker.start(Globals.UA, 60, this);
        mAnalyticsTracker.trackPageView("/SelectDeparture-Arrival");
        gc = new Geocoder(this);
        // A missing extra, or any value other than exactly "addLocation", leaves fromlocation
        // false.
        if (getIntent().getStringExtra("addLocation") != null && getIntent().getStringExtra("addLocation").equals("addLocation")) {
            fromlocation = true;
        }
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        listFrequent = (ListView) findViewById(R.id.listFrequent);
        listLocations = (ListView) findViewById(R.id.listLocations);
        title = (TextView) findViewById(R.id.title);
        back = (Button) findViewById(R.id.back);
        search = (Button) findViewById(R.id.search);
        currentLocation = (TextView) findViewById(R.id.currentLocation);
        trainstation = (TextView) findViewById(R.id.trainstation);
        searchLocations = (EditText) findViewById(R.id.locations);


        fromMap = (TextView) findViewById(R.id.fromMap);

        // Keeps the soft keyboard closed when the screen opens, even though the search field is
        // present; the keyboard appears once the user taps the field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // loadRecents and loadLocations append their headers and scroll views to this container,
        // in that order.
        lists = (LinearLayout) findViewById(R.id.lists);


        search.setOnClickListener(this);
        back.setOnClickListener(this);
        currentLocation.setOnClickListener(this);
        trainstation.setOnClickListener(this);

        search.setText(trans("Search.search"));
        currentLocation.setText(trans("Search.current_location"));
        trainstation.setText(trans("Search.station"));
        fromMap.setText(trans("Locations.map"));
        searchLocations.setHint(trans("Globals.tip_fill_address"));

        // A title from the caller replaces the layout's default text; without one, the layout text
        // stays.
        if (getIntent().getStringExtra("title") != null) {
            title.setText(getIntent().getStringExtra("title"));
        }
        if (getIntent().getStringExtra("resultKey") != null) {
            resultKey = getIntent().getStringExtra("resultKey");
        }
        // Order matters because both methods append to lists. The recents section must come first,
        // and the delete and rename refresh in loadRecents clears lists and repeats this same pair
        // of calls.
        loadRecents();
        loadLocations();

        fromMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Starts the map screen for PLAN_FROM_RESULT. onActivityResult reads the reply and
                // expects lat, lon and name extras on it.
                Intent fromMap = new Intent(Search.this, PlanFromMap.class);
                fromMap.putExtra("fromLocation", fromlocation);
                startActivityForResult(fromMap, Globals.PLAN_FROM_RESULT);
            }
        });


        listFrequent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                FrequentLocation frequent = (FrequentLocation) listFrequent.getAdapter().getItem(position);
                Location location = new Location();
                location.setLocation(frequent.getLocation());
                location.setLat(frequent.getLat());
                location.setLon(frequent.getLon());
            }
        });

        listLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The row's location is stored as a recent on a worker thread, and the result is
                // posted only after that call returns, so the store finishes before the activity
                // does.
                final Location location = (Location) listLocations.getAdapter().getItem(position);
                final Intent data = new Intent();
                data.putExtra(resultKey, location);
                new Thread() {

                    @Override
                    public void run() {
                        Utils.putLastLocation(location, Search.this, fromlocation);
                        
                        // setResult and finish go back to the main thread through handler rather
                        // than being called from the worker.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                            	Search.this.setResult(Search.RESULT, data);
                    			Search.this.finish();
                            }
                        });
                    } }.start();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == back) {
            // NONE with null data tells the caller that nothing was chosen; onKeyDown does the
            // same for the hardware back key.
            setResult(NONE, null);
            finish();
        }
        if (v == trainstation) {
            if (fromlocation) {
                FlurryAgent.onEvent("plus_trainstation", null);
            }
            // The picked station comes back through onActivityResult under the TRAINS request
            // code.
            Intent trains = new Intent(this, TrainstationSelector.class);
            startActivityForResult(trains, TRAINS);
        }
        if (v == currentLocation) {
            if (fromlocation) {
                FlurryAgent.onEvent("plus_currentlocation", null);
            }
            // Globals.geoPoint holds microdegrees, and dividing by 1e6 gives degrees. For example,
            // latitudeE6 52090000 becomes 52.09 and is stored as the string "52.09". With no known
            // position, no coordinates are set here.
            final Location location = new Location();
            if (Globals.geoPoint != null) {
                location.setLat(Globals.geoPoint.getLatitudeE6() / 1e6 + "");
                location.setLon(Globals.geoPoint.getLongitudeE6() / 1e6 + "");
            }
            final Intent data = new Intent();
            // With a resultKey, the location is returned with coordinates only and no place name.
            // The key itself is also put under the extra name "?".
            if (resultKey != null) {
                data.putExtra(resultKey, location);
                data.putExtra("?", resultKey);
            }
            else {
                // Without a resultKey, the position is reverse geocoded to up to 10 addresses. The
                // first address's street name, when present, becomes the place name.
                if(Globals.geoPoint != null) {
                	try {
                        // get(0) throws IndexOutOfBoundsException when the list is empty. That and
                        // an IOException from the lookup are caught and logged, which leaves the
                        // location with coordinates only and no mode.
                        Address add = gc.getFromLocation(Globals.geoPoint.getLatitudeE6() / 1e6, Globals.geoPoint.getLongitudeE6() / 1e6, 10).get(0);
                        location.setLat(Globals.geoPoint.getLatitudeE6() / 1e6 + "");
            			location.setLon(Globals.geoPoint.getLongitudeE6() / 1e6 + "");
            			
            			// Add road name to the current location
                        if (add.getThoroughfare() != null) {
                            location.setLocation(add.getThoroughfare());
                        }
                
            			location.setMode("anymode");
            		} catch (IOException | IndexOutOfBoundsException ex) {
            			Logger.getLogger(Search.class.getName()).log(Level.SEVERE, null, ex);
            		}
                }
                
            }
            // The wait dialog is shown before the worker starts, so it stays up while the recent
            // is stored.
            showDialog(PLEASE_WAIT);
            new Thread() {

                @Override
                public void run() {
                    // A location without a non-empty place name is not stored as a recent; the
                    // resultKey branch sets no name here.
                    if (location.getLocation() != null && !location.getLocation().equals("")) {
                        Utils.putLastLocation(location, Search.this, fromlocation);
                    }
                    
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                        	// The activity finishes with RESULT whether or not reverse geocoding
                        	// produced a name.
                        	Search.this.setResult(Search.RESULT, data);
                			Search.this.finish();
                        }
                    });
                }
            }.start();
        }


        if(v==search){
            // Without a connection, only a toast is shown and no thread starts.
            if(!Utils.hasInternet(this)){
                Toast.makeText(this, trans("Globals.NO_INTERNET"), Toast.LENGTH_LONG).show();
            }
            else{
                if (fromlocation) {
                    FlurryAgent.onEvent("plus_searchbar", null);
                }
            	if(Utils.hasInternet(this)){
                	// Empty input is rejected before any lookup. Input made only of spaces passes
                	// this check, and it is trimmed later only for the station test.
                	if(searchLocations.getText().toString().length()==0){
                		Toast.makeText(this, trans("Globals.fill_all_fields"), Toast.LENGTH_LONG).show();
                	}
                	else{
                        // The wait dialog covers the lookup; every exit path of the worker below
                        // posts either a finish or a toast.
                        showDialog(PLEASE_WAIT);
                        new Thread(){
                            @Override
                            public void run() {
                                // The raw text is kept for the lookup and as a fallback name,
                                // while a lower-cased, trimmed copy decides the route.
                                final String search_str = searchLocations.getText().toString();
                                String search_str_lc = search_str.toLowerCase();
                                search_str_lc = search_str_lc.trim();
                                //If user is searching for a trainstation
                                if(search_str_lc.contains("trainstation") || search_str_lc.contains("treinstation") || search_str_lc.startsWith("station")){
                                    Station geocodedStation = null;
                                    try{
                                        // The station words are first stripped by
                                        // cleanTrainstationString. Any exception aborts the
                                        // search: the wait dialog closes and the no-internet toast
                                        // is shown.
                                        geocodedStation = Utils.geocodeTrainstation(cleanTrainstationString(search_str), Search.this);
                                    }catch(Exception e){handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissDialog(PLEASE_WAIT);
                                                Toast.makeText(Search.this, trans("Globals.NO_INTERNET"), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        return;
                                    }
                                    if(geocodedStation != null){
                                        // A match is returned as a train-station typed location
                                        // named after the geocoded station. It is stored as a
                                        // recent on this worker thread before finishing.
                                        final Location location = new Location();
                                        location.setLat(geocodedStation.getLat()+"");
                                        location.setLon(geocodedStation.getLon()+"");
                                        location.setLocation(geocodedStation.getName());
                                        location.setType(Globals.TYPE_TRAINSTATION);
                                        final Intent data = new Intent();
                                        data.putExtra(resultKey, location);
                                        Utils.putLastLocation(location, Search.this, fromlocation);

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Search.this.setResult(RESULT, data);
                                                Search.this.finish();
                                                Search.this.dismissDialog(PLEASE_WAIT);
                                            }
                                        });
                                    } else {
                                        // With no match, the screen stays open and an
                                        // unidentified-location toast is shown.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissDialog(PLEASE_WAIT);
                                                Toast.makeText(Search.this, trans("Search.location_unidentified"), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                                else{
                                    try {
                                        // ",nl" is appended to the typed text and up to 10
                                        // candidates are requested; only the first is used.
                                        List<Address> foundAdresses = gc.getFromLocationName(search_str + ",nl", 10);
                                        if (foundAdresses.size() > 0) {
                                            Address add = foundAdresses.get(0);
                                            String code = add.getCountryCode();
                                            // A result whose country code is not NL, compared
                                            // case-insensitively, is rejected with the
                                            // unidentified toast. A null country code is accepted.
                                            if(code != null && !code.equalsIgnoreCase("NL")){
                                                handler.post(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        dismissDialog(PLEASE_WAIT);
                                                        Toast.makeText(Search.this, trans("Search.location_unidentified"), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                return;
                                            }
                                            final Location location = new Location();
                                            location.setLat(add.getLatitude() + "");
                                            location.setLon(add.getLongitude() + "");
                                            String addressString = "";
                                            if (add.getThoroughfare() != null && !add.getThoroughfare().equalsIgnoreCase("")) {
                                                if (add.getMaxAddressLineIndex() >= 0 && add.getAddressLine(0).contains(add.getThoroughfare())) {
                                                    addressString = add.getAddressLine(0);
                                                } else if (add.getMaxAddressLineIndex() > 1 && add.getAddressLine(1).contains(add.getThoroughfare())) {
                                                    addressString = add.getAddressLine(1);
                                                } else {
                                                    addressString = add.getThoroughfare();
                                                }
                                                if (add.getLocality() != null && !add.getLocality().equalsIgnoreCase("")) {
                                                    addressString += ", " + add.getLocality();
                                                }
                                            } else {
                                                //districts
                                                if (add.getMaxAddressLineIndex() >= 3) {
                                                	//Soesterberg nederland
                                                    for (int i = 1; i < 3; i++) {
                                                        if (add.getAddressLine(i) != null && !add.getAddressLine(i).equalsIgnoreCase("")) {
                                                            if (!addressString.equalsIgnoreCase("")) {
                                                                addressString += ", ";
                                                            }
                                                            addressString += add.getAddressLine(i);
                                                        }
                                                    }
                                                    //Bloemendaal nederland
                                                } else {
                                                    // A shorter address joins every line from index 0
                                                    // with the same skipping rule. For example, lines
                                                    // "A", "", "B" give "A, B".
                                                    for (int i = 0; i <= add.getMaxAddressLineIndex(); i++) {
                                                        if (add.getAddressLine(i) != null && !add.getAddressLine(i).equalsIgnoreCase("")) {
                                                            if (!addressString.equalsIgnoreCase("")) {
                                                                addressString += ", ";
                                                            }
                                                            addressString += add.getAddressLine(i);
                                                        }
                                                    }
                                                }

                                            }

                                            // When the address yields no text at all, the raw
                                            // typed text becomes the name.
                                            if (addressString == null || addressString.equalsIgnoreCase("")) {
                                                location.setLocation(search_str);
                                            } else {
                                                location.setLocation(addressString);
                                            }
                                            location.setMode("anymode");
                                            // The locality also serves as the location's type,
                                            // which the row layouts show under the name.
                                            if (add.getLocality() != null) {
                                                location.setType(add.getLocality());
                                            }
                                            final Intent data = new Intent();
                                            data.putExtra(resultKey, location);
                                            Utils.putLastLocation(location, Search.this, fromlocation);

                                            // Finishes 400 ms after posting. dismissDialog runs
                                            // after finish within the same runnable.
                                            handler.postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Search.this.setResult(RESULT, data);
                                                    Search.this.finish();
                                                    Search.this.dismissDialog(PLEASE_WAIT);
                                                }
                                            }, 400);
                                        } else {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    dismissDialog(PLEASE_WAIT);
                                                    Toast.makeText(Search.this, trans("Search.location_unidentified"), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        // Any exception from the lookup or from building the name,
                                        // not only a network failure, shows the no-internet toast
                                        // and keeps the screen open.
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                dismissDialog(PLEASE_WAIT);
                                                Toast.makeText(Search.this, trans("Globals.NO_INTERNET"), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        }.start();
                    }
                }
                else{
                    Toast.makeText(this, trans("Globals.NO_INTERNET"), Toast.LENGTH_LONG).show();
                }
            }
            
        }
    }

    /**
     * Strips station words in both spellings and both capitalisations. The long words become a
     * space, station becomes nothing, and then the ends are trimmed. For example, "Utrecht
     * trainstation" gives "Utrecht" and "Station Amersfoort" gives "Amersfoort". Replacement is
     * case-sensitive, so an all-caps word is left as is.
     */
    private String cleanTrainstationString(String trainstationString) {
        String result = trainstationString.replace("trainstation", " ");
        result = result.replace("treinstation", " ");
        result = result.replace("Trainstation", " ");
        result = result.replace("Treinstation", " ");
        // Runs after the longer words are gone, so it removes only the remaining occurrences.
        // These include ones embedded in other words: "Stationsweg" loses its "Station".
        result = result.replace("station", "");
        result = result.replace("Station", "");
        result = result.trim();
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == Globals.PLAN_FROM_RESULT) {
            // The map screen signals success by also returning PLAN_FROM_RESULT as its result
            // code.
            if (resultCode == Globals.PLAN_FROM_RESULT) {
                final Location location = new Location();
                // lat and lon arrive as strings and are copied onto the location as they are; they
                // are parsed to doubles only for reverse geocoding.
                final String lat = (String) data.getSerializableExtra("lat");
                final String lon = (String) data.getSerializableExtra("lon");
                location.setLat(lat);
                location.setLon(lon);
                String name = null;
                
                String tmpname = (String) data.getSerializableExtra("name");
                Address address = null;
                
                if (tmpname.equals(trans("Search.droppedpin"))) {
                    try {
                    	List<Address> foundAddresses = gc.getFromLocation(Double.parseDouble(lat), Double.parseDouble(lon),1);
                        
						if(foundAddresses.size()>0) {
							address = foundAddresses.get(0);
							tmpname = address.getAddressLine(0) + " " + address.getLocality();
						} else {
							// When no address is found, an alert is posted and the method returns
							// without setting a result, leaving the user on this screen.
							Message msg = new Message();
							msg.what = SHOW_ALERT_NO_ADDRESS;
							handler.sendMessage(msg);
							return;
						}
                    } catch (Exception e1) {
                        // Any failure here is reported as the no-connection alert, including a lat
                        // or lon string that parseDouble cannot read.
                        Message msg = new Message();
						msg.what = SHOW_ALERT_NO_CONNECTION;
						handler.sendMessage(msg);
						return;
                    }
                }
                
                name = tmpname;
                
                String type = null;
                
                // Follows the same display-name rules as the typed-search branch in onClick. Only
                // a reverse-geocoded pin takes this path, and its locality becomes the type.
                if (address != null) {
    				String addressString = "";
    				if (address.getThoroughfare() != null
    						&& !address.getThoroughfare().equalsIgnoreCase("")) {
    					if (address.getMaxAddressLineIndex() >= 0
    							&& address.getAddressLine(0).contains(
    									address.getThoroughfare())) {
    						addressString = address.getAddressLine(0);
    					} else if (address.getMaxAddressLineIndex() > 1
    							&& address.getAddressLine(1).contains(
    									address.getThoroughfare())) {
    						addressString = address.getAddressLine(1);
    					} else {
    						addressString = address.getThoroughfare();
    					}
    					if (address.getLocality() != null
    							&& !address.getLocality().equalsIgnoreCase("")) {
    						addressString += ", " + address.getLocality();
    					}
    				} else {
    					// districts
    					if (address.getMaxAddressLineIndex() >= 3) {
    						// Soesterberg nederland
    						for (int i = 1; i < 3; i++) {
    							if (address.getAddressLine(i) != null
    									&& !address.getAddressLine(i)
    											.equalsIgnoreCase("")) {
    								if (!addressString.equalsIgnoreCase("")) {
    									addressString += ", ";
    								}
    								addressString += address.getAddressLine(i);
    							}
    						}
    						// Bloemendaal nederland
    					} else {
    						for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
    							if (address.getAddressLine(i) != null
    									&& !address.getAddressLine(i)
    											.equalsIgnoreCase("")) {
    								if (!addressString.equalsIgnoreCase("")) {
    									addressString += ", ";
    								}
    								addressString += address.getAddressLine(i);
    							}
    						}
    					}

    				}

    				// Falls back to the line-0-plus-locality name when the rules produce no text.
    				if (addressString == null
    						|| addressString.equalsIgnoreCase("")) {
    					location.setLocation(name);
    				} else {
    					location.setLocation(addressString);
    				}
    				
    				if (address.getLocality() != null) {
                        type = address.getLocality();
                    }
        			}
                
                
                else {
                	// A pin that arrives with a name keeps the name sent by the map screen and
                	// gets no type.
                	location.setLocation(name);
                }
                
                location.setMode("anymode");
                // Type..
                
                if (type != null) {
                    location.setType(type);
                }
                
                // The recent is stored before the delayed finish is scheduled.
                Utils.putLastLocation(location, Search.this, fromlocation);

                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The map screen's reply intent is reused as this activity's result, so
                        // its lat, lon and name extras travel along with the location.
                        data.putExtra(resultKey, location);
                        Search.this.setResult(RESULT, data);
                        Search.this.finish();
                    }
                }, 400);
            }
        }
        // Station picker branch. A location is first built from the picked Trainstation, then
        // replaced by a fresh lookup of the "train" string when that lookup succeeds.
        if (requestCode == TRAINS && resultCode == Globals.OK) {
            final String str = (String) data.getSerializableExtra("train");
            final Trainstation train = (Trainstation) data.getSerializableExtra("trainstation");
            final Location location = new Location();
            location.setLocation(train.getName());
            location.setLat(train.getLat());
            location.setLon(train.getLon());
            location.setType(Globals.TYPE_TRAINSTATION);
            location.setCode(train.getCode());
            showDialog(PLEASE_WAIT);
            new Thread() {

                @Override
                public void run() {
                    final Location location_fix;
                    Station geocodedStation = null;
                    try {
                        // A failed lookup shows a toast but does not abort: geocodedStation stays
                        // null, and the picker's own location is used.
                        geocodedStation = Utils.geocodeTrainstation(str, Search.this);
                    } catch (Exception e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Search.this, trans("Globals.INTERNET"), Toast.LENGTH_LONG).show();
                            }
                        });
                        e.printStackTrace();
                    }

                    if (geocodedStation == null) {
                        location_fix = location;
                    }
                    else{
                        // A geocoded station keeps the picker's code but takes the geocoded name
                        // and coordinates.
                        location_fix = new Location();
                        location_fix.setLocation(geocodedStation.getName());
                        location_fix.setLat(geocodedStation.getLat());
                        location_fix.setLon(geocodedStation.getLon());
                        location_fix.setType(Globals.TYPE_TRAINSTATION);
                        location_fix.setCode(train.getCode());
                    }


                    // Either version is stored as a recent on the worker thread before the result
                    // is posted.
                    Utils.putLastLocation(location_fix, Search.this, fromlocation);
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dismissDialog(PLEASE_WAIT);
                            // The location is put on the picker's reply intent, which then becomes
                            // this activity's result.
                            data.putExtra(resultKey, location_fix);
                            Search.this.setResult(RESULT, data);
                            Search.this.finish();
                        }
                    });
                } }.start();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == PLEASE_WAIT) {
            ProgressDialog loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(trans("Globals.PLEASE_WAIT"));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
            dialog = loadingDialog;
            dialog.setTitle(trans("Globals.PLEASE_WAIT"));
        }
        return dialog;
    }

    /**
     * Appends the recents header and a fixed-height scroll list to lists, built from the list
     * stored under LAST_LOCATIONS_KEY. The stored list is walked from last to first, so its last
     * element is drawn at the top. Tapping a row returns it; a long press offers delete or rename,
     * and both rewrite the stored list and rebuild both sections.
     */
    private void loadRecents() {
        if (fromlocation) {
            FlurryAgent.onEvent("plus_recents", null);
        }

        // HEADERS
        View headRecents = inflater.inflate(R.layout.header, null);
        TextView headTitle = (TextView) headRecents.findViewById(R.id.title);
        headTitle.setText(trans("Search.recents"));
        lists.addView(headRecents);
        // HEADER

        ScrollView scroller = new ScrollView(this);
        LinearLayout scroll = new LinearLayout(this);
        scroll.setOrientation(LinearLayout.VERTICAL);

        Object o = null;
        try {
            // Read failures are swallowed and leave o null, in which case the header and an empty
            // scroll area are still added.
            o = Preferences.getObject(this, Globals.LAST_LOCATIONS_KEY);
        } catch (Exception e) {
        }

        if (o != null) {
            // Unchecked cast. This one list object is shared by every row's listeners, which
            // change it in place on delete and rename before saving it.
            final ArrayList<Location> mine = (ArrayList<Location>) o;
            for (int i = mine.size() - 1; i >= 0; i--) {
                final Location c = mine.get(i);
                View cluster = inflater.inflate(R.layout.location_row, null);
                final TextView name = (TextView) cluster.findViewById(R.id.name);
                final TextView type = (TextView) cluster.findViewById(R.id.type);

                name.setText(c.getLocation());
                
                // Train stations show the translated station label; any other type is shown as
                // stored, such as a locality.
                if (c.getType().equals(Globals.TYPE_TRAINSTATION)) {
        			type.setText(trans("Locations.trainstation"));
        		} else {
        			type.setText(c.getType());
        		}
                
                cluster.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        final CharSequence[] items = {
                            trans("Globals.OPTIONS_DELETE"),
                            trans("Globals.OPTIONS_RENAME")
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Search.this);
                        builder.setTitle(trans("Globals.OPTIONS"));
                        builder.setItems(items, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                // The chosen option is found by comparing its trimmed label with
                                // freshly translated text, not by its index.
                                if (items[item].toString().trim().equals(trans("Globals.OPTIONS_DELETE").trim())) {
                                    
                                	new AlertDialog.Builder(Search.this)
                    				.setTitle(trans("Locations.delete_location"))
                    				.setIcon(getResources().getDrawable(R.drawable.icon))
                    				.setMessage(" ")
                    				.setPositiveButton(trans("Globals.OK"), new DialogInterface.OnClickListener() {
                    					@Override
                    					public void onClick(DialogInterface dialog, int which) {
                    						// remove finds the entry through Location's equals.
                    						// The preferences write then happens off the UI
                    						// thread, and the rebuild is posted back.
                    						mine.remove(c);
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    Preferences.put(Search.this, Globals.LAST_LOCATIONS_KEY, mine);
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // Both sections are rebuilt because lists holds
                                                            // recents and saved locations together. Clearing
                                                            // first keeps a second copy of each from being
                                                            // added.
                                                            lists.removeAllViews();
                                                            loadRecents();
                                                            loadLocations();
                                                        }
                                                    });
                                                } }.start();
                    					}
                    				})
                    				.setNegativeButton(trans("Globals.CANCEL"), new DialogInterface.OnClickListener() {
                    					@Override
                    					public void onClick(DialogInterface arg0, int arg1) {
                    					}
                    				}).create().show();
                                }
                                if (items[item].toString().trim().equals(trans("Globals.OPTIONS_RENAME").trim())) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Search.this);
                                    builder.setTitle(trans("Globals.OPTIONS_NEW_NAME"));
                                    final View content = inflater.inflate(R.layout.options, null);
                                    builder.setView(content);
                                    builder.setPositiveButton(trans("Globals.OK"), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Rename removes the entry, changes its name and
                                            // appends it again. It therefore moves to the end of
                                            // the stored list, which is the top of the shown rows.
                                            // An empty field sets an empty name.
                                            mine.remove(c);
                                            EditText edit = (EditText) content.findViewById(R.id.new_name);
                                            c.setLocation(edit.getText().toString());
                                            mine.add(c);
                                            new Thread() {
                                                @Override
                                                public void run() {
                                                    Preferences.put(Search.this, Globals.LAST_LOCATIONS_KEY, mine);
                                                    handler.post(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            lists.removeAllViews();
                                                            loadRecents();
                                                            loadLocations();
                                                        }
                                                    });
                                                } }.start();
                                        }
                                    });
                                    builder.setNegativeButton(trans("Globals.CANCEL"), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                        }
                                    });
                                    final AlertDialog alert = builder.create();
                                    alert.show();

                                }
                            }
                        });
                        final AlertDialog alert = builder.create();
                        alert.show();
                        return true;
                    }
                });

                cluster.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // Tapping a recent stores it again through putLastLocation on a worker
                        // thread, then finishes 200 ms later with the wait dialog showing.
                        final Intent data = new Intent();
                        data.putExtra(resultKey, c);
                        showDialog(PLEASE_WAIT);
                        new Thread() {

                            @Override
                            public void run() {
                                Utils.putLastLocation(c, Search.this, fromlocation);
                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        Search.this.setResult(RESULT, data);
                                        Search.this.finish();                                     
                                    }
                                }, 200);
                            }
                        }.start();

                    }
                });
                scroll.addView(cluster);

            }
        }
        scroller.addView(scroll);
        
        // The height band is picked from the raw screen height in pixels and then scaled by
        // density. For example, 800 px at density 1.5 falls in the under-855 band and gets 170 ×
        // 1.5 = 255 px.
        float scale = getApplicationContext().getResources()
				.getDisplayMetrics().density;
        
      
        int screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        float recentLocationsHeight = 0;
        
        // Height of the recent locations list depends on the screen height
        if (screenHeight<350){
        	recentLocationsHeight = 100*scale;
        }
        else if (screenHeight<500){
        	recentLocationsHeight = 145*scale;
        }
        else if(screenHeight<855){
        	recentLocationsHeight = 170*scale;
        }
        else{
        	recentLocationsHeight = 240*scale;
        }
        
        // With this fixed height, rows beyond the box scroll inside the ScrollView, and the rest
        // of lists stays below it.
        lists.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) recentLocationsHeight));
    }

    /**
     * Appends the saved-locations header and, when LOCATIONS_KEY holds a list, a scroll list that
     * takes the remaining space, with rows drawn from last to first. Delete and rename change the
     * matching entry in both the cluster list under CLUSTERS_KEY and the location list, then
     * rebuild only this section.
     */
    private void loadLocations() {
        // HEADER LOCATIONS
        final View headLocations = inflater.inflate(R.layout.header, null);
        TextView headTitle = (TextView) headLocations.findViewById(R.id.title);
        headTitle.setText(trans("Search.locations"));
        lists.addView(headLocations);
        // HEADERLOCATIONS

        listLocations.addHeaderView(headLocations);

        final ScrollView scroller2 = new ScrollView(this);
        final LinearLayout scroll2 = new LinearLayout(this);
        scroll2.setOrientation(LinearLayout.VERTICAL);

        Object oo = null;
        try {
            oo = Preferences.getObject(this, Globals.LOCATIONS_KEY);
        } catch (Exception e) {
        }

        // With no stored list, only the header is added, and scroller2 is never attached.
        if (oo != null) {
            final ArrayList<Location> locations = (ArrayList<Location>) oo;
            if (locations != null) {
                for (int i = locations.size() - 1; i >= 0; i--) {
                    final Location c = locations.get(i);
                    View cluster = inflater.inflate(R.layout.location_row, null);
                    TextView name = (TextView) cluster.findViewById(R.id.name);
                    name.setText(c.getLocation());
                    final TextView type = (TextView) cluster.findViewById(R.id.type);
                    
                    if (c.getType().equals(Globals.TYPE_TRAINSTATION)) {
            			type.setText(trans("Locations.trainstation"));
            		} else {
            			type.setText(c.getType());
            		}
                    // Tapping a saved location stores it as a recent, then finishes at once with
                    // it; no wait dialog is shown.
                    cluster.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            final Intent data = new Intent();
                            data.putExtra(resultKey, c);
                            new Thread() {

                                @Override
                                public void run() {
                                    Utils.putLastLocation(c, Search.this, fromlocation);
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            Search.this.setResult(RESULT, data);
                                            Search.this.finish();
                                        }
                                    });
                                } }.start();

                        }
                    });

                    cluster.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View arg0) {
                            final CharSequence[] items = {
                                trans("Globals.OPTIONS_DELETE"),
                                trans("Globals.OPTIONS_RENAME")
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(Search.this);
                            builder.setTitle(trans("Globals.OPTIONS"));
                            builder.setItems(items, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    if (items[item].toString().trim().equals(trans("Globals.OPTIONS_DELETE").trim())) {
                                    	
                                    	new AlertDialog.Builder(Search.this)
                        				.setTitle(trans("Locations.delete_location"))
                        				.setIcon(getResources().getDrawable(R.drawable.icon2))
                        				.setMessage(" ")
                        				.setPositiveButton(trans("Globals.OK"), new DialogInterface.OnClickListener() {
                        					@Override
                        					public void onClick(DialogInterface dialog, int which) {
                        						showDialog(PLEASE_WAIT);
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        ArrayList o = null;
                                                        try {
                                                            // A cluster matches the row when its name equals the
                                                            // location's name and its type equals the row's
                                                            // type, both compared trimmed and lower-cased, so "
                                                            // Home " matches "home". Only the first match is
                                                            // removed.
                                                            o = (ArrayList) Preferences.getObject(Search.this, Globals.CLUSTERS_KEY);
                                                        } catch (Exception e) {
                                                        }
                                                        if (o != null) {
                                                            ArrayList<Cluster> clusters = (ArrayList<Cluster>) o;
                                                            for (int i = 0; i < clusters.size(); i++) {
                                                                if (clusters.get(i).getName().trim().toLowerCase().equals(c.getLocation().trim().toLowerCase())) {
                                                                    if (clusters.get(i).getType().toLowerCase().trim().equals(c.getType().trim().toLowerCase())) {
                                                                        clusters.remove(clusters.get(i));
                                                                        break;
                                                                    }
                                                                }

                                                            }
                                                            // The cluster list is written back even when nothing
                                                            // matched.
                                                            Preferences.put(Search.this, Globals.CLUSTERS_KEY, clusters);
                                                        }

                                                        ArrayList oo = null;
                                                        try {
                                                            oo = (ArrayList) Preferences.getObject(Search.this, Globals.LOCATIONS_KEY);
                                                        } catch (Exception e) {
                                                        }
                                                        ArrayList<Location> locs = (ArrayList<Location>) oo;
                                                        if (oo != null) {
                                                            for (int j = 0; j < locs.size(); j++) {
                                                                // Locations are matched with the same trimmed,
                                                                // lower-cased name and type test. remove(j) followed
                                                                // by break deletes only the first match.
                                                                if (locs.get(j).getLocation().toLowerCase().trim().equals(c.getLocation().trim().toLowerCase())) {
                                                                    if (locs.get(j).getType().trim().toLowerCase().equals(c.getType().trim().toLowerCase())) {
                                                                        locs.remove(j);
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                        }
                                                        // locs is written back whether or not a match was
                                                        // found.
                                                        Preferences.put(Search.this, Globals.LOCATIONS_KEY, locs);
                                                        handler.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                dismissDialog(PLEASE_WAIT);
                                                                // Only this section's two views are removed and
                                                                // rebuilt; the recents section is left as it is.
                                                                // Both views sit at the end of lists, so the rebuilt
                                                                // ones land in the same place.
                                                                lists.removeView(scroller2);
                                                                lists.removeView(headLocations);
                                                                loadLocations();
                                                            }
                                                        });
                                                    } }.start();
                        					}
                        				})
                        				.setNegativeButton(trans("Globals.CANCEL"), new DialogInterface.OnClickListener() {
                        					@Override
                        					public void onClick(DialogInterface arg0, int arg1) {
                        					}
                        				}).create().show();
                                    }
                                    if (items[item].toString().trim().equals(trans("Globals.OPTIONS_RENAME").trim())) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Search.this);
                                        builder.setTitle(trans("Globals.OPTIONS_NEW_NAME"));
                                        final View content = inflater.inflate(R.layout.options, null);
                                        // The field is looked up once when the dialog is built,
                                        // and its text is read when OK is pressed.
                                        final EditText new_name = (EditText) content.findViewById(R.id.new_name);
                                        builder.setView(content);
                                        builder.setPositiveButton(trans("Globals.OK"), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showDialog(PLEASE_WAIT);
                                                new Thread() {
                                                    @Override
                                                    public void run() {

                                                        ArrayList o = null;
                                                        try {
                                                            o = (ArrayList) Preferences.getObject(Search.this, Globals.CLUSTERS_KEY);
                                                        } catch (Exception e) {
                                                        }
                                                        if (o != null) {
                                                            ArrayList<Cluster> clusters = (ArrayList<Cluster>) o;
                                                            for (int i = 0; i < clusters.size(); i++) {
                                                                if (clusters.get(i).getName().trim().toLowerCase().equals(c.getLocation().trim().toLowerCase())) {
                                                                    if (clusters.get(i).getType().toLowerCase().trim().equals(c.getType().trim().toLowerCase())) {

                                                                        // The renamed cluster is appended, then removed at
                                                                        // its old index. Because add puts it after index i,
                                                                        // get(i) still refers to it, so the net effect moves
                                                                        // it to the end. For example, [A,B,C] with B renamed
                                                                        // gives [A,C,B'].
                                                                        Cluster c1 = clusters.get(i);
                                                                        c1.setName(new_name.getText().toString());
                                                                        clusters.add(c1);
                                                                        clusters.remove(clusters.get(i));
                                                                        break;
                                                                    }
                                                                }

                                                            }
                                                            Preferences.put(Search.this, Globals.CLUSTERS_KEY, clusters);
                                                        }

                                                        ArrayList oo = null;
                                                        try {
                                                            oo = (ArrayList) Preferences.getObject(Search.this, Globals.LOCATIONS_KEY);
                                                        } catch (Exception e) {
                                                        }
                                                        ArrayList<Location> locs = (ArrayList<Location>) oo;
                                                        if (oo != null) {
                                                            for (int j = 0; j < locs.size(); j++) {
                                                                if (locs.get(j).getLocation().toLowerCase().trim().equals(c.getLocation().trim().toLowerCase())) {
                                                                    if (locs.get(j).getType().trim().toLowerCase().equals(c.getType().trim().toLowerCase())) {
                                                                        // Uses the same move-to-end by index as for
                                                                        // clusters. For example, locs [A,B,C] with B renamed
                                                                        // gives [A,C,B'], so B' is drawn at the top.
                                                                        Location l = locs.get(j);
                                                                        l.setLocation(new_name.getText().toString());
                                                                        locs.add(l);
                                                                        locs.remove(j);
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                        }

                                                        Preferences.put(Search.this, Globals.LOCATIONS_KEY, locs);
                                                        handler.post(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                dismissDialog(PLEASE_WAIT);
                                                                lists.removeView(scroller2);
                                                                lists.removeView(headLocations);
                                                                loadLocations();
                                                            }
                                                        });
                                                    } }.start();
                                            }
                                        });
                                        builder.setNegativeButton(trans("Globals.CANCEL"), new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        });
                                        final AlertDialog alert = builder.create();
                                        alert.show();

                                    }

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            return true;
                        }
                    });
                    scroll2.addView(cluster);


                }
                scroller2.addView(scroll2);
                lists.addView(scroller2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key ends the screen with NONE, like the back button. Returning true
        // stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(NONE, null);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStop() {
        // Stops the tracker and ends the Flurry session that onCreate started.
        mAnalyticsTracker.stop();
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
