/*
 * Shows the departures of one stop area, handed over in the intent under "cluster", with an
 * optional banner row on top. onCreate reads the stop area, wires the back and refresh buttons and
 * calls loadDepartures. loadDepartures posts a progress dialog to the UI thread, then on a worker
 * thread fetches departures (falling back to the cache), asks the ad server for a banner and
 * downloads its image, and builds a ClusterAdapter. It then posts back to the UI thread to install
 * the adapter, show any message and dismiss the dialog. The worker writes bmImg and linkURL, and
 * the row click listener reads them to tell whether row 0 is the banner.
 */
package com.Beltemex.departures;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.Departure;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.StopArea;
import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

public class DeparturesForClusterScreen extends BaseMenuActivity implements
		View.OnClickListener {
	// GUI
	ListView departuresList = null;
	Button back = null;
	Button refresh = null;
	ClusterAdapter adapter = null;
	// End GUI
	// THinks
	StopArea currentCluster = null;
	/**
	 * Obtained and started in onCreate, restarted in onRestart and stopped in onStop, so each
	 * visible stretch of the screen is one tracker session.
	 */
	public GoogleAnalyticsTracker mAnalyticsTracker;
	// End THinks
	// GUI
	TextView title = null;
	// End GUI

	Handler handler = new Handler();

	/**
	 * Non-null means the current adapter was built with the banner in row 0; written by the worker
	 * thread and by downloadFile.
	 */
	Bitmap bmImg = null;
	/**
	 * Both URLs come from the ad parser; on a failed request they keep their earlier values, which
	 * are null on the first load.
	 */
	public String imageURL = null;
	public String linkURL = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.departure_cluster);

		// Google tracking code
		mAnalyticsTracker = GoogleAnalyticsTracker.getInstance();

		// The 60 is the tracker's dispatch period in seconds.
		mAnalyticsTracker.start(Globals.UA, 60, this);

		mAnalyticsTracker.trackPageView("/ClusterLocationsDepartureList");
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
		FlurryAgent.onEvent("departure_times_list", null);
		// End Google tracking code

		if (getIntent().getSerializableExtra("cluster") != null) {
			// Stays null when the extra is missing; only the log line marks that case.
			currentCluster = (StopArea) getIntent().getSerializableExtra(
					"cluster");
		} else {
			Log.v("9292ov", "cluster == null");
		}

		title = (TextView) findViewById(R.id.title);
		title.setText(trans("DepForCluster.title"));

		departuresList = (ListView) findViewById(R.id.departuresList);
		// A zero cache colour hint keeps the list background visible while scrolling.
		departuresList.setCacheColorHint(0);
		// - Sets transparent dividers between list items
		departuresList.setDividerHeight(0);
		back = (Button) findViewById(R.id.back);
		refresh = (Button) findViewById(R.id.refresh);

		back.setOnClickListener(this);
		refresh.setOnClickListener(this);

		// false lets StopArea.getDepartures decide whether a stored result is good enough; only
		// the refresh button forces a reload.
		loadDepartures(false);

		departuresList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Row 0 is the banner only when an image was loaded, because only then did
						// the worker insert a null placeholder at index 0.
						if (bmImg != null && position == 0) {
							// Click on top advert
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(linkURL));
							startActivity(i);
						} else {
							// Click on a row containing a departure
							Departure art = (Departure) departuresList
									.getAdapter().getItem(position);
							Intent departure = new Intent(
									DeparturesForClusterScreen.this,
									ClusterDepartureDetails.class);
							departure.putExtra("departure", art);
							FlurryAgent.onEvent("departure_times_detail", null);
							startActivity(departure);
						}

					}
				});
	}

	@Override
	public void onClick(View view) {
		if (view == back) {
			finish();
		}
		// A separate if rather than else; a view cannot be both buttons, so at most one branch
		// runs.
		if (view == refresh) {
			FlurryAgent.onEvent("departure_times_list_refresh", null);
			loadDepartures(true);
		}
	}

	private void loadDepartures(final boolean forceReload) {
		// Posting, not calling, queues the show ahead of the dismiss that the worker posts later
		// to the same handler, so the dialog is always shown before it is dismissed.
		handler.post(new Runnable() {

			@Override
			public void run() {
				Log.v("9292", "handler thread: "
						+ Thread.currentThread().getName());
				// The first showDialog(1) makes the activity call onCreateDialog(1); later calls
				// reuse that dialog.
				showDialog(1);
			}
		});

		new Thread() {

			@Override
			public void run() {
				ArrayList<Departure> departures;
				String message = null;

				// null means the fetch failed. If the cache still holds departures they are shown
				// with the no-internet message; with no cache either, departures stays null and
				// only the refresh-failed message is shown.
				departures = currentCluster.getDepartures(
						DeparturesForClusterScreen.this, forceReload);
				if (departures == null) {
					departures = currentCluster.getCachedDepartures();
					if (departures != null) {
						message = trans("Globals.INTERNET");
					} else {
						message = trans("Globals.refreshfailed");
					}
				}

				// Captured before any banner row is added; the UI runnable uses it only to decide
				// whether to replace the adapter.
				final ArrayList<Departure> finalDep = departures;

				// The ad request is XML built by concatenation, carrying the site and page IDs
				// from Globals.
				String advertisingCampaignRequest = "<XADS>"
						+ "<TYPE>XML</TYPE>"
						+ "<SOURCE>"
						+ "<SITEID>"
						+ Globals.ADS_SiteID
						+ "</SITEID>"
						+ "<PAGEID>"
						+ Globals.ADS_BannerID
						+ "</PAGEID>"
						+ "<RETURNADDRESS></RETURNADDRESS>"
						+ "<RETURNADDRESSLABEL></RETURNADDRESSLABEL>"
						+ "</SOURCE>"
						+ "<ENVIRONMENT>"
						+ "<USER_AGENT>Android app</USER_AGENT>"
						+ "<REMOTE_ADDR>192.168.100.2</REMOTE_ADDR>"
						+ "<ACCEPT_LANGUAGE>NL</ACCEPT_LANGUAGE>"
						+ "<ACCEPT>ACCEPT</ACCEPT>"
						+ "<USER>3DFGDFGDEGF1</USER>"
						+ "</ENVIRONMENT>"
						+ "<TAGS/>" + "</XADS>";

				try {
					// Any encoding, protocol or I/O failure below is printed and swallowed, so the
					// departures still load without a banner.
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpCall = new HttpPost(Globals.BANNER_URL);
					StringEntity request = new StringEntity(
							advertisingCampaignRequest);
					httpCall.setEntity(request);

					HttpResponse response = httpClient.execute(httpCall);
					AdvertisingParser advertisingParser = new AdvertisingParser(
							mContext);
					try {

						// Parse failures are swallowed too; the getters below then return whatever
						// the parser holds.
						InputStreamReader input = new InputStreamReader(
								response.getEntity().getContent());
						advertisingParser.parse(input);

					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					}

					imageURL = advertisingParser.get_imageURL();
					linkURL = advertisingParser.get_linkURL();

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Reset first, so a failed or undecodable download leaves no banner;
				// BitmapFactory.decodeStream returns null for data it cannot decode.
				bmImg = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(
							imageURL).openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();

					bmImg = BitmapFactory.decodeStream(is);

				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				ClusterAdapter ca = null;
				// A banner needs both an image and a list to sit on top of. Example: 3 departures
				// become 4 rows with null at index 0.
				if (bmImg != null && departures != null) {
					// the banner's row goes on a copy: the list is the stop's cache
					departures = new ArrayList<Departure>(departures);
					departures.add(0, null);
					ca = new ClusterAdapter(
							DeparturesForClusterScreen.this,
							R.layout.cluster_row,
							departures, bmImg);
				} else {
					// When departures is null this adapter is built but never installed, because
					// the UI runnable checks finalDep.
					ca = new ClusterAdapter(
							DeparturesForClusterScreen.this,
							R.layout.cluster_row,
							departures);
				}

				final ClusterAdapter adapter = ca;

				final String finalMessage = message;
				handler.post(new Runnable() {

					@Override
					public void run() {
						// With nothing loaded the old adapter stays, so a failed refresh keeps
						// showing the previous rows.
						if (finalDep != null) {
							DeparturesForClusterScreen.this.adapter = adapter;
							departuresList
									.setAdapter(DeparturesForClusterScreen.this.adapter);
						}

						if (finalMessage != null) {
							Toast.makeText(DeparturesForClusterScreen.this,
									finalMessage, Toast.LENGTH_LONG).show();
						}

						try {
							dismissDialog(1);
						} catch (IllegalArgumentException e) {
							// the screen is gone, and its dialog with it
						}
					}
				});

			}
		}.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		if (id == 1) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(trans("Globals.PLEASE_WAIT"));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setTitle(trans("Globals.PLEASE_WAIT"));
		}
		return dialog;
	}

	@Override
	public void onStop() {
		// Ends the sessions opened in onCreate or onRestart.
		super.onStop();
		FlurryAgent.onEndSession(this);
		mAnalyticsTracker.stop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Restarts the sessions that onStop ended; the first start happens in onCreate.
		mAnalyticsTracker.start(Globals.UA, 60, this);
		FlurryAgent.onStartSession(this, Globals.FLURRY_ID);
	}

	/**
	 * Loads an image into imView on the calling thread and also stores it in bmImg. A null URL
	 * hides the view, a malformed one hides it and returns, and an I/O failure leaves it visible
	 * with its previous image.
	 */
	void downloadFile(String fileUrl, ImageView imView) {
		imView.setAdjustViewBounds(true);
		URL myFileUrl = null;
		if (fileUrl == null)
			imView.setVisibility(View.GONE);
		else {
			imView.setVisibility(View.VISIBLE);

			try {
				myFileUrl = new URL(fileUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				imView.setVisibility(View.GONE);
				return;
			}

			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				bmImg = BitmapFactory.decodeStream(is);
				imView.setImageBitmap(bmImg);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole stream as UTF-8 in 1024-char chunks; a null stream gives "". The stream is
	 * closed even when a read fails, and the exception then propagates.
	 */
	private String convertStreamToString(InputStream is) throws IOException {
		String baseLine = "";

		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is,
						"UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			baseLine = writer.toString();
		}
		return baseLine;
	}
}
