package com.Beltemex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.LinearLayout;

import com.Beltemex.planner.Planner9292;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Html;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StringUtils;
import com.Beltemex.utils.Utils;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;

/** The rules under the disruptions, the OV maps and the language. */
public class MoreRulesTest extends AppTest {

	@Test
	public void escapedMarkupBecomesHtml() {
		assertEquals("<p class=\"x\">Tom & Jerry's</p>", Html.replaceHtmlEntities("&lt;p class=&quot;x&quot;&gt;Tom &amp; Jerry&#39;s&lt;/p&gt;"));
		assertEquals("&lt;b&gt; stays text, \u00e9 \u00a9", Html.replaceHtmlEntities("&amp;lt;b&amp;gt; stays text, &#233; &#xA9;"));
		assertEquals("<b>x</b>", Html.replaceHtmlEntities(" <![CDATA[<b>x</b>]]> "));
	}

	@Test
	public void tagHelpersReadTheFeedsItemByItem() {
		String rss = "<channel><title>Feed</title><item><title>A</title><link>l</link></item><item><title>B</title></item></channel>";
		assertEquals("Feed", StringUtils.getTextBetweenTags(rss, "<title>", "</title>"));
		assertEquals("", StringUtils.getTextBetweenTags(rss, "<pubDate>", "</pubDate>"));
		assertEquals("", StringUtils.getTextBetweenTags("<link>open", "<link>", "</link>"));
		ArrayList<String> items = StringUtils.getTextsBetweenTags(rss, "<item>", "</item>");
		assertEquals("[<title>A</title><link>l</link>, <title>B</title>]", items.toString());
	}

	@Test
	public void transFollowsTheLanguageAndFallsBackToTheStoredOrDefaultOne() {
		assertEquals("Settings", Utils.trans("Settings.title", app)); // nothing stored: the default, English, is stored
		assertEquals(Globals.LANGUAGE_DEFAULT, Preferences.get(app, "language"));
		Globals.LANGUAGE = Globals.LANGUAGE_DUTCH;
		assertEquals("Instellingen", Utils.trans("Settings.title", app));
		Preferences.put(app, "language", "");
		Globals.LANGUAGE = null;
		assertEquals("Settings", Utils.trans("Settings.title", app));
	}

	@Test
	public void withoutTheBackEndDisruptionsAndOvMapsSaySo() throws Exception {
		String delays = Globals.DELAYS_URL, chip = Globals.OV_CHIP_URL;
		try (ServerSocket s = new ServerSocket(0)) {
			Globals.DELAYS_URL = Globals.OV_CHIP_URL = "http://localhost:" + s.getLocalPort() + "/";
		}
		try {
			Activity planner = open(Planner9292.class);
			menu(planner, 2);
			Activity summary = next(planner);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("No internet connection. Please try again later.", ShadowToast.getTextOfLatestToast());
			assertEquals(0, ((LinearLayout) summary.findViewById(R.id.linear)).getChildCount());

			ShadowToast.reset();
			menu(summary, 10);
			Activity map = next(summary);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("No internet connection. Please try again later.", ShadowToast.getTextOfLatestToast());
			assertEquals(1, ((MapView) map.findViewById(R.id.mapview)).getOverlays().size()); // the location only
		} finally {
			Globals.DELAYS_URL = delays;
			Globals.OV_CHIP_URL = chip;
		}
	}
}
