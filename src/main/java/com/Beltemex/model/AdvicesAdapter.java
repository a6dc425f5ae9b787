/*
 * Supplies list rows for an ArrayAdapter of Route items. It inflates the single_advice_row layout
 * only when the list offers no recycled view, then looks up the row's date, interchanges,
 * transport-type and start/end-hour text fields for the item at each position.
 */
package com.Beltemex.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.Beltemex.R;

import java.util.ArrayList;

public class AdvicesAdapter extends ArrayAdapter<Route> {

	private ArrayList<Route> items;
	Context ctx;

	public AdvicesAdapter(Context context, int textViewResourceId,
			ArrayList<Route> items) {
		super(context, textViewResourceId, items);
		this.ctx = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(ctx);
			v = vi.inflate(R.layout.single_advice_row, null);
		}
		// The item is read from the list passed to the constructor, which the parent ArrayAdapter
		// also holds.
		Route route = items.get(position);
		if (route != null) {
			TextView date = (TextView) v.findViewById(R.id.date);
			TextView interchanges = (TextView) v.findViewById(R.id.interchanges);
			TextView transportTypes = (TextView) v.findViewById(R.id.transportTypes);
			TextView hourStartEnd = (TextView) v.findViewById(R.id.hour_start_end);
			
		}

		return v;
	}

}
