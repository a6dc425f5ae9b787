/*
 * Renders each Ov as a summary row with localized departure and arrival labels, the two clock
 * times without seconds, and an interchange description. Recycled rows are reused as they come.
 * For a non-null item, every text view is rewritten, so no text from an earlier position remains.
 */
package com.Beltemex.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Beltemex.R;
import com.Beltemex.utils.Utils;

import java.util.ArrayList;

public class SummaryAdapter extends ArrayAdapter<Ov> {

	private ArrayList<Ov> items;
	Context ctx;

	public SummaryAdapter(Context context, int textViewResourceId,
			ArrayList<Ov> items) {
		super(context, textViewResourceId, items);
		this.ctx = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(ctx);
			v = vi.inflate(R.layout.summary_row, null);
		}
		Ov ov = items.get(position);
		if (ov != null) {
			TextView departure = (TextView) v.findViewById(R.id.departure);
			TextView arrival = (TextView) v.findViewById(R.id.arrival);
			TextView minutes = (TextView) v.findViewById(R.id.minutes);
			TextView interchanges = (TextView) v
					.findViewById(R.id.interchanges);
			
			TextView depText = (TextView) v.findViewById(R.id.depText);
			TextView arText = (TextView) v.findViewById(R.id.arText);
			depText.setText(Utils.trans("Summary.departureD", ctx) );
			arText.setText(Utils.trans("Summary.arrivalA", ctx));

			// Keeps the text after the first space, up to but not including the last three
			// characters, so "x 14:35:00" becomes "14:35". Without a space, indexOf gives -1 and
			// the cut starts at index 0.
			departure.setText(ov
					.getDeparturetime()
					.substring(
							ov.getDeparturetime().indexOf(" ") + 1,
							ov.getDeparturetime().length() - 3)); // all up to
																	// seconds
			arrival.setText(ov
					.getArrivaltime()
					.substring(ov.getArrivaltime().indexOf(" ") + 1,
							ov.getArrivaltime().length() - 3)); // all up to
																// seconds
			minutes.setText("");
			// Interchanges are compared as text: "0" gives the direct-connection label, "1" the
			// singular label, and anything else, such as "2", the plural label.
			if (ov.getInterchanges().equals("0")) {
				interchanges.setText(Utils.trans("Summary.direct_connection", ctx));
			} else if (ov.getInterchanges().equals("1")) {
				interchanges.setText(ov.getInterchanges() + " " + Utils.trans("Summary.interchange", ctx));
			} else {
				interchanges.setText(ov.getInterchanges() + " " + Utils.trans("Summary.interchanges", ctx));
			}
		}

		return v;
	}

}
