/*
 * Lets the user share one trip leg, passed in as an Ov extra, by calendar, email or Twitter.
 * onCreate reads the extras, builds a readable arrival text for the tweet and parses full
 * departure and arrival timestamps for the calendar. onClick dispatches by the tapped row. The
 * calendar row inserts an event through a calendar content provider or falls back to an edit
 * intent, and the mail row hands the prebuilt email text to an email chooser. The Twitter row
 * checks connectivity and then shows two dialogs in turn: an editable message, then a web-based
 * login. Both dialogs are filled in onPrepareDialog, and the login dialog posts the message
 * through DelenOAuth on a worker thread.
 */
package com.Beltemex.planner;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.model.Advice;
import com.Beltemex.model.Ov;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Utils;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShareScreen extends BaseMenuActivity implements View.OnClickListener {

	/**
	 * Row containers, compared by identity in onClick to decide which share action runs.
	 */
	LinearLayout twitter = null, mail = null, agenda = null;
	TextView back = null;
	Ov currentOv = null;
	Advice currentAdvise = null;
	/**
	 * Stays empty if the arrival time cannot be split and parsed, and the tweet's date placeholder
	 * then becomes empty too.
	 */
	String dateArrival = "";
	String email = "";
	String from = "";
	String to = "";

	TextView emailT = null, twitterT = null, calendarT = null, title = null;

	Date departureDate = null;
	Date arrivalDate = null;

	/**
	 * Dialog ids passed to showDialog; onPrepareDialog builds different content for each.
	 */
	private int DIALOG_TWITTER_MESSAGE = 0;
	private int DIALOG_TWITTER_AUTH = 1;

	String twitterStatus = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share);

		if (getIntent().getSerializableExtra("ov") != null) {
			currentOv = (Ov) getIntent().getSerializableExtra("ov");
		}
		if (getIntent().getSerializableExtra("advise") != null) {
			currentAdvise = (Advice) getIntent().getSerializableExtra("advise");
		}
		if (getIntent().getStringExtra("email") != null) {
			email = getIntent().getStringExtra("email");
		}
		// from and to may be null when the extras are absent. They are used as text in the event
		// title, event location and tweet.
		from = getIntent().getStringExtra("from");
		to = getIntent().getStringExtra("to");

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat sdfTo = new SimpleDateFormat("EEEE d MMMMM");
		try {
			// With an arrival time in the form "dd-MM-yyyy HH:mm:ss", the text before the first
			// space is the date. It is reformatted to weekday, day and full month name and then
			// passed through Utils.fixDateLocaleWithWeekdayFirstAndMonthLast.
			String firstPart = currentOv.getArrivaltime().substring(0,
					currentOv.getArrivaltime().indexOf(" "));
			Date d = sdf.parse(firstPart);
			String s = sdfTo.format(d);
			s = Utils.fixDateLocaleWithWeekdayFirstAndMonthLast(s);
			// Takes the time after the space and cuts the last three characters, so "14:30:00"
			// becomes "14:30".
			String secondPart = currentOv.getArrivaltime().substring(
					currentOv.getArrivaltime().indexOf(" ") + 1,
					currentOv.getArrivaltime().length() - 3);

			dateArrival = s + " " + trans("Globals.email_at") + " "
					+ secondPart;
		} catch (Exception e) {

		}

		SimpleDateFormat dates = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		// The "ov" extra is required here: unlike the block above, this code is not inside a try.
		String dep = currentOv.getDeparturetime();
		String arr = currentOv.getArrivaltime();

		try {
			// If either timestamp fails to parse, the exception is only printed and the date stays
			// null. The calendar action needs both dates.
			departureDate = dates.parse(dep);
			arrivalDate = dates.parse(arr);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		twitter = (LinearLayout) this.findViewById(R.id.twitterLayout);
		mail = (LinearLayout) this.findViewById(R.id.emailLayout);
		agenda = (LinearLayout) this.findViewById(R.id.calendarLayout);
		twitterT = (TextView) findViewById(R.id.twitter);
		emailT = (TextView) findViewById(R.id.email);
		calendarT = (TextView) findViewById(R.id.calendar);
		title = (TextView) findViewById(R.id.title);
		title.setText(trans("AdviceScreen.share"));

		back = (TextView) findViewById(R.id.back);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareScreen.this.finish();
			}
		});

		twitterT.setText(trans("Globals.twitterT"));
		emailT.setText(trans("Globals.emailT"));
		calendarT.setText(trans("Globals.calendarT"));

		agenda.setOnClickListener(this);
		mail.setOnClickListener(this);
		twitter.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == agenda) {
			Log.d("9292ov", currentOv.getDeparturetime() + " "
					+ currentOv.getArrivaltime());
			Log.d("9292ov", "van " + departureDate + " tot " + arrivalDate);
			Log.d("9292ov", "van " + departureDate.getTime() + " tot "
					+ arrivalDate.getTime());

			String descr = trans("Globals.travel_advice") + " 9292ov Pro";
			String itemtitle = trans("Globals.Travel") + ": " + from + " , "
					+ to;

			final String[] contentProviders = new String[] {
					"calendar",
					"com.android.calendar"
					};
			Intent intent = null;

			// Tries each calendar provider authority in turn. Any exception, such as an unknown
			// authority or missing permission, is swallowed so the next one is tried, and the loop
			// stops at the first authority that yields an intent.
			for (int i = 0; i < contentProviders.length; i++) {
				final String contentProvider = contentProviders[i];
				try {
					// The event runs from departure to arrival. A 14:00 departure and a 15:30
					// arrival give a duration of 5,400,000 ms, so dtend equals the arrival
					// instant.
					long duration = arrivalDate.getTime()
							- departureDate.getTime();
					long startTimeUtc = departureDate.getTime();

					Cursor cursor = getContentResolver().query
							(Uri.parse("content://" + contentProvider + "/calendars"),
									new String[] { "_id", "access_level","name"}, "selected=1 AND access_level=700", null, "displayName");

							// Uses the first calendar that is selected with access level 700,
							// ordered by displayName. Without one, no event is inserted for this
							// authority.
							if (cursor != null && cursor.moveToNext()) {
							ContentValues values = new ContentValues();
							values.put("calendar_id", +cursor.getInt(0)); // _id
							values.put("dtstart", +startTimeUtc);
							values.put("dtend", +startTimeUtc + duration);
							values.put("title", itemtitle);
							values.put("eventLocation", from);
							values.put("eventTimezone", "UTC");
							values.put("description", descr);

							Uri newRow = getContentResolver().insert(
									Uri.parse("content://" + contentProvider + "/events"), values);

									// Opens the newly inserted row for editing so the user can
									// review or change the event.
									intent = new Intent(Intent.ACTION_EDIT);
									intent.putExtra("beginTime", startTimeUtc);
									intent.putExtra("endTime", startTimeUtc + duration);
									intent.setData(newRow);
							}
							if (cursor != null)
								cursor.close();
						} catch (Exception ex) {
				}
				if (intent != null) {
					break;
				}
			}


			// Fallback when no provider accepted the insert: an edit intent carrying the event
			// fields as extras.
			if (intent == null) {
				intent = new Intent(Intent.ACTION_EDIT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", itemtitle);
				intent.putExtra("beginTime", departureDate.getTime());
				intent.putExtra("endTime", arrivalDate.getTime());
				intent.putExtra("eventLocation", from);
				intent.putExtra("description", descr);
			}
			startActivity(intent);
		} else if (v == mail) {

			currentOv.getDeparturetime().substring(
					currentOv.getDeparturetime().indexOf(" "),
					currentOv.getDeparturetime().length() - 3);

			FlurryAgent.onEvent("advise_email", null);

			final Intent sendIntent = new Intent(Intent.ACTION_SEND);

			sendIntent.putExtra(Intent.EXTRA_SUBJECT,
					trans("Globals.travel_advice") + " 9292ovPro");
			sendIntent.putExtra(Intent.EXTRA_TEXT, email);

			// The message/rfc822 type limits the chooser to apps that handle email.
			sendIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(sendIntent, "Email:"));

		} else if (v == twitter) {

			// Without a connection only a toast is shown, and no dialog is opened.
			if (!Utils.hasInternet(mContext)) {
				Toast.makeText(mContext, trans("Globals.internet"), Toast.LENGTH_LONG).show();
			} else {

				showDialog(DIALOG_TWITTER_MESSAGE);
			}
		}
	}

	protected Dialog onCreateDialog(int id) {
		// Every id gets an empty Dialog, because its content is built in onPrepareDialog, which
		// Android calls each time a managed dialog is shown.
		return new Dialog(mContext);
	}

	/**
	 * Picks the English template only when the language is English, otherwise the Dutch one.
	 * String.replace fills every occurrence of the date and destination placeholders and blanks
	 * the city and time placeholders.
	 */
	private String twitterStatusString() {
		String status = "";
		if (Globals.LANGUAGE.equals(Globals.LANGUAGE_ENGLISH))
			status = Globals.TWITTER_TEXT_EN;
		else
			status = Globals.TWITTER_TEXT_NL;

		status = status.replace("<date>", dateArrival);
		status = status.replace("<to location>", to);
		status = status.replace("<cityname>", "");
		status = status.replace("<time>", "");
		return status;
	}

	protected void onPrepareDialog(int id, final Dialog d) {

		final LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		if (id == DIALOG_TWITTER_MESSAGE) {
			d.setTitle("Twitter");

			// Rebuilt on every showing, so edits from an earlier, cancelled attempt are discarded.
			twitterStatus = twitterStatusString();

			final EditText twitterEditor = new EditText(mContext);
			twitterEditor.setText(twitterStatus);
			linearLayout.addView(twitterEditor);

			Button submit = new Button(mContext);
			submit.setText(trans("Twitter.tweet"));
			submit.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// The edited text is stored before the login dialog opens, because the login
					// branch reads twitterStatus when it starts posting.
					twitterStatus = twitterEditor.getText().toString();
					d.dismiss();
					showDialog(DIALOG_TWITTER_AUTH);
				}
			});

			linearLayout.addView(submit);
		} else if (id == DIALOG_TWITTER_AUTH) {

				final ProgressBar bar = new ProgressBar(ShareScreen.this, null,android.R.attr.progressBarStyleHorizontal);
				d.setTitle("Twitter");
				linearLayout.addView(bar);

			final WebView webview = new WebView(ShareScreen.this);

			final TextView tvPleaseWait = new TextView(mContext);
			tvPleaseWait.setText(trans("Twitter.loading"));

			linearLayout.addView(tvPleaseWait);
			linearLayout.addView(webview);

			webview.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					bar.setProgress(progress);
					Log.v("9292ov", "progress: " + progress);
					// Loading is treated as finished at 100 percent, and the waiting text and bar
					// are hidden.
					if (progress == 100) {
						tvPleaseWait.setVisibility(View.GONE);
						bar.setVisibility(View.GONE);
						}
					}
				});


			Button button_close = new Button(ShareScreen.this);
			button_close.setText(trans("Twitter.close"));
			button_close.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					d.dismiss();
				}
			});

			linearLayout.addView(button_close);


			final DelenOAuth delen = new DelenOAuth();
			delen.webview = webview;
			delen.owningActivity = this;
			// Captures the status at this moment, so the worker thread posts exactly what the user
			// submitted.
			final String finalStatus = twitterStatus;
			Thread thread = new Thread() {
				public void run() {
					// Gives the worker thread a message queue, which Android requires before a
					// Handler can be created on that thread.
					Looper.prepare();
					delen.postMessageAndSendTo(finalStatus, "twitter");
				}
			};

			thread.start();
		}
		// Replaces whatever the dialog showed before with the layout just built for this id.
		d.setContentView(linearLayout);
	}

}
