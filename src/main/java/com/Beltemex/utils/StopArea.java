/*
 * Represents one stop area as a map of string fields, filled from server XML or from setters, plus
 * a departures list cached both in memory and in Preferences. getDepartures first pulls the stored
 * cache into the fields and then checks its age against Globals.DEPARTURES_CACHE_TIMEOUT_SECONDS.
 * If a reload is needed it calls loadDepartures, which sends a SOAP request through
 * loadDeparturesByCode and attaches a Cluster built from this area to every departure. The new
 * result is then stored together with its timestamp. Fields missing from the map read as empty
 * strings.
 */
package com.Beltemex.utils;

import android.content.Context;
import android.util.Log;

import com.Beltemex.Cluster;
import com.Beltemex.Departure;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StopArea implements Serializable {
	private static final long serialVersionUID = 2011031901L;

	/**
	 * Field values keyed by XML element names such as Code, Name, Lat and Lon; getField turns
	 * absent keys into "".
	 */
	private HashMap<String, String> values;
	
	private ArrayList<Departure> departures;
	/**
	 * Zero means never fetched, which makes cacheAgeSeconds roughly the whole epoch in seconds, so
	 * such a cache is never usable.
	 */
	private long departuresFetchedAt; // departures last fetched at (millis)
    	
	/**
	 * Starts with only the Code field set; other fields come from the setters afterwards.
	 */
	public StopArea(String code) {
		values = new HashMap<String, String>();
		departuresFetchedAt = 0;
		departures = null;
		
		values.put("Code",code);
	}
	
	public StopArea(Node node) {
		values = new HashMap<String, String>();
		departuresFetchedAt = 0;
		departures = null;
		
		importDataFromXmlNode(node);
	}
	
	public int getXx() {
		return xx;
	}

	public int getYy() {
		return yy;
	}

	public void setXx(int xx) {
		this.xx = xx;
	}

	public void setYy(int yy) {
		this.yy = yy;
	}

	int xx = 0;
	int yy = 0;
	
	
	/**
	 * Copies each direct child whose first child has a value into the field named after that
	 * child, so <Name>Centrum</Name> sets Name to "Centrum". Children whose first child is an
	 * element, and children with no content, are skipped. A repeated tag overwrites the earlier
	 * value.
	 */
	private void importDataFromXmlNode(Node node) {
		
		NodeList nodelist = node.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++) {
			Node child = nodelist.item(i);
			String name = child.getNodeName();
			Node gchild = child.getFirstChild();
			
			if (gchild != null) {
				String value = gchild.getNodeValue();
				if (value != null) {
					setField(name, value);
				}
			}
		}
	}
	
	/**
	 * A cluster in "anymode" gets an empty code, so equality for such areas rests on the name
	 * alone.
	 */
	public static StopArea convertCluster(Context ctx, Cluster c) {
		
		String code = c.getId();
		if (c.getMode().equals("anymode"))
			code = "";
		
		StopArea ret = new StopArea(code);
		ret.setName(c.getName());
		ret.setLat(c.getLat());
		ret.setLon(c.getLon());
		ret.setTransportType(c.getMode());

		return ret;
	}
	
	/**
	 * Not a pure check: on success it replaces the in-memory departures and timestamp with the
	 * stored ones.
	 */
	public boolean hasCachedDepartures(Context ctx) {
		return loadCachedDepartures(ctx);
	}
	
	public boolean canUseCachedDepartures() {
		return cacheAgeSeconds()<Globals.DEPARTURES_CACHE_TIMEOUT_SECONDS;
	}
	
	public ArrayList<Departure> getCachedDepartures() {
		return departures;
	}
	
	/**
	 * Updates memory only; nothing is written to Preferences here.
	 */
	public void setDepartures(ArrayList<Departure> dep) {
		departures = dep;
		departuresFetchedAt = System.currentTimeMillis(); // millis!		
		
	}
	
	// age of the cached departures in seconds
	public long cacheAgeSeconds() {
		// Integer division truncates, so a fetch 90,900 ms ago gives 90.
		return (System.currentTimeMillis()-departuresFetchedAt) / 1000;
	}
	/**
	 * This method uses cached data when possible, and from the API when nessecary.
	 * 
	 * @param ctx
	 * @return
	 */
	public ArrayList<Departure> getDepartures(Context ctx, boolean forceReload) { // no force -> cache time rules applies

		// The checks run in order and stop at the first that asks for a reload.
		// hasCachedDepartures has to come before canUseCachedDepartures, because it loads the
		// timestamp that the age check reads.
		boolean reload = forceReload;

		if (!reload)
			reload = !hasCachedDepartures(ctx);

		if (!reload)
			reload = !canUseCachedDepartures();
		
		if (!reload) {
			return getCachedDepartures();
		} else {
			// load new departures
			int num = 20;
			int minutes = 120;
			// Asks for up to 20 rows covering the next 120 minutes. A null result from a failed
			// load leaves the old cache untouched and is returned as it is, so callers have to
			// handle null.
			ArrayList<Departure> alldep = loadDepartures(ctx, num, minutes);
			if (alldep != null) {
				// reset cache, set timestamp
				departures = alldep;
				departuresFetchedAt = System.currentTimeMillis(); // millis!
				saveCachedDepartures(ctx);
			}
			return alldep;			
		}

	}

	/**
	 * Loads departures for this stop area from the backend.
	 * 
	 * @param ctx
	 * @param maxRows
	 * 			maximum rows per stop area
	 * @param maxTime
	 * 			load departures up to this many minutes from now
	 * @return the departures, or null when loading failed
	 */
	public ArrayList<Departure> loadDepartures(Context ctx, int maxRows, int maxTime) {
	
		HashMap<String, StopArea> sa;
		
		sa = new HashMap<String, StopArea>();
		// The request is keyed by code, and the reply is matched back through this map, so this
		// object's own fields get refreshed as well.
		sa.put(this.getCode(), this);

		try {
			// If the server answered with an Exception element the map is null; keySet then throws
			// and the catch below returns null.
			HashMap<String, ArrayList<Departure>> map = loadDeparturesByCode(ctx, sa, maxRows, maxTime);
			
			Set<String> keys = map.keySet();
			// An empty reply gives an empty list rather than null, so getDepartures still caches
			// it and stamps the time.
			if (keys.size() < 1) {
				Log.v("9292", "received no departures from server");
				return new ArrayList<Departure>();
			}
				
			ArrayList<Departure> alldep = new ArrayList<Departure>();
				
			for (String key : keys) {
				ArrayList<Departure> deps = map.get(key);
				alldep.addAll(deps);
			}

			
			// A single proxy instance is shared by all the departures.
			Cluster clusterProxy = this.clusterProxy();
			for (Departure dep : alldep) {
				dep.setCluster(clusterProxy);
			}
			
			return alldep;
	
		} catch (Exception ee) { 
			ee.printStackTrace();
			Log.v("9292","Exception caught loading departures: " + ee.getLocalizedMessage());
			return null;
		}
	}
	
	public Cluster clusterProxy() {
		Cluster proxy = new Cluster();
		proxy.setName(this.getName());
		proxy.setLat(this.getLat());
		proxy.setLon(this.getLon());
		proxy.setId(this.getCode());
		proxy.setType(this.getType());
		return proxy;
	}
	
	
	
	/**
	 * Formats the date plus the offset in the device's local time, without a zone, with the
	 * milliseconds padded to four digits, so 123 ms becomes .0123.
	 */
	public static String allXsdFromDateOffset(Date date, int seconds) {
		
		String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSS";

		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		
		if (seconds != 0)
			date = new Date(date.getTime()+(seconds*1000));
		
		return sdf.format(date);
	}

	private static HashMap<String, ArrayList<Departure>> loadDeparturesByCode(Context ctx, HashMap<String, StopArea> stopAreasByCode, int maxRowsPerStopArea, int maxTime) throws Exception {
		
		Date now = new Date();
		String from = allXsdFromDateOffset(now, 0);
		// With maxTime 120 the window ends 7200 seconds after now.
		String to =  allXsdFromDateOffset(now, maxTime*60);
		// The row limit scales with the number of areas; one area with 20 rows per area asks for
		// 20 in total.
		int maximumRows = maxRowsPerStopArea * stopAreasByCode.size();
		
		String productNo = Globals.OV9292_PRODUCT_NO;
		
		String parameters = "";

		parameters = "<productNo>"+productNo+"</productNo>";
		
		// Add all stopAreas
		parameters += "<stopAreas>";
		for (String code : stopAreasByCode.keySet()) {
			// Add code
			parameters += "<string>"+code+"</string>";
		}
		parameters += "</stopAreas>";
		
		// Globals.LANGUAGE may be null, in which case the default is sent; either way the value is
		// upper-cased.
		String lang = Globals.LANGUAGE;
		
		if (lang==null)
			lang = Globals.LANGUAGE_DEFAULT;
		
		parameters += 
				"<from>"+from+"</from>" +
				"<to>"+to+"</to>" + 
				"<maximumRows>"+maximumRows+"</maximumRows>" + 
				"<language>"+lang.toUpperCase()+"</language>";
		
		HttpURLConnection httpConn = Utils.soapConnection(Globals.OV9292_BACKEND_URL, "GetDeparturesFromStopArea", parameters);
   
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so the response cannot pull in external entities
        try {
        	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
        	// parser does not support this feature
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(httpConn.getInputStream());

        // check for Exception element ("server gave exception")
        NodeList exceptions = doc.getElementsByTagName("Exception");
        // A server-side fault is reported to the caller as null, not as an exception.
        if (exceptions.getLength() > 0) {
        	return null;
        }
        
        HashMap<String, ArrayList<Departure>> ret = new HashMap<String, ArrayList<Departure>>();
        
        String anyCode = null;
        
        NodeList nl_sa = doc.getElementsByTagName("StopArea");
        for (int i=0; i<nl_sa.getLength(); i++) {
        	Node node = nl_sa.item(i);
        	String code = Xml.val(node, "Code");
        	anyCode = code; // save for later
        	// Each returned code is looked up in the request map, and the server data is written
        	// into that caller-owned object.
        	StopArea sa = stopAreasByCode.get(code);
        	sa.importDataFromXmlNode(node);
        }

        
        NodeList nl = doc.getElementsByTagName("Departure");
        for (int i=0; i<nl.getLength(); i++) {
        	Node node = nl.item(i);
        	
        	// All departures are filed under the last StopArea code seen, not under each area;
        	// with no StopArea element the key is null. For the single-area call in loadDepartures
        	// this puts everything under this area's code.
        	String key = anyCode;
        	ArrayList<Departure> dep = ret.get(key);
        	if (dep == null) { // none yet for this code
        		dep = new ArrayList<Departure>();
        		ret.put(key, dep);
        	}
        	dep.add(new Departure(node));
        }
        
        return ret;
	}
	

	/**
	 * Succeeds only when both the stored list and its timestamp are present, and only then are the
	 * fields overwritten, so a half-written cache reads as a miss.
	 */
	private boolean loadCachedDepartures(Context ctx) {
		
		ArrayList<Departure> cached;
		
		String clustercode = getCode();
		
		String cacheKey = "SAdepcache_"+clustercode;
		String cacheKeyTS = "SAdepcacheTS_"+clustercode;
		
		try {
			cached = (ArrayList<Departure>)Preferences.getObject(ctx, cacheKey);
			
			if (cached == null)
				return false;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// get TS
		String ts = Preferences.get(ctx, cacheKeyTS);
		// The timestamp is the decimal text of the millisecond value written by
		// saveCachedDepartures.
		Long fetchedAt = (ts == null)? null : new Long(ts);
		if (fetchedAt != null) {
			departuresFetchedAt = fetchedAt;
			departures = cached;
			return true;			
		}
		return false;
		
	}
	
	
	/**
	 * Writes the list and its timestamp under keys built from the code, so two areas with the same
	 * code share one cache entry; errors are only printed.
	 */
	private void saveCachedDepartures(Context ctx) {

		String clustercode = getCode();
		
		String cacheKey = "SAdepcache_"+clustercode;
		String cacheKeyTS = "SAdepcacheTS_"+clustercode;
		
		try {
			Preferences.put(ctx, cacheKey, departures);
			String ts = departuresFetchedAt+"";
			Preferences.put(ctx, cacheKeyTS, ts);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	
	private String getField(String key) {
		String ret = values.get(key);
		if (ret == null) ret = "";
		return ret;
	}

	private void setField(String field, String value) {
		values.put(field, value);
	}
	
	
	public String getType() {
		return getTransportType();
	}

	public String getMode() {
		return getTransportType();
	}
	
	/**
	 * A shared non-empty code means equal; otherwise the names decide. Codes A and B both named
	 * Centrum compare equal, and so do two empty-code areas with the same name.
	 */
	public boolean equals(StopArea sa) {
		
		return (getCode().equals(sa.getCode()) && !getCode().equals("") ) ? true :
			getName().equals(sa.getName());
	}
	
	
	public void setLat(String s) {
		setField("Lat", s);
	}
	public void setLon(String s) {
		setField("Lon", s);
	}
	public void setName(String s) {
		setField("Name", s);
	}
	public void setTransportType(String s) {
		setField("TransportType", s);
	}
	
	
	public String getNationalNumber() {
		return getField("NationalNumber");
	}
	public String getCode() {
		return getField("Code");
	}
	public String getName() {
		return getField("Name");
	}
	public String getLongName() {
		return getField("LongName");
	}
	public String getTown() {
		return getField("Town");
	}
	public String getTransportTypeId() {
		return getField("TransportTypeId");
	}
	public String getTransportType() {
		return getField("TransportType");
	}
	public String getLines() {
		return getField("Lines");
	}
	public String getLat() {
		return getField("Lat");
	}
	public String getLon() {
		return getField("Lon");
	}
	public String getX() {
		return getField("X");
	}
	public String getY() {
		return getField("Y");
	}
	public String getWalkTime() {
		return getField("WalkTime");
	}
	public String getWalkTimeDisplay() {
		return getField("WalkTimeDisplay");
	}
	public String getInService() {
		return getField("InService");
	}
	
	
	/**
	 * This method dumps whole object to String.
	 * @return
	 */
	@Override
	public String toString() {
	    // Lists every field declared in this class through reflection, including the static
	    // serialVersionUID, the value map, the cached departures and xx and yy.
	    StringBuilder result = new StringBuilder();
	    String newLine = System.getProperty("line.separator");

	    result.append( this.getClass().getName() );
	    result.append( " Object {" );
	    result.append(newLine);

	    //determine fields declared in this class only (no fields of superclass)
	    Field[] fields = this.getClass().getDeclaredFields();

	    //print field names paired with their values
	    for ( Field field : fields  ) {
	      result.append("  ");
	      try {
	        result.append(field.getName());
	        result.append(": ");
	        //requires access to private field:
	        result.append( field.get(this) );
	      } catch ( IllegalAccessException ex ) {
	        System.out.println(ex);
	      }
	      result.append(newLine);
	    }
	    result.append("}");

	    return result.toString();
	  }	
	
}
