/*
 * Supplies list rows for departures and can place a banner image in the first row. getView chooses
 * between an advertising layout and a departure layout, reusing a passed-in row only when it is a
 * departure row. It then either sets the banner bitmap or fills the departure row's texts, colours
 * and typeface from the Departure at that position. Each returned row is tagged with its position,
 * so later calls can tell whether a recycled row was the banner row.
 */
package com.Beltemex.departures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Beltemex.Departure;
import com.Beltemex.R;

import java.util.ArrayList;

public class ClusterAdapter extends ArrayAdapter<Departure> {

    Context ctx;
    private ArrayList<Departure> items;

    /**
     * When null, no advertising row is produced and position 0 shows its departure like any other
     * row.
     */
    private Bitmap bmImg = null;

    public ClusterAdapter(Context context, int textViewResourceId, ArrayList<Departure> items) {
        super(context, textViewResourceId, items);
        this.ctx = context;
        this.items = items;
    }
    
    public ClusterAdapter(Context context, int textViewResourceId, ArrayList<Departure> items, Bitmap bmImg) {
        super(context, textViewResourceId, items);
        this.ctx = context;
        this.items = items;
        this.bmImg = bmImg;
    }

    /**
     * When a banner is set, position 0 shows the banner in place of the Departure stored at index
     * 0. A recycled row tagged 0 is replaced then, because only the banner row carries that tag.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (position == 0 && bmImg != null) {
            // indicate to the layout that this is the first row, and should contain the advertising
            v = LayoutInflater.from(ctx).inflate(R.layout.cluster_row_advertising, null);
        } else if (v == null || (((Integer)v.getTag()).intValue() == 0 && bmImg != null)) {
            // A recycled advertising row cannot be reused for a departure row.
            v = LayoutInflater.from(ctx).inflate(R.layout.cluster_row, null);
        }

        if (position == 0 && bmImg != null) {
            ImageView bannerImage = (ImageView)v.findViewById(R.id.imageBanner);
            bannerImage.setImageBitmap(bmImg);
        }
        else {
            Departure departure = items.get(position);
            if (departure != null) {
                TextView hour = (TextView) v.findViewById(R.id.hour);
                TextView text = (TextView) v.findViewById(R.id.text);
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView address = (TextView) v.findViewById(R.id.address);
                TextView rtext = (TextView) v.findViewById(R.id.rtext);
                // The actual platform falls back to the planned one when it is null or empty.
                String spoor = departure.getSpoor();
                if ((spoor == null) || (spoor.length() == 0)) {
                    spoor = departure.getGeplandSpoor();
                }

                rtext.setText(spoor);
                hour.setText(departure.getVertrek());

                text.setText(departure.getStatus().toLowerCase());

                String hoe = departure.getHoe().toLowerCase();
                
                // Line names containing trein or metro, ignoring case, are not appended. For
                // example, hoe "Bus" with line "42" reads "bus 42", while a line "Trein" leaves
                // just the lower-cased hoe.
                if (!(departure.getLijn().trim().toLowerCase().contains("trein")) && !(departure.getLijn().trim().toLowerCase().contains("metro"))) {
                    hoe = hoe + " " + departure.getLijn();
                }

                address.setText(hoe);

                name.setText(departure.getNaar());

                text.setTextColor(departure.getColor1ForDepartures());

                int _color = departure.getColor2ForDepartures();
                
                address.setTextColor(_color);
                name.setTextColor(_color);
                hour.setTextColor(_color);
                rtext.setTextColor(departure.getColorForSpoor());

                // The departure decides the status typeface: the plain default or a bold variant
                // of the hour field's current typeface.
                if (departure.useDefaultTypeFace()) {
                    text.setTypeface(Typeface.DEFAULT);
                }
                else {
                    text.setTypeface(hour.getTypeface(), Typeface.BOLD);
                }
                
                // Delays such as "+5" and early times such as "-2" set the lower-cased status
                // again. "+0" and any other value keep the text already set above.
                if (departure.getStatus().trim().startsWith("+") && !departure.getStatus().trim().startsWith("+0")) {
                    text.setText(departure.getStatus().toLowerCase());
                }
                else if (departure.getStatus().trim().startsWith("-")) {
                    text.setText(departure.getStatus().toLowerCase());
                }
                
                
                
            }
        }    
        
        // Associates the view with an integer - if the position is 0, and bmImg is not null
        // then an advertising will be shown.
        v.setTag(new Integer(position));
        return v;
    }
}
