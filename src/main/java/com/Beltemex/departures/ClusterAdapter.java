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
            Departure o = items.get(position);
            if (o != null) {
                TextView hour = (TextView) v.findViewById(R.id.hour);
                TextView text = (TextView) v.findViewById(R.id.text);
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView address = (TextView) v.findViewById(R.id.address);
                TextView rtext = (TextView) v.findViewById(R.id.rtext);
                String spoor = o.getSpoor();
                if ((spoor == null) || (spoor.length() == 0)) {
                    spoor = o.getGeplandSpoor();
                }

                rtext.setText(spoor);
                hour.setText(o.getVertrek());

                text.setText(o.getStatus().toLowerCase());

                String hoe = o.getHoe().toLowerCase();
                
                if (!(o.getLijn().trim().toLowerCase().contains("trein")) && !(o.getLijn().trim().toLowerCase().contains("metro"))) {
                    hoe = hoe + " " + o.getLijn();
                }

                address.setText(hoe);

                name.setText(o.getNaar());

                text.setTextColor(o.getColor1ForDepartures());

                int _color = o.getColor2ForDepartures();
                
                address.setTextColor(_color);
                name.setTextColor(_color);
                hour.setTextColor(_color);
                rtext.setTextColor(o.getColorForSpoor());

                if (o.useDefaultTypeFace()) {
                    text.setTypeface(Typeface.DEFAULT);
                }
                else {
                    text.setTypeface(hour.getTypeface(), Typeface.BOLD);
                }
                
                if (o.getStatus().trim().startsWith("+") && !o.getStatus().trim().startsWith("+0")) {
                    text.setText(o.getStatus().toLowerCase());
                }
                else if (o.getStatus().trim().startsWith("-")) {
                    text.setText(o.getStatus().toLowerCase());
                }
                
                
                
            }
        }    
        
        // Associates the view with an integer - if the position is 0, and bmImg is not null
        // then an advertising will be shown.
        v.setTag(new Integer(position));
        return v;
    }
}
