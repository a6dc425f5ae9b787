/*
 * Shows stop areas either as a list or on a map, swapping between two content views that are
 * inflated once in initViews. loadLocations rebuilds the list: a worker thread fetches stop areas
 * near Globals.geoPoint and their departures, then posts to the UI thread through handler to add
 * rows, and addSavedLocations appends the areas stored in Preferences under a second header.
 * loadMaps centers the map and places the nearby and saved areas, and loadMapMarkers later
 * refetches areas around the map center at most once per second. The LOADING_LOCATIONS progress
 * dialog is shown when a list load starts and removed on every worker path. Flags and timestamps
 * decide when showing a view or a new location fix triggers a reload.
 */
package com.Beltemex.departures;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMapActivity;
import com.Beltemex.Departure;
import com.Beltemex.R;
import com.Beltemex.model.OVPlacemark;
import com.Beltemex.overlays.MyClusterOverlay;
import com.Beltemex.planner.Search;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.LocationUtils;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StopArea;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;

public class DeparturesScreen extends BaseMapActivity implements DialogInterface.OnDismissListener {

	public static final String TAG = "9292ov";
	/**
	 * LIJST and KAART are the only values setSelectedHeader acts on; each selects one of the two
	 * content views.
	 */
	private static int LIJST = 100;
	private static int KAART = 101;

	static int clusterCounter = 0;

	/**
	 * Starts as LIJST, so the first onResume shows and loads the list.
	 */
	private int selectedHeader = LIJST;

	ImageButton changeLocation;

	ImageButton changeMapType;

	/** geografische coordinaten van huidige locatie **/
	volatile Double currentLat;
	volatile Double currentLong;

	volatile double latCurrent;
	volatile double longCurrent;

	ArrayList<StopArea> locations;

	/**
	 * should we (re)load maps data when activity view is first displayed ?
	 **/
	volatile boolean shouldLoadMapsOnView = true;
	/**
	 * should we (re)load list data when activity view is first displayed ?
	 **/
	volatile boolean shouldLoadListOnView = true;

	/**
	 * Set only after a list load that had no location fix; onLocationChanged clears it and reloads
	 * the list once.
	 */
	volatile boolean reloadClustersWhenLocationIsKnown = false;

	volatile Context mContext = null;

	/** interface object to revert to the UI thread **/
	Handler handler = new Handler();

	/**
	 * Nearby stop areas from the last list load. It is written on a worker thread and read by the
	 * posted UI runnables and by loadMaps, which takes at most its first ten.
	 */
	ArrayList<StopArea> clustersNear = null;

	public GoogleAnalyticsTracker mAnalyticsTracker;

	LayoutInflater inflater = null;

	/**
	 * Request code for the Search activity started by the add button.
	 */
	int INTENT_EXTENT_LOCATION = 0;

	/**
	 * Dialog id passed to showDialog, onCreateDialog and removeDialog.
	 */
	int LOADING_LOCATIONS = 1;

	int WAITING_GPS = 2;

	ArrayList<OVPlacemark> ovs = new ArrayList<OVPlacemark>();

	ImageView header1 = null;

	ImageButton closemap = null;

	/** content view for the list of locations **/
	RelativeLayout listContentView = null;

	View mapContentView = null;

	/**
	 * vertical linear layout that will hold all locations in the location list
	 **/
	LinearLayout listView = null;

	GeoPoint lastMapCenter = null;

	/**
	 * Value of Preferences.savedClustersTS when the list was last loaded; a newer global value
	 * makes setSelectedHeader reload the list.
	 */
	long savedClustersTS = 0;

	private MapController mapController;

	/**
	 * Holds seconds, not milliseconds, because onLocationChanged divides the clock by 1000.
	 */
	volatile long lastTimeLocationChanged = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Analytics sessions started here are ended in onStop and restarted in onRestart, so each
		// visible period gets its own session.
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);

		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
		mAnalyticsTracker.start(Globals.UA, 60, this);
		mAnalyticsTracker.trackPageView("/LocationsScreen");

		initViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplying the current header lets setSelectedHeader decide whether the shown view needs
		// a reload; on the first resume shouldLoadListOnView is still true, so the list loads.
		setSelectedHeader(selectedHeader);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result, whatever its code, marks the list stale; the reload happens in the onResume
		// that follows.
		shouldLoadListOnView = true;
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		mAnalyticsTracker.stop();
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		mAnalyticsTracker.start(Globals.UA, 60, this);
	}

	private void initViews() {

		// Both views are kept for the activity's lifetime, so switching views keeps their rows,
		// map state and listeners instead of rebuilding them.
		listContentView = (RelativeLayout) inflater.inflate(R.layout.locations, null);

		mapContentView = inflater.inflate(R.layout.map, null);

		mapView = (MapView) mapContentView.findViewById(R.id.mapview1);
		mapView.setBuiltInZoomControls(true);

		addCurrentLocationOverlay();

		mapController = mapView.getController();

		listView = (LinearLayout) listContentView.findViewById(R.id.content);

		wireButtons();
	}

	/**
	 * switches between the list view and the map view
	 * 
	 * @param selectedHeader
	 */
	public void setSelectedHeader(int selectedHeader) {
		// The list reloads when flagged or when saved stop areas changed since the last load. The
		// map loads only the first time it is shown; after that the markers are refreshed by touch
		// and the refresh button.
		this.selectedHeader = selectedHeader;
		if (selectedHeader == LIJST) {
			setContentView(listContentView);
			if (shouldLoadListOnView || savedClustersTS < Preferences.savedClustersTS) {
				shouldLoadListOnView = false;
				loadLocations(false);
				savedClustersTS = Preferences.savedClustersTS;
			}
		} else if (selectedHeader == KAART) {
			setContentView(mapContentView);

			if (shouldLoadMapsOnView) {
				shouldLoadMapsOnView = false;
				loadMaps();
			}
		}
	}

	/**
	 * attach event-listeners to the buttons
	 */
	private void wireButtons() {
		// listener op de refresh button
		Button refreshList = (Button) listContentView.findViewById(R.id.refresh);
		refreshList.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				FlurryAgent.onEvent("locations_reload", null);
				// Passing true forces the departures and nearby areas to be fetched again rather
				// than reused.
				loadLocations(true);
			}
		});

		Button add = (Button) listContentView.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				FlurryAgent.onEvent("locations_plus", null);
				Intent i = new Intent(mContext, Search.class);
				i.putExtra("title", trans("Transtation.title_add_location"));
				i.putExtra("addLocation", "addLocation");

				// The result comes back through onActivityResult, which flags the list for a
				// reload.
				startActivityForResult(i, INTENT_EXTENT_LOCATION);
			}
		});

		// listener op de refresh button
		Button refreshLocation = (Button) mapContentView.findViewById(R.id.refreshLocation);

		refreshLocation.setText(trans("Globals.stops"));
		refreshLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				loadMapMarkers();
			}
		});
		// listener op de huidige locatie button
		Button currentLocation = (Button) mapContentView.findViewById(R.id.currentLocation);
		currentLocation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				mapController.setCenter(Globals.geoPoint);
			}
		});

		Button map1 = (Button) listContentView.findViewById(R.id.map);
		Button map2 = (Button) mapContentView.findViewById(R.id.map);

		map1.setText(trans("Locations.map"));
		map2.setText(trans("Locations.map"));

		// The map/list toggle exists in both views; the backgrounds mark map as selected only in
		// the map view and list as selected only in the list view.
		map1.setBackgroundResource(R.drawable.switchbuttonright_default);
		map2.setBackgroundResource(R.drawable.switchbuttonright_selected);

		map1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				setSelectedHeader(KAART);
			}
		});

		Button list1 = ((Button) listContentView.findViewById(R.id.list));
		Button list2 = ((Button) mapContentView.findViewById(R.id.list));

		list1.setText(trans("Locations.list"));
		list2.setText(trans("Locations.list"));

		list1.setBackgroundResource(R.drawable.switchbuttonleft_selected);
		list2.setBackgroundResource(R.drawable.switchbuttonleft_default);

		// Each view wires only the toggle button that leads to the other view: map1 in the list
		// view, list2 in the map view.
		list2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setSelectedHeader(LIJST);
			}
		});

	}

	@Override
	public void onLocationChanged(Location location) {

		// On the map the timestamp is updated at most once every five seconds; on the list a
		// pending reload runs once. The fix is always passed on to the superclass afterwards.
		if (selectedHeader == KAART) {
			long now = System.currentTimeMillis() / 1000;
			if (now - lastTimeLocationChanged > 5) {
				lastTimeLocationChanged = now;
			}
		} else if (selectedHeader == LIJST && reloadClustersWhenLocationIsKnown) {
			reloadClustersWhenLocationIsKnown = false;
			loadLocations(false);
		}
		super.onLocationChanged(location);
	}

	private void addSavedLocations(boolean forceReload) {
		addSavedLocations(forceReload, null);
	}

	/**
	 * The header is added at once on the UI thread; the worker then reads the stored stop areas
	 * and fetches departures for each before posting the rows. onFinished is posted after either
	 * outcome, and because the handler runs posts in order it runs after the rows are added.
	 * Example: if reading Preferences throws, only the dialog is removed and no saved rows appear,
	 * but onFinished still runs.
	 */
	private void addSavedLocations(final boolean forceReload, final Runnable onFinished) {
		addHeader(trans("Locations.my_locations"));
		new Thread() {
			public void run() {

				try {
					final ArrayList<StopArea> savedClusters = Preferences.getStopAreas(DeparturesScreen.this);
					for (StopArea c : savedClusters) {
						c.getDepartures(DeparturesScreen.this, forceReload);
					}

					handler.post(new Runnable() {
						public void run() {

							createClustersInterface(savedClusters, false, true);
							_92dismissDialog(LOADING_LOCATIONS);

						}
					});

				} catch (Exception e) {

					handler.post(new Runnable() {
						public void run() {

							_92dismissDialog(LOADING_LOCATIONS);

						}
					});
				}

				if (onFinished != null) {
					handler.post(onFinished);
				}
			}
		}.start();
	}

	/**
	 * Posting lets worker threads call this; removeDialog also drops the cached dialog, so the
	 * next showDialog builds a fresh one through onCreateDialog. Failures are only logged.
	 */
	private void _92dismissDialog(final int id) {
		handler.post(new Runnable() {
			public void run() {
				try {
					removeDialog(id);
				} catch (Exception e) {
					Log.v(TAG, "dismissDialog failed " + id);
				}
			}
		});
	}

	/**
	 * Adds one row per stop area. With onlyThree the loop stops once ii passes 2, so at most three
	 * areas are handled; an area that ends in a message row still counts, since ii is incremented
	 * before the continue. With save true, a deletion made from a row is written back to
	 * Preferences.
	 */
	private void createClustersInterface(final ArrayList<StopArea> clusters, final boolean onlyThree,
			final boolean save) {
		int ii = 0;

		FlurryAgent.onEvent("locations_nearby", null);
		if (clusters != null) {
			for (final StopArea c : clusters) {
				if (onlyThree) {
					if (ii > 2) {
						break;
					}
				}
				ii++;

				// bestaande row inflaten en met de juiste data vullen

				final View cluster = inflater.inflate(R.layout.locations_row, null);

				// initialization
				boolean showDepartures;
				boolean showChevron;

				ArrayList<Departure> departures = null;

				// "anymode" areas show no departures; their row asks the user to choose a stop
				// instead.
				if (c.getMode().equals("anymode")) {
					showDepartures = false;
				} else {
					showDepartures = true;

				}
				if (showDepartures) {
					departures = c.getDepartures(mContext, false);
					// A null list means the departures could not be fetched, so a message row
					// replaces the normal row.
					if (departures == null) {
						// no departures could be got when the internet was not
						// reached
						showMessageRow(c.getName(), trans("Globals.INTERNET_SHORT"), null);
						continue;
					}
				}

				// The chevron and the click handler are added unless the area shows departures and
				// has none; for example an empty departure list gives a row that cannot be tapped
				// and reads as having no departures.
				if (!showDepartures || !departures.isEmpty()) {
					showChevron = true;
				} else {
					showChevron = false;
				}
				if (showChevron) {

					cluster.setOnClickListener(new View.OnClickListener() {

						public void onClick(View arg0) {
							// Nearby rows (onlyThree) always open DeparturesForClusterScreen;
							// saved rows go by type and mode, and "anymode" areas that are not
							// train stations open ClustersNearClusters.
							if (onlyThree == false) {
								Intent i;
								if (c.getType().equals(Globals.TYPE_TRAINSTATION)) {
									i = new Intent(DeparturesScreen.this, DeparturesForClusterScreen.class);
									i.putExtra("cluster", c);
									startActivity(i);
								} else {
									if (c.getMode().equals("anymode")) {
										i = new Intent(DeparturesScreen.this, ClustersNearClusters.class);
										i.putExtra("currentCluster", c);

									} else {
										i = new Intent(DeparturesScreen.this, DeparturesForClusterScreen.class);
										i.putExtra("cluster", c);
									}
									startActivity(i);
								}
							} else {
								Intent i = new Intent(DeparturesScreen.this, DeparturesForClusterScreen.class);
								i.putExtra("cluster", c);
								startActivity(i);
							}
						}
					});
				}

				TextView sagetuta = (TextView) cluster.findViewById(R.id.sagetuta);

				if (showChevron)
					sagetuta.setVisibility(View.VISIBLE);
				else {
					sagetuta.setVisibility(View.GONE);

				}

				// onlongclick
				cluster.setOnLongClickListener(new View.OnLongClickListener() {

					DialogInterface.OnClickListener neg_oclistener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// nothing
						}
					};

					DialogInterface.OnClickListener pos_oclistener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Removes the area from the list this row was built from and hides the
							// row. A worker then deletes matching entries from LOCATIONS_KEY,
							// matched by trimmed, case-insensitive name and type.
							clusters.remove(c);
							if (save) {
								Preferences.put(DeparturesScreen.this, Globals.STOPAREAS_KEY, clusters);
							}

							cluster.setVisibility(View.GONE);

							new Thread() {
								public void run() {
									try {

										// old list of locations
										ArrayList<com.Beltemex.model.Location> locations = (ArrayList<com.Beltemex.model.Location>) Preferences
												.getObject(DeparturesScreen.this, Globals.LOCATIONS_KEY);

										if (locations != null) {
											for (int i = 0; i < locations.size(); i++) {
												if (locations.get(i).getLocation().trim()
														.equalsIgnoreCase(c.getName().trim())
														&& locations.get(i).getType().trim()
																.equalsIgnoreCase(c.getType().trim())) {
													// Decrementing i after the removal keeps the index
													// on the element that moved into this slot, so
													// adjacent matches are all removed.
													locations.remove(i--);
												}
											}

											if (save) {
												Preferences.put(DeparturesScreen.this, Globals.LOCATIONS_KEY,
														locations);
												// Taking the current global value means the check in
												// setSelectedHeader sees nothing newer, and this
												// deletion alone does not trigger a reload.
												savedClustersTS = Preferences.savedClustersTS;
											}
										}
									} catch (Exception e) {
										Log.v(TAG, "Prefferences crash (404)");
									}
								}
							}.start();

						}
					};

					@Override
					public boolean onLongClick(View view) {

						new AlertDialog
								.Builder(DeparturesScreen.this)
								.setTitle(trans("Locations.delete_location"))
								.setIcon(getResources().getDrawable(R.drawable.icon2))
								.setMessage(" ")
								.setPositiveButton(trans("Globals.OK"), pos_oclistener)
								.setNegativeButton(trans("Globals.CANCEL"), neg_oclistener).create().show();

						return true;
					}
				});

				// juiste info op de row invullen
				TextView name = (TextView) cluster.findViewById(R.id.name);
				TextView hour1 = (TextView) cluster.findViewById(R.id.hour1);
				TextView hour2 = (TextView) cluster.findViewById(R.id.hour2);
				TextView hour3 = (TextView) cluster.findViewById(R.id.hour3);

				TextView place1 = (TextView) cluster.findViewById(R.id.place1);
				TextView place2 = (TextView) cluster.findViewById(R.id.place2);
				TextView place3 = (TextView) cluster.findViewById(R.id.place3);

				ImageView image = (ImageView) cluster.findViewById(R.id.image);

				if (showDepartures) {
					if (c.getType().equals(Globals.TYPE_TRAINSTATION)) {
						name.setText(trans("Locations.trainstation") + " " + c.getName());
					} else {
						name.setText(c.getName());
					}

					Departure dep;

					// Size 0 shows a "no departures" text; size 1 fills nothing here; size 3 or
					// more fills the third slot in default and falls through to case 2, which
					// fills the second. Example: five departures fill the third and second slots
					// here and the first slot below, and the rest are not shown.
					switch (departures.size()) {

					case 0:
						hour2.setText("");
						place2.setText(trans("Locations.no_departures"));

						place2.setTextColor(Color.rgb(127, 127, 127));
						break;

					case 1:
						break;

					default:

						dep = departures.get(2);
						hour3.setTextColor(dep.getColor());
						hour3.setText(dep.getVertrek().trim() + " ");
						place3.setText(dep.getNaar().trim());
						// fall through: also fill in the second departure

					case 2:

						dep = departures.get(1);
						place2.setTextColor(Color.BLACK);

						hour2.setTextColor(dep.getColor());
						hour2.setText(dep.getVertrek().trim() + " ");
						place2.setText(dep.getNaar().trim());
						break;

					}

					// The first slot and its modality icon are filled for any non-empty list; an
					// icon id of 0 leaves the layout's image as it is.
					if (!departures.isEmpty()) {
						dep = departures.get(0);
						hour1.setTextColor(dep.getColor());
						hour1.setText(dep.getVertrek().trim() + " ");
						place1.setText(dep.getNaar().trim());

						int mp = dep.getModalityImage();
						if (mp != 0) {
							image.setImageResource(mp);
						}

						place2.setTextColor(Color.BLACK);
					}

				} else {

					name.setText(c.getName());

					hour2.setText("");
					place2.setText(trans("Locations.choose_stop"));
					place2.setTextColor(Color.rgb(127, 127, 127));

				}

				// Runs after the modality icon, so train-type areas always show the train image.
				if (c.getType().equals(Globals.TYPE_TRAINSTATION) || c.getType().equals("Trein")
						|| c.getType().equals("Train")) {
					image.setImageResource(R.drawable.train2);
				}
				listView.addView(cluster);
			}
		}
	}

	/**
	 * Reuses the stop-area row layout for a text-only row; the chevron and the click handler
	 * appear only when a listener is given.
	 */
	private void showMessageRow(final String message, final String submessage,
			android.view.View.OnClickListener ocl) {
		final View cluster = inflater.inflate(R.layout.locations_row, null);

		TextView sagetuta = (TextView) cluster.findViewById(R.id.sagetuta);

		TextView name = (TextView) cluster.findViewById(R.id.name);
		TextView hour2 = (TextView) cluster.findViewById(R.id.hour2);

		if (ocl == null) {
			sagetuta.setVisibility(View.GONE);
		} else {
			sagetuta.setVisibility(View.VISIBLE);
			cluster.setOnClickListener(ocl);
		}

		name.setText(message);
		hour2.setText(submessage);

		listView.addView(cluster);
	}

	/**
	 * Shows whether GPS is switched off, in which case a tap opens the GPS settings, or is on but
	 * has no fix yet.
	 */
	private void showNoGPSIndication() {
		if (!LocationUtils.isGpsEnabled()) {

			showMessageRow(trans("Globals.gps_is_off"), "", new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Utils.launchGPSOptions(DeparturesScreen.this);
				}
			});

		} else {
			showMessageRow(trans("Globals.no_gps_yet_title"), "", null);
		}

	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		Log.v(TAG, "dialog dismissed");
	}

	/**
	 * creates the loading locations dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id, WAITING_GPS included, gets no dialog because null is returned.
		ProgressDialog loading = null;
		if (id == LOADING_LOCATIONS) {
			loading = new ProgressDialog(this);
			loading.setMessage(trans("Locations.calculating"));
			loading.setIndeterminate(true);
			loading.setCancelable(true);
			loading.setTitle(trans("Globals.PLEASE_WAIT"));
		}

		return loading;
	}

	public void addHeader(String txt) {

		View headRecent = inflater.inflate(R.layout.header, null);

		TextView tv = (TextView) headRecent.findViewById(R.id.title);

		tv.setText(txt);

		listView.addView(headRecent);
	}

	@Deprecated
	public void loadLocations() {
		loadLocations(false);
	}

	private void loadLocations(final boolean forceReload) {
		showDialog(LOADING_LOCATIONS);
		FlurryAgent.onEvent("locations_list", null);
		// Clearing and the "nearby" header run on the UI thread before the worker starts, so rows
		// posted later always come under this header.
		listView.removeAllViews();
		addHeader(trans("Locations.nearby"));

		// lijst opbouwen lijst a.d.h.v. locaties die dichtbij zijn
		if (Globals.geoPoint != null) {
			Log.v(TAG, "LocationsScreen, geoPoint != null");
		}

		new Thread() {
			public void run() {
				try {
					if (Globals.geoPoint != null) {
						// Microdegrees are turned into degree strings, for example 52370216 / 1E6
						// gives "52.370216", and stop areas within "2000" are asked for. If a
						// normal request returns null, it is retried once with a forced reload.
						clustersNear = Utils.getClusters(Globals.geoPoint.getLatitudeE6() / 1E6 + "",
								Globals.geoPoint.getLongitudeE6() / 1E6 + "", "2000", mContext, forceReload);
						if (clustersNear == null && forceReload == false) {
							clustersNear = Utils.getClusters(Globals.geoPoint.getLatitudeE6() / 1E6 + "",
									Globals.geoPoint.getLongitudeE6() / 1E6 + "", "2000", mContext, true);

						}
					} else {
						clustersNear = null;
					}
				} catch (final Exception ex) {
					try {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(DeparturesScreen.this, trans("Globals.INTERNET"),
										Toast.LENGTH_LONG).show();
								_92dismissDialog(LOADING_LOCATIONS);
								addSavedLocations(forceReload);
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
						_92dismissDialog(LOADING_LOCATIONS);
					}
					return;
				}

				try {
					if (clustersNear != null) {
						int i = 0;
						for (StopArea c : clustersNear) {
							// Departures are fetched here on the worker thread for at most the
							// first four areas, since i runs from 0 to 3.
							if (i <= 3) {
								c.getDepartures(DeparturesScreen.this, forceReload);
								i++;
							} else {
								break;
							}
						}
					}

					handler.post(new Runnable() {
						public void run() {

							// Without a location fix a GPS hint row is shown. The reload flag is
							// set only through onFinished, after the saved rows are posted, so a
							// fix that arrives while the list is loading cannot start a second
							// overlapping load.
							boolean shouldReloadClustersWhenLocationIsKnown = false;
							reloadClustersWhenLocationIsKnown = false;
							if (clustersNear != null) {
								createClustersInterface(clustersNear, true, false);
							} else if (Globals.geoPoint == null) {
								showNoGPSIndication();
								shouldReloadClustersWhenLocationIsKnown = true;
							}

							try {
								Runnable onFinished = null;
								if (shouldReloadClustersWhenLocationIsKnown) {
									onFinished = new Runnable() {

										@Override
										public void run() {
											reloadClustersWhenLocationIsKnown = true;
										}
									};
								}
								addSavedLocations(forceReload, onFinished);
							} catch (Exception e) {
								e.printStackTrace();
								_92dismissDialog(LOADING_LOCATIONS);

							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					_92dismissDialog(LOADING_LOCATIONS);
				}
			}
		}.start();

	}

	public void loadMaps() {
		FlurryAgent.onEvent("locations_map", null);

		// Rebuilt on each call: up to ten nearby areas, then every saved area with a non-empty
		// code. This list is also appended to every marker reload.
		locations = new ArrayList<StopArea>();

		if (clustersNear == null) {
			Log.v(TAG, "clustersNear == null");
		} else {
			if (clustersNear.size() > 10) {
				locations.addAll(clustersNear.subList(0, 10));
			} else {
				locations.addAll(clustersNear);
			}
		}

		try {
			ArrayList<StopArea> saved = Preferences.getStopAreas(this);

			if (saved != null) {

				for (StopArea c : saved) {
					if (c.getCode().equals("") == false) {
						locations.add(c);
					}
				}
			}
		} catch (Exception e) {
			// crash while reading prefferences.
		}

		GeoPoint center = Globals.geoPoint;
		// Without a fix the map centers on the first listed area; its degree strings become
		// microdegrees, for example "52.37" becomes 52370000.
		if (center == null && !locations.isEmpty()) {
			StopArea loc = locations.get(0);
			center = new GeoPoint((int) (Double.parseDouble(loc.getLat().trim()) * 1e6), (int) (Double
					.parseDouble(loc.getLon().trim()) * 1e6));
		}

		if (center != null) {
			mapController.setCenter(center);
		}
		// Recorded so onTouchMapEvent measures how far the map has been dragged since this load.
		lastMapCenter = mapView.getMapCenter();

		mapController.setZoom(15);

		setResultOverlay(new MyClusterOverlay(locations, this));

		loadMapMarkers();

	}

	@Override
	public void onTouchMapEvent(MotionEvent event) {

		// Markers are reloaded only when the center has moved more than 500, as measured by
		// Utils.distance, from the last loaded center.
		if (Utils.distance(mapView.getMapCenter(), lastMapCenter) > 500) {
			loadMapMarkers();
		}
	}

	volatile boolean markerReloadPending = false;

	long lastMarkerLoad = 0;

	/**
	 * Throttles to one load per second. Example: a call 300 ms after the last load sets
	 * markerReloadPending, and a thread sleeps 1000 - 300 + 10 = 710 ms before posting a retry,
	 * which then passes the check; calls made while the retry is pending are ignored. Otherwise
	 * the time and center are recorded and stop areas around the center are fetched on a worker
	 * thread.
	 */
	void loadMapMarkers() {
		if (!markerReloadPending) {
			long now = System.currentTimeMillis();
			final long timePassedSinceLastLoad = now - lastMarkerLoad;
			if (timePassedSinceLastLoad < 1000) {
				markerReloadPending = true;
				Thread t = new Thread() {
					public void run() {
						try {
							sleep(1000 - timePassedSinceLastLoad + 10);
							markerReloadPending = false;
							handler.post(new Runnable() {
								public void run() {
									loadMapMarkers();
								}
							});
						} catch (InterruptedException e) {
							markerReloadPending = false;
						}
					}
				};
				t.start();
			} else {
				lastMarkerLoad = now;

				final GeoPoint centerPoint = mapView.getMapCenter();
				lastMapCenter = centerPoint;
				Thread t = new Thread() {
					public void run() {
						try {
							String lat = centerPoint.getLatitudeE6() / 1E6 + "";
							String lon = centerPoint.getLongitudeE6() / 1E6 + "";
							ArrayList<StopArea> stopAreas = Utils.getClusters(lat, lon, "1000", 50,
									DeparturesScreen.this, false);
							// A null result leaves the current overlay in place; otherwise the
							// listed areas are added so nearby and saved areas stay visible, and
							// the overlay is swapped on the UI thread.
							if (stopAreas != null) {
								stopAreas.addAll(locations);
								final MyClusterOverlay overlay = new MyClusterOverlay(stopAreas,
										DeparturesScreen.this);
								handler.post(new Runnable() {

									@Override
									public void run() {
										setResultOverlay(overlay);
										mapView.invalidate();
									}
								});

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				t.start();
			}
		}
	}
}
