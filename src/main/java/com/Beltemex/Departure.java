/*
 * Holds one departure parsed from an XML node, with times, destination, line, planned and changed
 * platform, operator and remarks, and can be serialized as a whole. Besides plain accessors, it
 * derives display hints from the status text and platform fields: an icon for the mode of
 * transport, several text colors and whether the default typeface applies. Those helpers call trim
 * on status, hoe or platform values, so the relevant field must not be null when they run.
 * getColorForSpoor alone accepts null platform values.
 */
package com.Beltemex;

import android.graphics.Color;

import com.Beltemex.utils.Xml;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.w3c.dom.Node;

public class Departure implements Serializable {

    /**
     * Fixed stream id; changing it makes previously serialized Departure objects fail to
     * deserialize.
     */
    private static final long serialVersionUID = -3676686624064792525L;

    /**
     * Set only through setCluster; the constructor leaves it null, and toString skips it.
     */
    Cluster cluster;
    String timetableDepartureDatetime;
	String vertrek;
	String departureDateTime;
	String halteNummer;
	String status;
    String naar;
    String via;
    String lijn;
	String geplandSpoor;
	String spoor;
	String departureStatus;
	String hoe;
	String transportTypeId = "";
	String transportType = "";
	String maatschappij;
	String opmerking;
	String tip;

    public Departure() {
    }

	public Departure(Node node) {

		// Both datetime fields read the same DepartureDateTime element, so they start equal after
		// parsing; only the setters can make them differ.
		timetableDepartureDatetime = Xml.val(node, "DepartureDateTime");
		vertrek = Xml.val(node, "DepartureTime");
		departureDateTime = Xml.val(node, "DepartureDateTime");
		halteNummer = Xml.val(node, "NationalNumber");
		// these flags are read but not stored
		Xml.val(node, "OnTime").equals("true");
		Xml.val(node, "Cancelled").equals("true");
		Xml.val(node, "Signal").equals("true");
		Xml.val(node, "EarlyDeparture").equals("true");
		Xml.val(node, "NoBoarding").equals("true");
		status = Xml.val(node, "StatusText");
		naar = Xml.val(node, "Destination");
		via = Xml.val(node, "DestinationDetail");
		lijn = Xml.val(node, "Line");
		// An empty Line element falls back to the transportType element.
		if (lijn.equals("")) {
			lijn = Xml.val(node, "transportType");
		}
		geplandSpoor = Xml.val(node, "SideCodePlanned");
		spoor = Xml.val(node, "SideCodeChanged");
		departureStatus = Xml.val(node, "SideCodeType");
		// An absent or empty side code type defaults to spoor; getSideCodeType and
		// getDepartureStatus both read and write this one field.
		if (departureStatus == null || departureStatus.length() == 0) {
			departureStatus = "spoor";
		}
		hoe = Xml.val(node, "ProductFormula");
		transportTypeId = Xml.val(node, "transportTypeId");
		transportType = Xml.val(node, "transportType");
		maatschappij = Xml.val(node, "Operator");
		opmerking = Xml.val(node, "TextPlanned");
		tip = Xml.val(node, "TextChanged");
	}

	public String getSideCodeType() {
		return departureStatus;
	}

	public void setSideCodeType(String sc) {
		this.departureStatus = sc;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

    public String getTimetableDepartureDatetime() {
        return timetableDepartureDatetime;
    }

    public void setTimetableDepartureDatetime(String timetableDepartureDatetime) {
        this.timetableDepartureDatetime = timetableDepartureDatetime;
    }

    public String getDepartureDateTime() {
        return departureDateTime;
    }

    public void setDepartureDateTime(String departureDateTime) {
        this.departureDateTime = departureDateTime;
    }

    public String getDepartureStatus() {
		return departureStatus;
	}

	public void setDepartureStatus(String sideCodeType) {
		this.departureStatus = sideCodeType;
	}

	public String getLijn() {
		return lijn;
	}

	public void setLijn(String lijn) {
		this.lijn = lijn;
	}

	public String getNaar() {
		return naar;
	}

	public void setNaar(String naar) {
		this.naar = naar;
	}

	public String getVertrek() {
		return vertrek;
	}

	public void setVertrek(String vertrek) {
		this.vertrek = vertrek;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHoe() {
		return hoe;
	}

	public void setHoe(String hoe) {
		this.hoe = hoe;
	}

	public String getSpoor() {
		return spoor;
	}

	public void setSpoor(String spoor) {
		this.spoor = spoor;
	}

	public String getMaatschappij() {
		return maatschappij;
	}

	public void setMaatschappij(String maatschappij) {
		this.maatschappij = maatschappij;
	}

	public String getGeplandSpoor() {
		return geplandSpoor;
	}

	public void setGeplandSpoor(String geplandSpoor) {
		this.geplandSpoor = geplandSpoor;
	}

	public String getHalteNummer() {
		return halteNummer;
	}

	public void setHalteNummer(String halteNummer) {
		this.halteNummer = halteNummer;
	}

	public String getVia() {
		return via;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public String getOpmerking() {
		return opmerking;
	}

	public void setOpmerking(String opmerking) {
		this.opmerking = opmerking;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public int getModalityImage() {
		int returnValue = 0;
		// Checks run in order and the first match wins, so a hoe of "Tram Bus" gives the tram
		// icon. No match returns 0.
		String hoelc = getHoe().trim().toLowerCase();
		if (hoelc.contains("tram")) {
			returnValue = R.drawable.tram2;
		} else if (hoelc.contains("train")) {
			returnValue = R.drawable.train2;
		} else if (hoelc.contains("metro")) {
			returnValue = R.drawable.metro2;
		} else if (hoelc.contains("liner") || hoelc.contains("bus")) {
			returnValue = R.drawable.bus2;
		} else if (hoelc.contains("ferry") || hoelc.contains("veerdienst")) {
			returnValue = R.drawable.ferry2;
		}
		return returnValue;
	}

	public int getColor() {
		int returnValue = Color.BLACK;

		// The +0 test must precede the plain + test: "+0" stays black, while "+3" falls through to
		// red. Texts starting with vervalt or canc also give red.
		if (getStatus().trim().startsWith("+0")) {
			returnValue = Color.BLACK;
		} else if (getStatus().trim().startsWith("+")) {
			returnValue = Color.RED;
		} else if (getStatus().trim().toLowerCase().startsWith("vervalt")) {
			returnValue = Color.RED;
		} else if (getStatus().trim().toLowerCase().startsWith("canc")) {
			returnValue = Color.RED;
		}
		return returnValue;
	}

	public int getColor1ForDepartures() {
		int returnValue = Color.BLACK;
		// Order sets priority: cancelled texts are red, gepasseerd is grey (127,127,127), "+0" and
		// a leading minus are black, and any other leading + is red. A status matching none,
		// including an empty one, stays black.
		String status = getStatus().trim().toLowerCase();
		if (status.startsWith("vervallen")) {
			returnValue = Color.RED;
		} else if (status.startsWith("canc")) {
			returnValue = Color.RED;
		} else if (status.startsWith("gepasseerd")) {
			returnValue = Color.rgb(127, 127, 127);
		} else if (status.startsWith("+0")) {
			returnValue = Color.BLACK;
		} else if (status.startsWith("+")) {
			returnValue = Color.RED;
		} else if (status.startsWith("-")) {
			returnValue = Color.BLACK;
		} else if (status.startsWith("vervalt")) {
			returnValue = Color.RED;
		}
		return returnValue;
	}

	public int getColor2ForDepartures() {
		int returnValue = Color.BLACK;
		String status = getStatus().trim().toLowerCase();
		if (status.startsWith("vervallen")) {
			returnValue = Color.rgb(127, 127, 127);
		} else if (status.startsWith("gepasseerd")) {
			returnValue = Color.rgb(127, 127, 127);
		} else if (status.startsWith("canc")) {
			returnValue = Color.rgb(127, 127, 127);
		} else {
			returnValue = Color.BLACK;
		}
		return returnValue;
	}

	public int getColor3ForDepartures() {
		int returnValue = Color.BLACK;
		String status = getStatus().trim().toLowerCase();
		if (status.startsWith("vervallen")) {
			returnValue = Color.rgb(127, 127, 127);
		} else if (status.startsWith("gepasseerd")) {
			returnValue = Color.rgb(127, 127, 127);
		} else if (status.startsWith("canc")) {
			returnValue = Color.rgb(127, 127, 127);
		} else {
			// An empty actual platform, or one equal to the planned one ignoring case and
			// surrounding spaces, stays black. For example, actual "5b" with planned "5B" is
			// black, while actual "7" with planned "5" is red. Both fields must be non-null.
			if (getSpoor().trim().length() == 0 || getSpoor().trim().equalsIgnoreCase(getGeplandSpoor().trim())) {
				returnValue = Color.BLACK;
			} else {
				returnValue = Color.RED;
			}
		}
		return returnValue;
	}

	public int getColorForSpoor() {
		int returnValue = Color.BLACK;
		String status = getStatus().trim().toLowerCase();
		if (status.startsWith("vervallen")) {
			returnValue = Color.rgb(127, 127, 127);
		} else if (status.startsWith("gepasseerd")) {
			returnValue = Color.rgb(127, 127, 127);
		} else if (status.startsWith("canc")) {
			returnValue = Color.rgb(127, 127, 127);
		} else {
			// Each missing side copies the other, so actual "" with planned "4" compares "4" to
			// "4" and gives black. The color turns grey only when both are missing.
			String spoor_actual = getSpoor();
			String spoor_planned = getGeplandSpoor();
			if (spoor_actual == null || spoor_actual.length() == 0) {
				spoor_actual = spoor_planned;
			}
			if (spoor_planned == null || spoor_planned.length() == 0) {
				spoor_planned = spoor_actual;
			}
			if (spoor_actual != null && spoor_actual.length() > 0) {
				// Only the actual side is trimmed and the test is case-sensitive, so actual " 4"
				// with planned "4" is black, but actual "4" with planned " 4" is red.
				if (spoor_actual.trim().equals(spoor_planned)) {
					returnValue = Color.BLACK;
				} else {
					returnValue = Color.RED;
				}
			} else {
				returnValue = Color.rgb(127, 127, 127);
			}
		}
		return returnValue;
	}

	public boolean useDefaultTypeFace() {
		boolean returnValue = false;
		// True for on-time texts ("+0" or a leading minus) and for any unmatched status, including
		// an empty one; false for delays and for passed or cancelled texts.
		String status = getStatus().trim().toLowerCase();
		if (status.startsWith("vervallen")) {
			returnValue = false;
		} else if (status.startsWith("gepasseerd")) {
			returnValue = false;
		} else if (status.startsWith("+0")) {
			returnValue = true;
		} else if (status.startsWith("+")) {
			returnValue = false;
		} else if (status.startsWith("-")) {
			returnValue = true;
		} else if (status.startsWith("vervalt")) {
			returnValue = false;
		} else if (status.startsWith("canc")) {
			returnValue = false;
		} else {
			returnValue = true;
		}
		return returnValue;
	}

    public String toString() {
        StringBuilder result = new StringBuilder();
        String newLine = System.getProperty("line.separator");

        result.append(this.getClass().getName());
        result.append(" Object {");
        result.append(newLine);

        //determine fields declared in this class only (no fields of superclass)
        Field[] fields = this.getClass().getDeclaredFields();

        //print field names paired with their values, skipping the cluster
        for (Field field : fields) {
            result.append("  ");
            try {
                // Fields whose name contains uster, the cluster field, are skipped, but the loop
                // still writes their indent and line break, leaving a blank line. Static fields
                // such as serialVersionUID are printed too, since getDeclaredFields returns them.
                if (!field.getName().contains("uster")) {
                    result.append(field.getName());
                    result.append(": ");
                    result.append(field.get(this));
                }
            } catch (IllegalAccessException ex) {
                // An access error is printed, and the entry keeps its name and colon but no value.
                System.out.println(ex);
            }
            result.append(newLine);
        }
        result.append("}");

        return result.toString();
    }
}
