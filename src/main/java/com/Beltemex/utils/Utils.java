/*
 * Static helpers that parse journey-advice XML (routes, stops, fares) into model objects, call
 * SOAP and plain HTTP backends for stop areas, train stations, delays and map placemarks, keep
 * recent and saved locations in Preferences, translate interface strings, and compute distances
 * between coordinates. Much state is shared through Globals (language, translation maps, current
 * GeoPoint, URLs) and through Preferences keys, some of which work in pairs: saveCachedClusters
 * writes what loadCachedClusters reads, and getTrainstationVersion records the backend version
 * that getTrainstations compares with its cache. Network calls block the caller, and
 * soapConnection refuses the thread named main, so SOAP callers must run in the background.
 */
package com.Beltemex.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import com.Beltemex.departures.DeparturesScreen;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Delay;
import com.Beltemex.model.Fare;
import com.Beltemex.model.GeneralAdvice;
import com.Beltemex.model.Location;
import com.Beltemex.model.OVPlacemark;
import com.Beltemex.model.Ov;
import com.Beltemex.model.Route;
import com.Beltemex.model.Solution;
import com.Beltemex.model.Station;
import com.Beltemex.model.Stop;
import com.Beltemex.model.Trainstation;
import com.google.android.maps.GeoPoint;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Utils {

	/**
	 * Opens the system location-source settings screen for a result, so the calling activity gets
	 * the outcome in onActivityResult under request code 31337.
	 */
	public static void launchGPSOptions(Activity ctx) {  
	    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
	    ctx.startActivityForResult(intent, 31337);  
    } 
	
	
	/**
	 * Builds a time-stamped key. The current time as yyyyMMddHHmmss (14 digits, default time zone)
	 * is joined with client_id and MD5-hashed. That same timestamp, followed by the 32-character
	 * hash, is then passed to Base64Coder.encodeString. A receiver can read the timestamp back out
	 * and recompute the hash.
	 */
	public static String getSecurityKey(Context ctx, String client_id) {
		
		Date currentDate = new Date();
		final String DATE_FORMAT = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        
       
        // Both format calls use the same currentDate object, so the timestamp inside the hash and
        // the one placed in front of it are identical.
        String security = Utils.getMd5Hash(sdf.format(currentDate) + client_id);
        String security_suffix = Base64Coder.encodeString(sdf.format(currentDate) + security);
       
        return security_suffix;
    	
                
	}
	
	/**
	 * Returns the MD5 digest of input as 32 lowercase hexadecimal characters. If the MD5 algorithm
	 * is unavailable, it logs the error and returns null. input.getBytes() uses the platform
	 * default charset, so non-ASCII input is hashed according to that charset.
	 */
	public static String getMd5Hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			// Signum 1 makes the digest read as a positive number, so toString(16) never yields a
			// minus sign.
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);

			// toString drops leading zero nibbles, so a digest starting with byte 0x0f prints with
			// only 31 characters. Zeros are prepended until the length is 32.
			while (md5.length() < 32)
				md5 = "0" + md5;

			return md5;
		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Rewrites a date string whose first character is a weekday digit and whose last one or two
	 * characters are a month number into words. It uses English when Globals.LANGUAGE is English
	 * and Dutch otherwise. Null and strings shorter than two characters come back unchanged.
	 * Example in English: "3 12 -5" becomes "Tuesday 12 -5" after the first step, then the
	 * trailing "5" and the character before it are replaced, giving "Tuesday 12 May".
	 */
	public static String fixDateLocaleWithWeekdayFirstAndMonthLast(String date) {
		
		if(date != null && date.length() >= 2) { 
			
			char first = date.charAt(0);
			
			// The digit is used directly as an index into the day arrays. These hold eight
			// entries, indexes 0 through 7, with Saturday at both ends.
			if(first >= '0' && first <= '9' ) {
				String[] daysOfWeekEn = new String[] { "Saturday","Sunday","Monday","Tuesday","Wednesday","Thursday","Friday","Saturday" };
				String[] daysOfWeekNl = new String[] { "zaterdag","zondag","maandag","dinsdag","woensdag","donderdag","vrijdag","zaterdag" };
				String[] usedDay;
				
				if(Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH))
					usedDay = daysOfWeekEn;
				else
					usedDay = daysOfWeekNl;
				
				date = usedDay[first-'0'] + date.substring(1);
				
			}
			
			// This is read after the weekday substitution, so it is the last character of the
			// possibly lengthened string.
			char last = date.charAt(date.length()-1);
			
			if(last >= '0' && last <= '9' ) {
				
				String[] usedMonths;
				String[] monthsEn = new String[] { "-", "January","February","March","April","May","June","July","August","September","October","November","December" };
				String[] monthsNl = new String[] { "-", "januari","februari","maart","april","mei","juni","juli","augustus","september","oktober","november","december" };
				if(Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH))
					usedMonths = monthsEn;
				else
					usedMonths = monthsNl;
				
				// A single trailing digit gives the month. If the character before it is also a
				// digit, the two form one number: "-11" gives 1 + 1*10 = 11, November. Index 0
				// maps to "-".
				int monthNr = last-'0';
				int lenLast = 1;
				char almostLast = date.charAt(date.length()-2);
				
				if( almostLast >= '0' && almostLast <= '9' ) {
					
					monthNr += (almostLast - '0')*10;
					lenLast = 2;
					
				}
				
				// Cuts the month digits plus one more character (the separator before them) and
				// appends the month name. For "Tuesday 12 -11" this removes "-11" and yields
				// "Tuesday 12 November".
				date = date.substring(0,date.length()-lenLast-1) + usedMonths[monthNr];
				
			}
		}
		
		return date;
		
	}
	
	/**
	 * Appends location to the list saved under Globals.LOCATIONS_KEY, unless an entry with the
	 * same location text and type already exists. Both are compared after trimming and
	 * lower-casing. The list is written back only when something was added. A read failure is
	 * printed and handled as if no list were stored, so a new one-element list replaces it.
	 */
	public static void addLocation(Location location, Context context) {
	    ArrayList<Location> locations = new ArrayList<Location>();
        Object o = null;
        
        try {
            o = (ArrayList<Location>) Preferences.getObject(context, Globals.LOCATIONS_KEY);
            
        } catch (Exception e) {
	        e.printStackTrace();  
	    }
        if(o != null) {
            
	        locations = (ArrayList<Location>) o;
	        
	        if(! locations.isEmpty()) { // hij is gegeven en niet leeg
                
                
                boolean exists = false;
	            
	            // kijken of deze locatie al in het lijstje staat:
	            for(Location l : locations) {
                    
                    // Both the location text and the type must match, so the same place with a
                    // different type counts as a new entry.
                    if(l.getLocation().trim().toLowerCase().equals(location.getLocation().trim().toLowerCase()) && l.getType().trim().toLowerCase().equals(location.getType().toLowerCase().trim())) {
	                    exists = true;
	                }
	            }
	            
	            // hij staat nog niet in het lijstje:
	            if(! exists) {
	                locations.add(location);
	                Preferences.put(context, Globals.LOCATIONS_KEY, locations);
	            }
	        
	        } else { // locations bestond, maar is leeg
	            locations = new ArrayList<Location>(); // dit lijkt me eigenlijk ook niet nodig
	            locations.add(location);
	            Preferences.put(context, Globals.LOCATIONS_KEY, locations);
	        }
            
		} else { // er bestond geen locatie lijst in het geheugen
	        locations.add(location);
	        Preferences.put(context, Globals.LOCATIONS_KEY, locations);
	    }
        
    }
	
    /**
     * Records location as recently used under Globals.LAST_LOCATIONS_KEY, after capitalizing its
     * first letter, and optionally also stores it as a saved location. The recent list holds at
     * most five entries: a new entry drops the oldest, at index 0, when five are present. A
     * duplicate (same trimmed, case-insensitive text and type) leaves the list and its order
     * untouched. Read errors are ignored and a new list is started.
     */
    public static void putLastLocation(Location location, Context context, boolean saveAsLocation) {
    	
    	// Capitalizing does not affect the duplicate check, because both sides are lower-cased
    	// there, but it does change the text that gets stored.
    	location.setLocation(capitalize(location.getLocation()));
    	
        boolean exists = false;
        
        ArrayList<Location> locations = null;
        
        try {
            
            locations = (ArrayList<Location>) Preferences.getObject(context, Globals.LAST_LOCATIONS_KEY);
            
        } catch (Exception e) { }
        
        if(locations != null ) {
            
            for(Location l : locations) {
                
                if(l.getLocation().trim().toLowerCase().equals(location.getLocation().trim().toLowerCase()) && l.getType().trim().toLowerCase().equals(location.getType().trim().toLowerCase())) // trim is pechwerk
                    exists = true;
                   
            }
            
            if(! exists) {
            	
                // With five entries (size 5 > 4) the first is removed before adding, so the size
                // stays at five.
                if(locations.size() > 4) // bewaar de laatste 5
                	locations.remove(0);
                
                
                locations.add(location);
                
                Preferences.put(context, Globals.LAST_LOCATIONS_KEY, locations);
                
            }
            
             
        } else {
            
            locations = new ArrayList<Location>();
            locations.add(location);
            Preferences.put(context, Globals.LAST_LOCATIONS_KEY, locations);
            
        }
        
        if(saveAsLocation) {
        	
        	String loc = location.getLocation();
        	
	        // maak een mooie locatie ter opslaan:
	        if(location.getLat().trim().length() == 0 || location.getLon().length() == 0) { // huidige locatie:
	
	        	Geocoder gc = new Geocoder(context);
	        	try {
		            
		        	if(location.getLat().trim().length() == 0 || location.getLon().trim().length() == 0) {
		        		
		        		// de locatie komt van geopunt:
		                List<Address> foundAdresses = gc.getFromLocationName(location.getLocation(), 10); //Search addresses
		                if (foundAdresses.size() > 0) {
		                    
		                    Address add = foundAdresses.get(0);
			            	location.setLat(add.getLatitude()+"");
			            	location.setLon(add.getLongitude()+"");
			            	
			            	location.setLocation(loc);
			            	
		        		}
		        	}
		               
		            
		        } catch (Exception e) { e.printStackTrace(); }
	        }
	        
	        // opslaan als een locatie, in een thread:
	        new LocationSaver(location, context).start();
	        
        }
                
        
    }
    
    /**
     * Parses the ov results from the xml input stream.
     * @param is - the xml input stream
     * @return the general advice with the parsed ov results
     */
    public static GeneralAdvice parseOVS(InputStream is) throws Exception {
        
        // Parse failures are printed and caught inside this method. In that case it returns a
        // GeneralAdvice on which setOvs was never called, and nothing is thrown.
        GeneralAdvice general = new GeneralAdvice();
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        try {
     
            DocumentBuilder db;

            db = dbf.newDocumentBuilder();
             
            org.w3c.dom.Document dom = db.parse(is);
            
            dom.normalize();
            
            // getElementsByTagName searches the whole document, so <ov> elements at any depth are
            // collected in document order.
            NodeList nl = dom.getElementsByTagName("ov");
            
            ArrayList<Ov> ovs = new ArrayList<Ov>();

            for(int i=0; i<nl.getLength(); i++) {
                
                Node node =  nl.item(i);
                
                Ov ov = new Ov();
                
                // Each field is the inner text of the named child element, read through the Xml
                // helper.
                ov.setArrivaltime(Xml.innerHtml(Xml.getChildByTagName(node, "arrivaltime")));
                ov.setDeparturetime(Xml.innerHtml(Xml.getChildByTagName(node, "departuretime")));
                ov.setInterchanges(Xml.innerHtml(Xml.getChildByTagName(node, "interchanges")));
                ov.setTraveltime(Xml.innerHtml(Xml.getChildByTagName(node, "traveltime")));
                ov.setModes(Xml.innerHtml(Xml.getChildByTagName(node, "modes")));
                
                ovs.add(ov);
                
            }
            
            general.setOvs(ovs);
            
        } catch (Exception e) {e.printStackTrace();}

        return general;
    }
    
    
    /**
     * Parses a route-advice XML stream into one Advice holding every <solution>, each with its
     * modes, routes of stops, and fares. Header fields (places, streets, coordinates, date) are
     * overwritten for each <advise> element, so the last one wins. Solutions from all <advise>
     * elements accumulate in a single list. Any exception is printed and null is returned instead
     * of a partly filled object. A document with no <advise> element yields an Advice with nothing
     * set.
     */
    public static Advice parseRoute(InputStream is) throws Exception {
        
    	
        Advice advice = new Advice();
        
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        try {
     
            DocumentBuilder db;

            db = dbf.newDocumentBuilder();
             
            org.w3c.dom.Document dom = db.parse(is);
            
            dom.normalize();
            
            NodeList nl = dom.getElementsByTagName("advise");
            
            ArrayList<Solution> solutions = new ArrayList<Solution>();
            
            // Holds the last seen stop mode across stops, routes and solutions. A stop without its
            // own mode therefore inherits the previous stop's mode, even one from an earlier
            // route.
            String mode = "";

            for(int i=0; i<nl.getLength(); i++) {
            
                Node node =  nl.item(i);
                
                advice.setFromPlace(Xml.innerHtml(Xml.getChildByTagName(node, "fromplace")));
                advice.setFromstreet(Xml.innerHtml(Xml.getChildByTagName(node, "fromstreet")));
                advice.setFromhouse(Xml.innerHtml(Xml.getChildByTagName(node, "fromhouse")));
                advice.setToPlace(Xml.innerHtml(Xml.getChildByTagName(node, "toplace")));
                advice.setTostreet(Xml.innerHtml(Xml.getChildByTagName(node, "tostreet")));
                advice.setTohouse(Xml.innerHtml(Xml.getChildByTagName(node, "tohouse")));
                advice.setFromLat(Xml.innerHtml(Xml.getChildByTagName(node, "fromlat")));
                advice.setFromLon(Xml.innerHtml(Xml.getChildByTagName(node, "fromlon")));
                advice.setToLat(Xml.innerHtml(Xml.getChildByTagName(node, "tolat")));
                advice.setToLon(Xml.innerHtml(Xml.getChildByTagName(node, "tolon")));
                advice.setTox(Xml.innerHtml(Xml.getChildByTagName(node, "tox")));
                advice.setToy(Xml.innerHtml(Xml.getChildByTagName(node, "toy")));
                advice.setDate(Xml.innerHtml(Xml.getChildByTagName(node, "date")));
                
                // Only direct children named "solution" are taken; whitespace text nodes and other
                // elements between them fail the name test.
                for(int m = 0; m < node.getChildNodes().getLength(); m ++) {
                	
                    Node sol = node.getChildNodes().item(m);
                    
                    if(sol.getNodeName().equals("solution")) {
                        
                        Solution solution = new Solution();
                        
                        solution.setDeparturedate(Xml.innerHtml(Xml.getChildByTagName(sol, "departuredate")));
                        solution.setDeparturetime(Xml.innerHtml(Xml.getChildByTagName(sol, "departuretime")));
                        solution.setArrivaldate(Xml.innerHtml(Xml.getChildByTagName(sol, "arrivaldate")));
                        solution.setArrivaltime(Xml.innerHtml(Xml.getChildByTagName(sol, "arrivaltime")));
                        solution.setInterchanges(Xml.innerHtml(Xml.getChildByTagName(sol, "interchanges")));
                        solution.setFromstopname(Xml.innerHtml(Xml.getChildByTagName(sol, "fromstopname")));
                        solution.setFromstoplat(Xml.innerHtml(Xml.getChildByTagName(sol, "fromstoplat")));
                        solution.setFromstoplon(Xml.innerHtml(Xml.getChildByTagName(sol, "fromstoplon")));
                        solution.setFromstopx(Xml.innerHtml(Xml.getChildByTagName(sol, "fromstopx")));
                        solution.setFromstopy(Xml.innerHtml(Xml.getChildByTagName(sol, "fromstopy")));
                        solution.setTostopname(Xml.innerHtml(Xml.getChildByTagName(sol, "tostopname")));
                        solution.setTostoplat(Xml.innerHtml(Xml.getChildByTagName(sol, "tostoplat")));
                        solution.setTostoplon(Xml.innerHtml(Xml.getChildByTagName(sol, "tostoplon")));
                        solution.setTostopx(Xml.innerHtml(Xml.getChildByTagName(sol, "tostopx")));
                        solution.setTostopy(Xml.innerHtml(Xml.getChildByTagName(sol, "tostopy")));
                        
                        ArrayList<String> modes = new ArrayList<String>();
                        
                        Node modesNodes = Xml.getChildByTagName(sol, "modes");
                        
                        // Collects the text of each direct <mode> child of <modes>, in document
                        // order.
                        for(int k=0;k<modesNodes.getChildNodes().getLength();k++) {
                        	
                                if(modesNodes.getChildNodes().item(k).getNodeName().equals("mode")) {
                                	
                                        modes.add(Xml.innerHtml(modesNodes.getChildNodes().item(k)));
                                        
                                }
                        }
                                
                        solution.setModes(modes);
                        
                        ArrayList<Route> routess = new ArrayList<Route>();
                        
                        // Each direct <route> child becomes one Route, and within it only direct
                        // <stop> children become stops.
                        for(int mm = 0; mm < sol.getChildNodes().getLength(); mm ++) {
                        	
                        	if(sol.getChildNodes().item(mm).getNodeName().equals("route")) {
                        		
                        		Route route = new Route();
                        		
                        		Node rou = sol.getChildNodes().item(mm);
                        	
	                        	NodeList stopsNodes = rou.getChildNodes();
	                        	
	                        	ArrayList<Stop> stops = new ArrayList<Stop>();
	                        	
	                        	for(int j = 0; j < stopsNodes.getLength(); j++) {
	                        			
	                        			if(stopsNodes.item(j).getNodeName().equals("stop")) {
	                        				
	                        				Node stopNode = stopsNodes.item(j);
	                        				
	                        				Stop stop = new Stop();
	                        				
	                        				stop.setType(Xml.innerHtml(Xml.getChildByTagName(stopNode, "type")));
	                        				stop.setStopplace(Xml.innerHtml(Xml.getChildByTagName(stopNode, "stopplace")));
	                        				stop.setStopname(Xml.innerHtml(Xml.getChildByTagName(stopNode, "stopname")));
	                        				stop.setStopid(Xml.innerHtml(Xml.getChildByTagName(stopNode, "stopid")));
	                        				stop.setArrivaltime(Xml.innerHtml(Xml.getChildByTagName(stopNode, "arrivaltime")));
	                        				stop.setDeparturetime(Xml.innerHtml(Xml.getChildByTagName(stopNode, "departuretime")));
	                        				stop.setPlatform(Xml.innerHtml(Xml.getChildByTagName(stopNode, "platform")));
	                        				
	                        				stop.setMode(Xml.innerHtml(Xml.getChildByTagName(stopNode, "mode")));
	                        				
	                        				// zonder mode: die van de vorige stop overnemen
	                        				if(stop.getMode().trim().length() == 0)
	                        					stop.setMode(mode);
	                        					
	                        				// Remembers this stop's final mode, whether its own or
	                        				// inherited, for the next stop parsed.
	                        				mode = stop.getMode();
	                        				
	                        				stop.setModeid(Xml.innerHtml(Xml.getChildByTagName(stopNode, "modeid")));
	                        				stop.setCompanyname(Xml.innerHtml(Xml.getChildByTagName(stopNode, "companyname")));
	                        				stop.setServicename(Xml.innerHtml(Xml.getChildByTagName(stopNode, "servicename")));
	                        				stop.setServiceid(Xml.innerHtml(Xml.getChildByTagName(stopNode, "serviceid")));
	                        				stop.setWalktime(Xml.innerHtml(Xml.getChildByTagName(stopNode, "walktime")));
	                        				// Decimal commas in coordinates become dots, so
	                        				// "52,08" is stored as "52.08" and parses as a
	                        				// standard decimal number.
	                        				stop.setStopLat(Xml.innerHtml(Xml.getChildByTagName(stopNode, "stopLat")).replace(",", "."));
	                        				stop.setStopLon(Xml.innerHtml(Xml.getChildByTagName(stopNode, "stopLon")).replace(",", "."));
	                        				
	                        				stops.add(stop);
	                        					                        				
	                        			}	
	                        				
	                        	}
	                        	
	                        	route.setStops(stops);
	                        	
	                        	routess.add(route);
                        	
                        	}
                        	
                        }
                        	
                        // Fares come from the <fares> child; only its direct <fare> children are
                        // turned into Fare objects.
                        Node fares = Xml.getChildByTagName(sol, "fares");
                        NodeList fareList = fares.getChildNodes();
                        
                        ArrayList<Fare> faress = new ArrayList<Fare>();
                        	
                        for(int k = 0; k < fareList.getLength(); k++) {
                        	
                            if(fareList.item(k).getNodeName().equals("fare")) {
                            	
                                Node fareNode = fareList.item(k);
                                
                                Fare fare = new Fare();
                                
                                fare.setDepartureplace(Xml.innerHtml(Xml.getChildByTagName(fareNode, "departureplace")));
                                fare.setDeparturename(Xml.innerHtml(Xml.getChildByTagName(fareNode, "departurename")));
                                fare.setArrivalplace(Xml.innerHtml(Xml.getChildByTagName(fareNode, "arrivalplace")));
                                fare.setArrivalname(Xml.innerHtml(Xml.getChildByTagName(fareNode, "arrivalname")));
                                fare.setNumber(Xml.innerHtml(Xml.getChildByTagName(fareNode, "number")));
                                fare.setType(Xml.innerHtml(Xml.getChildByTagName(fareNode, "type")));
                                fare.setPrice(Xml.innerHtml(Xml.getChildByTagName(fareNode, "price")));
                                fare.setReturn_(Xml.innerHtml(Xml.getChildByTagName(fareNode, "return")));
                                fare.setPricelow(Xml.innerHtml(Xml.getChildByTagName(fareNode, "pricelow")));
                                fare.setReturnlow(Xml.innerHtml(Xml.getChildByTagName(fareNode, "returnlow")));
                                fare.setRemark(Xml.innerHtml(Xml.getChildByTagName(fareNode, "remark")));
                                
                                faress.add(fare);
                                
                            }
                        	
                        }
                        	
                        solution.setFares(faress);
                        
                        solution.setRoutes(routess);
                        
                        solutions.add(solution);
                        
                    }
                        
                }
                
                // The same solutions list is set again on each <advise> pass, so after the loop it
                // contains the solutions of all of them.
                advice.setSolutions(solutions);
            }
      
        } catch (Exception e) { 
        	e.printStackTrace(); 
        	// Returning null lets callers tell a failed parse apart from an advice that simply has
        	// no solutions.
        	advice = null;
        }
        
        return advice;
    }
    
		/**
     * Checks the connection type and see if we have internet, wifi or any other type of connection
     * @param con - application context
     * @return - boolean flag which is true
     *          if internet is accessible & false otherwise
     */
    public static boolean hasInternet(Context con) {
        
        ConnectivityManager conMgr = 
            (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo active = conMgr.getActiveNetworkInfo();
        
        // Only an active network that reports itself connected counts. No active network (a null
        // result) gives false.
        if(active != null && active.isConnected())
            return true;
        else
            return false;
    }

    /**
     * Sends the SOAP request to Globals.MAP_DISPLAY_URL; the three-argument overload does the
     * work.
     */
    public static HttpURLConnection soapConnection(String soapAction, String xml) throws Exception {
    	return soapConnection(Globals.MAP_DISPLAY_URL, soapAction, xml);
    }
    
    /**
     * Posts a SOAP 1.1 envelope whose body is an element named soapAction, in the service
     * namespace, wrapping the given xml fragment. It returns the connection after the request body
     * is written, and the caller reads the response from getInputStream. On a thread named "main"
     * it throws before any network work.
     */
    public static HttpURLConnection soapConnection(String urlstring, String soapAction, String xml) throws Exception {
    	
        if( Thread.currentThread().getName().equals( "main" ) )
            throw new Exception("don't start network activity on main thread!");
            
        // xml is inserted verbatim, so it must already be well-formed and escaped. soapAction
        // serves both as the element name and as the suffix of the SOAPAction header.
        String soapxml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>\n" +
        				"<" + soapAction + " xmlns=\"http://www.services.example/\">" + xml + "</" + soapAction + ">" + 
                        "</soap:Body></soap:Envelope>";
        
        URL url = new URL(urlstring);
        
        HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
        
        httpConn.setConnectTimeout(Globals.HTTP_CONNECT_TIMEOUT);
        httpConn.setReadTimeout(Globals.HTTP_READ_TIMEOUT);
        
        // Content-Length is taken from the encoded byte array rather than the character count, so
        // it matches the bytes actually written.
        byte[] byteArray = soapxml.getBytes();
        
        httpConn.setRequestProperty("Content-Length", String.valueOf(byteArray.length));
        httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        httpConn.setRequestProperty("SOAPAction", "http://www.services.example/"+soapAction);
        httpConn.setRequestMethod("POST");
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        
        // Writing and closing the output stream sends the request; the response is read later by
        // the caller.
        OutputStream out = httpConn.getOutputStream();
        out.write(byteArray);
        out.close();
        
        return httpConn;
    
    }
    
    /**
     * Returns the stop areas stored by saveCachedClusters, but only when two conditions hold. The
     * last lookup must be within Globals.CURRENTLOCATION_CACHE_TIMEOUT_SECONDS, and its position
     * must lie within Globals.CURRENTLOCATION_CACHE_MAX_DIST_METERS of lat/lon. Otherwise it
     * returns null. A missing or unparsable timestamp, a missing stored position, or a failure
     * loading the list also gives null. Non-numeric lat, lon or stored coordinates throw
     * NumberFormatException out of this method.
     */
    public static ArrayList<StopArea> loadCachedClusters(String lat, String lon, String radius, Context ctx) {
    	
    	/* checken of de vorige call niet al minder dan t seconden geleden was,
    	 * en of deze namelijk niet al op v meter van de afstand ervandaan was.
    	 * Als ze allebei ja zijn, de vorige resultaten terugcasten */
    	
    	// eerst: tijdstempel van de vorige call
    	
        
        String ts = Preferences.get(ctx, "lastLocTS_sa");
        
        if(ts == null || ts.length()==0) {
        	
        	return null;
        
        } else { // alleen als de vorige call binnen t seconden is
        	
        	long now = System.currentTimeMillis();
        	long l_ts;
        	
        	// als de conversie misgaat, returnen we null 
        	try {
        		// The stored value is the millisecond timestamp written by saveCachedClusters.
        		l_ts= (new Long(ts)).longValue();
        	} catch (Exception e) { return null; }
        	
        	// The timeout in seconds is converted to milliseconds; the long literal keeps the
        	// product in long arithmetic.
        	if( ( now - l_ts ) > 1000L * Globals.CURRENTLOCATION_CACHE_TIMEOUT_SECONDS ) {
        	
        		return null;
        	
        	} else { // binnen t seconden
        		
        		// and checken in hoever binnen v meter!
        		
        		String s_lat_lon = Preferences.get(ctx, "lastLoc_sa");
        		if(s_lat_lon == null) {
        			
        			return null;
        			
        		} else {
        			
        			// The stored position is "lat,lon", as written by saveCachedClusters.
        			String[] latlon = s_lat_lon.split(",");
        			
        			double f_lat = Double.parseDouble(lat);
        			double f_lon = Double.parseDouble(lon);
        			
        			double s_lat2 = Double.parseDouble(latlon[0]);
        			double s_lon2 = Double.parseDouble(latlon[1]);
        			
        			// benadering: meters per breedtegraad, lengteverschil geschaald met ~cos(52 graden)
        			double deglat = 111111.0;
        			
        			double dlat = (f_lat-s_lat2);
        			
        			// Flat approximation: the longitude difference is shrunk by 0.615, combined
        			// with the latitude difference, and the result in degrees is multiplied by
        			// 111111 m. Example: a shift of 0.001 in latitude alone gives about 111 m. A
        			// shift of 0.001 in longitude alone gives 0.000615 * 111111 ≈ 68 m.
        			double dlon = (f_lon-s_lon2) * 0.615;
        			
        			double dist = deglat * Math.sqrt( (dlat*dlat) + (dlon*dlon) );
        			
        			if(dist > Globals.CURRENTLOCATION_CACHE_MAX_DIST_METERS) {
        				
        				return null;
        				
        			} else { // hele dichtbij
        				
        				// now load
        				ArrayList<StopArea> list = null;
        				try {
        					
        					// Returns whatever list was stored; the result is null if loading
        					// fails.
        					list = (ArrayList<StopArea>) Preferences.getObject(ctx, "lastLocResults_sa");
        				
        				} catch (Exception e) { Log.v("9292","Exception trying to get current locations from cache: " + e); e.printStackTrace();}
        				
        				return list;
        				
        			}
        			
        		}
        		
        	}
        	
        }
    	
    }
    
    /**
     * Stores the time, the position as "lat,lon" and the results under the three keys
     * loadCachedClusters reads. All three are replaced together, so later cache checks compare
     * against this call.
     */
    public static void saveCachedClusters(String lat, String lon, String radius, ArrayList<StopArea> results, Context ctx) {
    	
    	// nodig voor caching:
        Preferences.put(ctx, "lastLocTS_sa", "" + System.currentTimeMillis());
        Preferences.put(ctx, "lastLoc_sa", lat + "," + lon);
        
        Preferences.put(ctx, "lastLocResults_sa", results);
        
    }
    
    /**
     * Always queries the backend and never reads or writes the cache, because no Context is
     * passed.
     */
    public static ArrayList<StopArea> getClusters(String lat, String lon, String radius) throws Exception {
    	return getClusters(lat, lon, radius, null, false);
    }
    
    /**
     * Delegates with a maxcount of 4.
     */
    @Deprecated
    public static ArrayList<StopArea> getClusters(String lat, String lon, String radius, Context ctx, boolean forceReload) throws Exception {
    	
    	return getClusters(lat, lon, radius, 4, ctx, forceReload);
    		
    }
    
    /**
     * Returns up to maxcount stop areas around lat/lon within radius. It uses the cache when
     * allowed and sufficient, and otherwise calls the GetStopAreas SOAP action. The cache is
     * consulted only when ctx is non-null and forceReload is false, and a fresh result is saved
     * whenever ctx is non-null. A read or parse failure returns null, while a failure opening the
     * connection throws. It must run off the main thread.
     */
    public static ArrayList<StopArea> getClusters(String lat, String lon, String radius, int maxcount, Context ctx, boolean forceReload) throws Exception {
    	
    	long tstart = System.currentTimeMillis();
    	
    	if(ctx != null && ! forceReload) {
    		
	    	ArrayList<StopArea> res = Utils.loadCachedClusters(lat, lon, radius, ctx);
	    	
	    	// The cached list is used only if it fills more than 66 percent of maxcount, in
	    	// integer arithmetic. With maxcount 4, three results give 300/4 = 75 and are used; two
	    	// give 50 and trigger a new request.
	    	if(res != null && ((res.size()*100 / maxcount) > 66)) {
	    	// minimaal 2/3 van de gewenste locaties moet beschikbaar zijn in de cluster:
	    		return res;
	    	}
    	}
	    
	        // Values are inserted without escaping. The language element takes the upper-cased
	        // Globals.LANGUAGE.
	        String xml = "<productNo>"+Globals.OV9292_PRODUCT_NO+"</productNo>" +
		        	 "<algorithm>Radius</algorithm>" +
		        	 "<lat1>"+lat+"</lat1>" +
		        	 "<lon1>"+lon+"</lon1>" +
		        	 "<radius>"+radius+"</radius>" +
		        	 "<language>"+Globals.LANGUAGE.toUpperCase()+"</language>" +
		        	 "<maxcount>"+maxcount+"</maxcount>";
        	 
	        HttpURLConnection httpConn = soapConnection(Globals.OV9292_BACKEND_URL, "GetStopAreas", xml);
            
	        ArrayList<StopArea> res = new ArrayList<StopArea>();
	        
	        try {
	        	
	        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        	DocumentBuilder builder = factory.newDocumentBuilder();
	        	Document document = builder.parse(httpConn.getInputStream());
	        	// Every <StopArea> element in the response becomes one StopArea built from its
	        	// node.
	        	NodeList nl = document.getElementsByTagName("StopArea");
	
	            StopArea c;
	                
	            for(int i=0; i<nl.getLength(); i++) {
	                    
	                Node node =  nl.item(i);
	                    
	                c = new StopArea(node);
	                res.add(c);
	                    
	            }
	            	
	        } catch (Exception e) { 
	        	e.printStackTrace(); 
	        	profileLog("getClusters (exception)", tstart);
	        	return null;
	        }
	        
	        
	        profileLog("getClusters", tstart);
	
	        // An empty result is cached too, but it never passes the fill test on a later call.
	        if(res != null && ctx != null) {
	        	Utils.saveCachedClusters(lat, lon, radius, res, ctx);
	        	profileLog("getClusters (+saving to cache)", tstart);
	        }
	        
	        return res;
    }
    
    public static void profileLog(String ident, long tstart) {
    	long tend = System.currentTimeMillis(); 
    	long diff = (tend-tstart);
    }
    
    /**
     * Looks up the version name of the package that contains DeparturesScreen, and returns null
     * when the package manager does not know that package. This is an instance method, so callers
     * need a Utils object.
     */
    public String getVersionName(Context ctx)
    {
        String versionName = null;
        try
        {
            ComponentName comp = new ComponentName(ctx, DeparturesScreen.class);
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versionName = pinfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            
        }
        return versionName;
    }   
    
    
    /**
     * Downloads Globals.DELAYS_URL and turns each <item> block into a Delay with its title, link,
     * pubDate and description. Blocks and fields are found through StringUtils by matching the
     * literal tag text, not by an XML parser. Download errors are rethrown to the caller.
     */
    public static ArrayList<Delay> parseDelays() throws Exception {
        
        ArrayList<Delay> delays = new ArrayList<Delay>();
        
        String s = null; 
        
        try { s =  HttpConnectionUtils.readFromUrl(Globals.DELAYS_URL); }
        catch (Exception e) { 
            throw e;
        }
        
        ArrayList<String> delsStrings = StringUtils.getTextsBetweenTags(s, "<item>", "</item>");
        
        for(String it : delsStrings) {
            Delay del = new Delay();
            
            del.setTitle(StringUtils.getTextBetweenTags(it, "<title>", "</title>"));
            del.setLink(StringUtils.getTextBetweenTags(it, "<link>", "</link>"));
            del.setPubDate(StringUtils.getTextBetweenTags(it, "<pubDate>", "</pubDate>"));
            del.setDescription(StringUtils.getTextBetweenTags(it, "<description>", "</description>"));
            
            delays.add(del);
        }
        
        return delays;
    
    }
    
    /**
     * Downloads url and turns each <Placemark> block, matched as text, into an OVPlacemark with
     * name, coordinates and description. The <coordinates> value is read as "lon,lat[,...]", so
     * "5.0,52.0,0" gives lat "52.0" and lon "5.0". A point without a comma makes split(",")[1]
     * throw, which ends the whole parse.
     */
    public static ArrayList<OVPlacemark> parseOVPlacements(String url) throws Exception {
        
        ArrayList<OVPlacemark> placemarks = new ArrayList<OVPlacemark>();
        
        ArrayList<String> placeStrings = StringUtils.getTextsBetweenTags(HttpConnectionUtils.readFromUrl(url), "<Placemark>", "</Placemark>");
        
        for(String place : placeStrings) {
            OVPlacemark ovPl = new OVPlacemark();
            
            ovPl.setName(StringUtils.getTextBetweenTags(place, "<name>", "</name>"));
            ovPl.setPoint(StringUtils.getTextBetweenTags(StringUtils.getTextBetweenTags(place, "<Point>", "</Point>"), "<coordinates>", "</coordinates>"));
            ovPl.setDescription(StringUtils.getTextBetweenTags(place, "<description>", "</description>"));
            
            // en alvast vooraf een paar velden mappen:
            ovPl.setLat(ovPl.getPoint().split(",")[1]);
            ovPl.setLon(ovPl.getPoint().split(",")[0]);
            
            placemarks.add(ovPl);
        }
        
        return placemarks;
    
    }
    
    /**
     * Returns the train station list from the copy stored under "trainStations". It refetches when
     * that copy is missing, when either version marker is missing, or when the cached version
     * differs from the backend version recorded by getTrainstationVersion. Call
     * getTrainstationVersion first, because while "trainVersion_backend" is unset every call
     * refetches. A failed fetch is logged and the stored list is kept. If there is still no list,
     * a plain Exception is thrown.
     */
    public static ArrayList<Trainstation> getTrainstations(Context ctx) throws Exception {
        
        ArrayList<Trainstation> trains = null;
        
        trains = (ArrayList<Trainstation>) Preferences.getObject(ctx, "trainStations");
        
        String trainListVersion_backend = Preferences.get(ctx, "trainVersion_backend");
        String trainListVersion_cached = Preferences.get(ctx, "trainVersion_cached");
        
        if( trains == null || trainListVersion_backend == null || trainListVersion_cached == null  
                || ! trainListVersion_backend.equals(trainListVersion_cached) ) {
            try {
                ArrayList<Trainstation> newtrains = getTrainstationsFromBackend(ctx);
                
                if(newtrains != null) {
                    trains = newtrains;
                    Preferences.put(ctx, "trainStations", newtrains);
                    // The cached version is updated only when a backend version is known, so a
                    // fetch made without one leaves the next call refetching again.
                    if(trainListVersion_backend != null)
                        Preferences.put(ctx, "trainVersion_cached", trainListVersion_backend);
                }
                    
            } catch (Exception e) { 
                Log.v("9292ov", "exception while getting train list: " + e);
                e.printStackTrace();
            }
        
        }
        
        if(trains == null)
            throw new Exception();
        
        return trains;
        
    }
    
    /**
     * Refreshes the backend version marker and its fetch time. The marker is
     * "trainVersion_backend", the <Date> text from Globals.GET_VERSION_URL. The refresh is skipped
     * when a version is stored and was fetched less than Globals.REFRESH_TRAINVERSION_SECONDS ago.
     * Every error, including a failed download, is swallowed and leaves the old values.
     */
    public static void getTrainstationVersion(Context ctx) {
        
        try {
            long tstart = System.currentTimeMillis();
            
            try {
                
                // Long.parseLong throws on a missing or malformed timestamp, and the inner catch
                // then falls through to a fresh download.
                long trainversion_ts = Long.parseLong(Preferences.get(ctx, "trainVersion_backend_TS"));
                
                long age = ( tstart - trainversion_ts );
                if(age < Globals.REFRESH_TRAINVERSION_SECONDS * 1000L) {
                    
                    String trainVersion_cache = Preferences.get(ctx, "trainVersion_backend");
                    if(trainVersion_cache != null) {
                        return;
                    }
                    
                }
                
            } catch (Exception e) { }
            
            String url = Globals.GET_VERSION_URL;
            String data = HttpConnectionUtils.readFromUrl(url);
            
            String date = StringUtils.getTextBetweenTags(data, "<Date>", "</Date>");
            
            // The version and its timestamp are written together, so the next age check refers to
            // this download.
            Preferences.put(ctx, "trainVersion_backend", date);
            Preferences.put(ctx, "trainVersion_backend_TS", tstart+"");
            
            profileLog("getTrainstationVersion", tstart);
            
        } catch (Exception e) { }
        
    
    }
    
    
    /**
     * Downloads Globals.TRAINSTATION_URL and builds one Trainstation per <Station> block, with
     * trimmed name, code, lat and lon. A response with fewer than 100 stations is treated as
     * failed and thrown, so getTrainstations never stores such a short list. Download errors are
     * rethrown.
     */
    public static ArrayList<Trainstation> getTrainstationsFromBackend(Context ctx) throws Exception {
        
        long tstart = System.currentTimeMillis();
        
        ArrayList<Trainstation> trains = new ArrayList<Trainstation>();
        
        String url = Globals.TRAINSTATION_URL;
        String response;
        
        try { response =  HttpConnectionUtils.readFromUrl(url); }
        catch (Exception e) { 
            profileLog("getTrainstations (exception)", tstart);
            throw e;
        }
        
        ArrayList<String> stations = StringUtils.getTextsBetweenTags(response, "<Station>", "</Station>");
    
        for(String st : stations) {
                
            Trainstation train = new Trainstation();
    
            train.setName(StringUtils.getTextBetweenTags(st, "<Name>", "</Name>").trim());
            train.setCode(StringUtils.getTextBetweenTags(st, "<Code>", "</Code>"));
            train.setLat(StringUtils.getTextBetweenTags(st, "<Lat>", "</Lat>"));
            train.setLon(StringUtils.getTextBetweenTags(st, "<Lon>", "</Lon>"));
            
            
            trains.add(train);
        
        }
        
        if(trains.size() < 100)
            throw new Exception("geen stations");
        
        profileLog("getTrainstationsFromBackend", tstart);
        return trains;

    }
   
    
    /**
     * Looks up a station by name at Globals.GEOCODE_STATION_URL and returns the first <location>
     * match as a Station, or null when there is none. The request carries a key from
     * getSecurityKey, built with the English or Dutch client id depending on Globals.LANGUAGE.
     * Download errors are rethrown.
     */
    public static Station geocodeTrainstation(String name, Context ctx) throws Exception {
        long tstart = System.currentTimeMillis();
        Station station = null;
        
        // Only spaces are percent-encoded; other characters in name go into the query string as
        // they are.
        String url = Globals.GEOCODE_STATION_URL+"?station="+name.replace(" ","%20");
        
        if(Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH))
        	url += "&key=" + Utils.getSecurityKey(ctx, Globals.EN_KLANT);
        else
        	url += "&key=" + Utils.getSecurityKey(ctx, Globals.NL_KLANT);
        
        String s = null; 
        
        try { s =  HttpConnectionUtils.readFromUrl(url); }
        catch (Exception e) {
            profileLog("geocodeTrainstation (exception)", tstart);
            throw e;
        }
        
        ArrayList<String> placeStrings = StringUtils.getTextsBetweenTags(s, "<location>", "</location>");
        
        ArrayList<Station> stations = new ArrayList<Station>();
        
        for(String place : placeStrings) {
            
            Station st = new Station();
            
            st.setName(StringUtils.getTextBetweenTags(place, "<name>", "</name>"));
            st.setId(StringUtils.getTextBetweenTags(place, "<id>", "</id>"));
            
            st.setLat(StringUtils.getTextBetweenTags(place, "<Lat>", "</Lat>"));
            st.setLon(StringUtils.getTextBetweenTags(place, "<Lon>", "</Lon>"));
            
            stations.add(st);
        }
        
        profileLog("geocodeTrainstations", tstart);
        
        // Any further matches are parsed but dropped.
        return stations.size()>0?stations.get(0):station;
    
    }
    
    /**
     * Maps the stored "language" preference to one of two values: English when it equals
     * LANGUAGE_ENGLISH or is unset, and Dutch for anything else.
     */
    public static String getLanguageFromPreffs(Context ctx) {
    	return Preferences.get(ctx, "language", Globals.LANGUAGE_ENGLISH).equals(Globals.LANGUAGE_ENGLISH)?Globals.LANGUAGE_ENGLISH:Globals.LANGUAGE_DUTCH;
    }
    
    /**
     * Loads the translation CSV from the app assets into the shared Globals.words_en and
     * Globals.words_nl maps, creating them if needed. Each line is split on commas as
     * key,English,Dutch. A line with only a key adds nothing, and one with two fields adds only
     * English. The maps are not cleared, so repeated calls overwrite entries that share a key.
     * Errors are printed and leave whatever was already loaded.
     */
    public static void parseTranslations(Context context) {
    	try {
    		    	
    			InputStream is = context.getAssets().open("9292 translations.csv");
    			String[] lines = HttpConnectionUtils.convertStreamToString(is).split("\n");
    			
    			if(Globals.words_en==null)
    				Globals.words_en = new HashMap<String, String>();
    			
    			if(Globals.words_nl==null)
    				Globals.words_nl = new HashMap<String, String>();
    			
    			// per regel: sleutel,engels,nederlands
    			for(String line : lines) {
    				
    				// A comma inside a translation would split it further, and only the first two
    				// fields after the key are used.
    				String[] parts = line.split(",");
    				if(parts.length > 1)
    					Globals.words_en.put(parts[0], parts[1]);
    				
    				if(parts.length > 2)
    					Globals.words_nl.put(parts[0], parts[2]);
    				
    			}
    			
    	} catch (Exception e) { e.printStackTrace(); }
    }
    
    /**
     * Returns the translation of key in the current language, or null when the key is absent. It
     * first loads the CSV if either map is null or empty. When Globals.LANGUAGE is unset, it takes
     * the "language" preference, or falls back to LANGUAGE_DEFAULT and saves that choice. Any
     * language other than English reads from the Dutch map.
     */
    public static String trans(String key, Context context) {
    	
    	if(Globals.words_en == null || Globals.words_en.isEmpty() || Globals.words_nl == null || Globals.words_nl.isEmpty())
    		Utils.parseTranslations(context);
    	
    	if(Globals.LANGUAGE == null) {
			Globals.LANGUAGE = Preferences.get(context, "language");
			if(Globals.LANGUAGE==null || Globals.LANGUAGE.length()==0) {
				Globals.LANGUAGE = Globals.LANGUAGE_DEFAULT;
				Preferences.put(context, "language", Globals.LANGUAGE);
			}
		}

    	
		String word;
		
		if(Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH))
			word = Globals.words_en.get(key);
		else
			word = Globals.words_nl.get(key);

    	return word;
    }
    
    /**
     * Upper-cases only the first character and keeps the rest as is, so "amsterdam centraal"
     * becomes "Amsterdam centraal". An empty string is returned unchanged, and null throws.
     */
    public static String capitalize(String s)
    {
        if(s.length()==0) return s;
        return s.substring(0, 1).toUpperCase()+s.substring(1);
    }
    
    
    /**
     * Gives the great-circle distance in meters between two map points by passing their
     * microdegree coordinates to gps2m.
     */
    public static double distance(GeoPoint p1, GeoPoint p2) {
    	
    	return gps2m((float)(p1.getLatitudeE6()), (float)(p1.getLongitudeE6()), (float)(p2.getLatitudeE6()), (float)(p2.getLongitudeE6()));
    }
    
    
    /**
     * Parses four decimal-degree strings into GeoPoints (degrees × 1E6, truncated to int). Returns
     * true when the first point is farther from Globals.geoPoint than the second. Globals.geoPoint
     * must be set before calling.
     */
    public static boolean compateDistance(String lat1, String lon1, String lat2, String lon2) {
    	
    	GeoPoint p = new GeoPoint((int)(Double.parseDouble(lat1)*1E6), (int)(Double.parseDouble(lon1)*1E6));
    	
    	GeoPoint p2 = new GeoPoint((int)(Double.parseDouble(lat2)*1E6), (int)(Double.parseDouble(lon2)*1E6));
    	
    	return compareDistanceBet(p, p2);
    }
    
    /**
     * Measures each point's distance to the shared Globals.geoPoint; equal distances return false.
     */
    public static boolean compareDistanceBet(GeoPoint one, GeoPoint two) {
 
        double distanceOne = gps2m((float)one.getLatitudeE6(), (float)one.getLongitudeE6(), (float)Globals.geoPoint.getLatitudeE6(), (float)Globals.geoPoint.getLongitudeE6());
        double distanceTwo = gps2m((float)two.getLatitudeE6(), (float)two.getLongitudeE6(), (float)Globals.geoPoint.getLatitudeE6(), (float)Globals.geoPoint.getLongitudeE6());

        return distanceOne > distanceTwo;

    }
    
    /**
     * Haversine distance in meters on a sphere of radius 6371000 m, taking coordinates in
     * microdegrees (degrees × 1E6). Example: points one degree apart in latitude (1,000,000 apart)
     * give 6371000 × π/180 ≈ 111195 m.
     */
    private static double gps2m(float lat_a, float lng_a, float lat_b, float lng_b) 
    { 
         double dlat = Math.toRadians((lat_b - lat_a) / 1E6);
         double dlon = Math.toRadians((lng_b - lng_a) / 1E6);

         double R = 6371000.0; //meters
         // smallA is the haversine of the central angle between the points; the atan2 form in the
         // next line turns it into that angle in radians.
         double smallA = Math.sin(dlat/2) * Math.sin(dlat/2) + Math.cos(Math.toRadians(lat_a / 1E6)) * Math.cos(Math.toRadians(lat_b / 1E6)) * Math.sin(dlon/2) * Math.sin(dlon/2);
         double smallC = 2 * Math.atan2(Math.sqrt(smallA), Math.sqrt(1-smallA));
         double smallD = R * smallC;

         return smallD;
     }
    
    
}
