/*
 * List adapter for train stations: each row uses the location_row layout, showing the station name
 * and a translated trainstation label from Utils.trans.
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

public class TrainsAdapter extends ArrayAdapter<Trainstation> {

	/**
	 * Same list the superclass shows, so a position here indexes the row being drawn.
	 */
	private ArrayList<Trainstation> items;
	Context ctx;

	public TrainsAdapter(Context context, int textViewResourceId,
			ArrayList<Trainstation> items) {
		super(context, textViewResourceId, items);
		this.ctx = context;
		this.items = items;
	}

	/**
	 * Reuses convertView when the list hands one back and inflates a new row only otherwise; a
	 * null item leaves the reused row's old texts in place.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(ctx);
			v = vi.inflate(R.layout.location_row, null);
		}

		Trainstation station = items.get(position);
		if (station != null) {
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView type = (TextView) v.findViewById(R.id.type);

			name.setText(station.getName());
			type.setText(Utils.trans("Locations.trainstation", ctx));
		}

		return v;
	}

}
