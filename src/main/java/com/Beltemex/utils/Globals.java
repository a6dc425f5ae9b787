/*
 * Process-wide static state and settings: the current location, the chosen language and its word
 * tables, the saved routes, preference keys, result codes, stop type names, server URLs and
 * timeouts. Any screen may read or change these fields, and tests set them directly, so a change
 * made in one place is seen everywhere until reset.
 */
package com.Beltemex.utils;

import java.util.ArrayList;
import java.util.HashMap;

import com.Beltemex.model.Advice;
import com.google.android.maps.GeoPoint;

public class Globals {

	// the current location; null until the first fix
	public static GeoPoint geoPoint = null;

	// the chosen language; null until Utils.trans() has read it from the preferences
	public static String LANGUAGE = null;
	/**
	 * Translation tables, one per language, keyed by strings such as Locations.trainstation as
	 * passed to Utils.trans.
	 */
	public static HashMap<String, String> words_en = new HashMap<String, String>();
	public static HashMap<String, String> words_nl = new HashMap<String, String>();

	/**
	 * Compared with Advice.equals, so contains or indexOf here match any advice for the same from,
	 * to and via places.
	 */
	public static ArrayList<Advice> savedRoutes = new ArrayList<Advice>();

	public static final String LANGUAGE_ENGLISH = "en";
	public static final String LANGUAGE_DUTCH = "nl";
	public static final String LANGUAGE_DEFAULT = LANGUAGE_ENGLISH;

	public static final String STARTUP_PLAN = "plan";
	public static final String STARTUP_LIST = "list";
	public static final String STARTUP_ROUTES = "routes";
	public static final String STARTUP_DEFAULT = STARTUP_PLAN;

	/**
	 * Keys under which values are stored in the preferences; AdviceTest reads the kv_prefs table
	 * by these keys.
	 */
	public static final String LOCATIONS_KEY = "locations";
	public static final String LAST_LOCATIONS_KEY = "lastLocations";
	public static final String ADVICES_KEY = "advices";
	public static final String CLUSTERS_KEY = "clusters";
	public static final String STOPAREAS_KEY = "stopAreas";

	/**
	 * Distinct codes 20 to 22; they do not collide with Activity.RESULT_OK (-1) or RESULT_CANCELED
	 * (0).
	 */
	public static final int PLAN_FROM_RESULT = 20;
	public static final int OK = 21;
	public static final int NOT_OK = 22;

	/**
	 * Values of Stop.getType(), as the type element of a stop in a route answer carries them.
	 */
	public static final String TYPE_TRAINSTATION = "trainstation";
	public static final String TYPE_DEPARTURE = "departure";
	public static final String TYPE_STOP = "stop";
	public static final String TYPE_ARRIVAL = "arrival";

	// the servers the app talks to: a setting, pointing at this machine
	public static String SERVER_URL = System.getProperty("ov9292.server", "http://localhost:9292/");
	/**
	 * Derived once, when the class is loaded; assigning SERVER_URL later leaves these unchanged,
	 * so each must be set on its own, as the tweet test does with TWITTER_OAUTH_URL.
	 */
	public static String BASE_URL = SERVER_URL + "ov/";
	public static String OV9292_BACKEND_URL = SERVER_URL + "soap";
	public static String MAP_DISPLAY_URL = SERVER_URL + "soap";
	public static String DELAYS_URL = SERVER_URL + "delays.rss";
	public static String TRAINSTATION_URL = SERVER_URL + "trainstations";
	public static String GET_VERSION_URL = SERVER_URL + "trainstations/version";
	public static String GEOCODE_STATION_URL = SERVER_URL + "geocodestation";
	/**
	 * The literal tokens latlat and lonlon stand where the coordinates go in the query.
	 */
	public static String OV_CHIP_URL = SERVER_URL + "ovmap/chip?lat=latlat&lon=lonlon";
	public static String OV_FIETS_URL = SERVER_URL + "ovmap/fiets?lat=latlat&lon=lonlon";
	public static String TAXI_ID_URL = SERVER_URL + "ovmap/taxiid?lat=latlat&lon=lonlon";
	public static String BANNER_URL = SERVER_URL + "ads";
	public static String TWITTER_OAUTH_URL = SERVER_URL + "oauth/";
	public static String TMC_URL = SERVER_URL + "tmc";

	public static final String FLURRY_ID = "OV9292PRO";
	public static final String UA = "UA-9292-1";
	public static final String EN_KLANT = "9292ov-pro-en";
	public static final String NL_KLANT = "9292ov-pro-nl";
	public static final String OV9292_PRODUCT_NO = "9292";
	public static final String ADS_SiteID = "9292";
	public static final String ADS_BannerID = "1";
	public static final String FEEDBACK_email = "support@beltemex.nl";
	public static final String APPLICATON_VERSION = "1.0";
	public static final String ERROR_NO_ROUTE = "geen reisadvies";
	/**
	 * Angle-bracket markers are placeholders filled in when a tweet text is built.
	 */
	public static final String TWITTER_TEXT_EN = "On <date> I travel to <to location><cityname><time> with 9292ov Pro";
	public static final String TWITTER_TEXT_NL = "Op <date> reis ik naar <to location><cityname><time> met 9292ov Pro";

	public static final int HTTP_CONNECT_TIMEOUT = 10000;
	public static final int HTTP_READ_TIMEOUT = 20000;
	/**
	 * Units follow the names: seconds for the cache and refresh intervals, metres for the
	 * distance.
	 */
	public static final int DEPARTURES_CACHE_TIMEOUT_SECONDS = 60;
	public static final int CURRENTLOCATION_CACHE_TIMEOUT_SECONDS = 300;
	public static final int CURRENTLOCATION_CACHE_MAX_DIST_METERS = 200;
	public static final int REFRESH_TRAINVERSION_SECONDS = 3600;
}
