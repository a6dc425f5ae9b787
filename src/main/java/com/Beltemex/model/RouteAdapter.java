/*
 * Builds list rows for Advice items. Each row shows localized from, to and optional via labels
 * with their places, plus a count of the advice's solutions. Labels come from Utils.trans with
 * lookup keys, so the visible wording depends on that translation source.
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

public class RouteAdapter extends ArrayAdapter<Advice> {

	private ArrayList<Advice> items;
	Context ctx;

	public RouteAdapter(Context context, int textViewResourceId,
			ArrayList<Advice> items) {
		super(context, textViewResourceId, items);
		this.ctx = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// When the advice is present, a new row is inflated on every call, because the layout
		// differs with and without a via place. A null advice returns convertView unchanged.
		Advice advice = items.get(position);
		if (advice != null) {
			LayoutInflater vi = LayoutInflater.from(ctx);
			if (advice.getViaplace().equals("")) {
				v = vi.inflate(R.layout.advice_row, null);
			} else {
				v = vi.inflate(R.layout.advice_row_with_via, null);

				TextView via = (TextView) v.findViewById(R.id.via);
				TextView viaText = (TextView) v.findViewById(R.id.viaText);

				viaText.setText(Utils.trans("Routes.via", ctx));
				
				via.setText(advice.getViaplace());

			}

			TextView from = (TextView) v.findViewById(R.id.from);
			TextView to = (TextView) v.findViewById(R.id.to);
			TextView advices = (TextView) v.findViewById(R.id.advicesNumber);
			
			TextView fromText = (TextView) v.findViewById(R.id.fromText);
			TextView toText = (TextView) v.findViewById(R.id.toText);
			fromText.setText(Utils.trans("Routes.from", ctx));
			toText.setText(Utils.trans("Routes.to", ctx));

			from.setText(advice.getFromPlace());
			to.setText(advice.getToPlace());

			// Exactly one solution picks the singular key, so 1 gives "1 " plus Globals.advise.
			// Counts such as 0 or 3 use Globals.advises.
			if (advice.getSolutions().size() == 1) {
				advices.setText(advice.getSolutions().size() + " " + Utils.trans("Globals.advise", ctx));
			} else {
				advices.setText(advice.getSolutions().size() + " " + Utils.trans("Globals.advises", ctx));
			}
		}

		return v;
	}

}
