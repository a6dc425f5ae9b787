/*
 * ArrayAdapter over Location items that adds nothing: each row is the superclass's default
 * rendering into the given text view resource.
 */
package com.Beltemex.model;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class LocationAdapter extends ArrayAdapter<Location> {

	public LocationAdapter(Context context, int textViewResourceId,
			ArrayList<Location> items) {
		super(context, textViewResourceId, items);
	}

}
