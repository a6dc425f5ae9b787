package com.Beltemex;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder, answering with the addresses a test gives it. Robolectric 4.18.1's own
 * ShadowGeocoder leaves the synchronous getFromLocationName, the one the app calls, waiting for
 * a geocoding service that never answers.
 */
@Implements(Geocoder.class)
public class PhoneGeocoder {
	/**
	 * The field is static, so it is shared by every geocoder and kept between tests until a test
	 * sets it again; null means unreachable.
	 */
	static List<Address> addresses = new ArrayList<Address>();

	@Implementation
	protected List<Address> getFromLocation(double lat, double lon, int max) {
		// Reverse lookups ignore the coordinates and max, and return null rather than throw when
		// unreachable.
		return addresses;
	}

	@Implementation
	protected List<Address> getFromLocationName(String name, int max) throws IOException {
		// Forward lookups signal a missing network with the IOException the method declares.
		if (addresses == null)
			throw new IOException("no network");
		return addresses;
	}

	/** From now on the geocoder can't be reached, as without a network. */
	public static void unreachable() {
		addresses = null;
	}

	/** From now on the geocoder finds this address. */
	public static void address(String line, String street, String town, String country, double lat, double lon) {
		Address a = new Address(new Locale("nl", "NL"));
		a.setAddressLine(0, line);
		a.setAddressLine(1, town);
		a.setThoroughfare(street);
		a.setLocality(town);
		a.setCountryCode(country);
		a.setLatitude(lat);
		a.setLongitude(lon);
		// This replaces any earlier address, so exactly one is found.
		addresses = Arrays.asList(a);
	}
}
