/*
 * Shows the details of one departure, passed in through the launching intent under the key
 * departure, and offers follow-up actions. onCreate reads the Departure and shows or hides the
 * tip, remark and platform sections depending on whether they hold text. It fills the labels with
 * translated strings from trans, then fills the stop, destination, time and status fields. The
 * more button opens a dialog of three actions: plan a journey from this stop, plan one to it, or
 * show it on a map; back finishes the activity. Flurry and Google Analytics sessions start in
 * onCreate and onRestart and end in onStop, so each visible period is tracked separately.
 */
package com.Beltemex.departures;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.Departure;
import com.Beltemex.GeoMap;
import com.Beltemex.R;
import com.Beltemex.planner.Planner9292;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class ClusterDepartureDetails extends BaseMenuActivity implements android.view.View.OnClickListener {

    Button more = null;
    Button back = null;
    TextView naar = null;
    TextView halte = null;
    TextView halte_nummer = null;
    TextView tijd = null;
    TextView status = null;
    TextView title = null;
    TextView spoor = null;
    /**
     * Set only from the intent extra. The rest of onCreate uses it without a null check, so the
     * activity needs a departure extra to start.
     */
    Departure currentDeparture = null;
    LinearLayout spoorLayout = null;
    
    TextView statusText = null;
    TextView tip = null;
    TextView merking = null;
    LinearLayout marketingLayout = null;
    LinearLayout tipLayout = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android refuses window feature requests after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.cluster_departure_row);

        addFromToVia();
        
        FlurryAgent.onStartSession(this,  Globals.FLURRY_ID);
        
        // init Google Analytics
        mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();
        // The second argument is the dispatch period in seconds, so collected hits are sent every
        // 60 seconds.
        mAnalyticsTracker.start(Globals.UA, 60, this);
        mAnalyticsTracker.trackPageView("/ClusterLocationDetails");

        spoorLayout = (LinearLayout)findViewById(R.id.spoorLayout);
        marketingLayout = (LinearLayout)findViewById(R.id.marketingLayout);
        tipLayout = (LinearLayout)findViewById(R.id.tipLayout);
        
        if (getIntent().getSerializableExtra("departure") != null) {
            currentDeparture = (Departure)getIntent().getSerializableExtra("departure");
        }

        tip = (TextView)findViewById(R.id.tip);
        merking = (TextView)findViewById(R.id.merking);
        
        // A tip or remark counts as present only when it is non-null and not blank after trimming.
        // A blank one hides its whole section.
        boolean haveTip = (currentDeparture.getTip() != null && currentDeparture.getTip().trim().length() > 0);
        boolean haveOpmerking = (currentDeparture.getOpmerking() != null && currentDeparture.getOpmerking().trim().length() > 0);
        tipLayout.setVisibility(haveTip ? LinearLayout.VISIBLE : LinearLayout.GONE);
        marketingLayout.setVisibility(haveOpmerking ? LinearLayout.VISIBLE : LinearLayout.GONE);

        if (haveOpmerking) {
            merking.setText(currentDeparture.getOpmerking());
            marketingLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_single));
        }

        if (haveTip) {
            tip.setText(currentDeparture.getTip());
            tipLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.table_row_single));
        }

        TextView viaText = (TextView) findViewById(R.id.viaText);
        viaText.setText(trans("Planner.via"));
        setVia(currentDeparture.getVia().trim());
        
        ((TextView) findViewById(R.id.fromText)).setText(trans("AdviceScreen.fromText"));
        ((TextView) findViewById(R.id.toText)).setText(trans("AdviceScreen.toText"));
        
        ((TextView) findViewById(R.id.tijdText)).setText(trans("ClusterDepDetails.tijd"));
        
        // A missing side code type, or the placeholder "---", falls back to "spoor". The
        // lower-cased word is then looked up through trans, and the untranslated word is kept when
        // trans returns null, before it is capitalized for the label.
        String sideCodeType = currentDeparture.getSideCodeType();
        if (sideCodeType == null || "---".equals(sideCodeType)) {
            sideCodeType = "spoor";
        }

        String sideCodeTypeTrans = trans(sideCodeType.toLowerCase());
        if (sideCodeTypeTrans != null) {
            sideCodeType = sideCodeTypeTrans;
        }

        ((TextView) findViewById(R.id.spoorText)).setText(Utils.capitalize(sideCodeType));

        statusText = (TextView) findViewById(R.id.statusText);
        statusText.setText(trans("ClusterDepDetails.status"));
        
        more = (Button) findViewById(R.id.more);
        back = (Button) findViewById(R.id.back);

        more.setOnClickListener(this);
        back.setOnClickListener(this);

        title = (TextView) findViewById(R.id.title);
        naar = (TextView) findViewById(R.id.to);
        halte = (TextView) findViewById(R.id.from);
        halte_nummer = (TextView) findViewById(R.id.halte_nummer);

        tijd = (TextView) findViewById(R.id.tijd);
        status = (TextView) findViewById(R.id.status);

        spoor = (TextView) findViewById(R.id.spoor);

        more.setText(trans("ClusterDepDetails.more"));

        // As in the list row, the actual platform wins and the planned one fills in when the
        // actual is null or empty. The platform section is made visible only when a non-empty
        // value remains; otherwise it keeps the visibility set in the layout.
        String spoor_actual = currentDeparture.getSpoor();
        String spoor_planned = currentDeparture.getGeplandSpoor();
        if ((spoor_actual == null) || (spoor_actual.length() == 0)) {
            spoor_actual = spoor_planned;
        }

        if ((spoor_planned != null) && (spoor_planned.length() == 0)) {
        }
        if ((spoor_actual != null) && (spoor_actual.length() > 0)) {
            spoorLayout.setVisibility(LinearLayout.VISIBLE);
            spoor.setTextColor(currentDeparture.getColorForSpoor());
            spoor.setText(spoor_actual);
        }

        if ((currentDeparture.getLijn().toLowerCase().trim().contains("trein")) || (currentDeparture.getLijn().toLowerCase().trim().contains("metro"))) {
            naar.setText(currentDeparture.getNaar());
        } else {
            naar.setText(currentDeparture.getNaar());
        }

        // trains and metros show only the transport type, other lines also the line name
        if ((currentDeparture.getLijn().toLowerCase().trim().contains("trein")) || (currentDeparture.getLijn().toLowerCase().trim().contains("metro"))) {
            title.setText(currentDeparture.getHoe().toLowerCase());
        } else {
            title.setText(currentDeparture.getHoe().toLowerCase() + " " + currentDeparture.getLijn());
        }

        // The translated stop-number label and the number are joined with one space.
        halte_nummer.setText(trans("Cluster.halte_nummer") + " "
                + currentDeparture.getHalteNummer());
        halte.setText(currentDeparture.getCluster().getName());

        tijd.setText(currentDeparture.getVertrek());
        status.setText(currentDeparture.getStatus().toLowerCase());
        // The status colour comes from the same departure colour method the list row uses for its
        // status text.
        status.setTextColor(currentDeparture.getColor1ForDepartures());
        
    }

    @Override
    public void onClick(View view) {
        // The back and more checks are independent ifs, so a view matching neither does nothing.
        if (view == back) {
            finish();
        }

        if (view == more) {

            // The dialog reports only the chosen index. The handler maps it back to an action by
            // comparing the trimmed label with fresh trans results, so each branch relies on trans
            // returning the same text on both calls.
            final CharSequence[] items = {
                    trans("ClusterDepDetails.from_this"),
                    trans("ClusterDepDetails.to_this"),
                    trans("ClusterDepDetails.show_on_map")
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Intent plan = null;

                    if (items[item].toString().trim().equals(trans("ClusterDepDetails.from_this"))) {

                        FlurryAgent.onEvent("departure_times_detail_planfrom", null);
                        
                        // Both planning branches pass the stop's name to the planner, under
                        // fromThisPlace or toThisPlace, each paired with a marker extra of the
                        // same prefix.
                        plan = new Intent(ClusterDepartureDetails.this, Planner9292.class);
                        plan.putExtra("fromThis", "fromThis");
                        plan.putExtra("fromThisPlace", currentDeparture.getCluster().getName());
                        startActivity (plan);
                    }
                    else if (items[item].toString().trim().equals(trans("ClusterDepDetails.to_this"))) {

                        FlurryAgent.onEvent("departure_times_detail_planto", null);

                        plan = new Intent(ClusterDepartureDetails.this, Planner9292.class);
                        plan.putExtra("toThis", "toThis");
                        plan.putExtra("toThisPlace", currentDeparture.getCluster().getName());
                        startActivity (plan);
                    }
                    else if (items[item].toString().trim().equals(trans("ClusterDepDetails.show_on_map"))) {

                        FlurryAgent.onEvent("departure_times_detail_map", null);

                        // The map receives the stop's coordinates and a current marker rather than
                        // a stop name.
                        Intent map = new Intent(ClusterDepartureDetails.this, GeoMap.class);
                        map.putExtra("lat",currentDeparture.getCluster().getLat());
                        map.putExtra("lon",currentDeparture.getCluster().getLon());
                        map.putExtra("current", "current");
                        startActivity(map);
                    }
                }
            });
            AlertDialog alert = builder.create();

            alert.show();
        }
    }

    /**
     * Assigned in onCreate and used again in onStop and onRestart, so those callbacks rely on
     * onCreate having run first.
     */
    public GoogleAnalyticsTracker mAnalyticsTracker;
    @Override
    public void onStop() {
      super.onStop();
      FlurryAgent.onEndSession(this);
      
      // Ends the tracker session started in onCreate or onRestart, and onRestart starts a new one
      // when the activity comes back.
      mAnalyticsTracker.stop();
    }

    @Override
    public void onRestart() {
      super.onRestart();
      FlurryAgent.onStartSession(this,  Globals.FLURRY_ID);
      mAnalyticsTracker.start(Globals.UA, 60, this);
    }

}
