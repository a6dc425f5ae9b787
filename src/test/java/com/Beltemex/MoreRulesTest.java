/*
 * Checks the app's text and storage helpers directly, then the disruptions and OV-map screens when
 * their back end cannot be reached. The helper tests call static methods of Html, StringUtils,
 * MyXML, Utils and LocationUtils and compare exact strings. The last test points two shared URLs
 * in Globals at a closed local port and puts them back in finally, so tests that follow see the
 * first values.
 */
package com.Beltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import com.Beltemex.planner.Planner9292;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.Html;
import com.Beltemex.utils.LocationUtils;
import com.Beltemex.utils.MyXML;
import com.Beltemex.utils.Preferences;
import com.Beltemex.utils.StringUtils;
import com.Beltemex.utils.Utils;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The rules under the disruptions, the OV maps and the language. */
public class MoreRulesTest extends AppTest {

	@Test
	public void escapedMarkupBecomesHtml() {
		// Named and numeric entities both become characters, so the escaped tag turns into real
		// markup: &quot; gives the quote and &#39; the apostrophe.
		assertEquals("<p class=\"x\">Tom & Jerry's</p>", Html.replaceHtmlEntities("&lt;p class=&quot;x&quot;&gt;Tom &amp; Jerry&#39;s&lt;/p&gt;"));
		// Only one decoding pass runs, so &amp;lt; becomes &lt; and stays escaped text, while
		// decimal &#233; and hex &#xA9; both resolve.
		assertEquals("&lt;b&gt; stays text, \u00e9 \u00a9", Html.replaceHtmlEntities("&amp;lt;b&amp;gt; stays text, &#233; &#xA9;"));
		// The surrounding spaces and the CDATA wrapper are dropped, and its content is kept as it
		// is.
		assertEquals("<b>x</b>", Html.replaceHtmlEntities(" <![CDATA[<b>x</b>]]> "));
	}

	@Test
	public void tagHelpersReadTheFeedsItemByItem() {
		String rss = "<channel><title>Feed</title><item><title>A</title><link>l</link></item><item><title>B</title></item></channel>";
		// The first match wins: the channel title comes before either item title.
		assertEquals("Feed", StringUtils.getTextBetweenTags(rss, "<title>", "</title>"));
		// A start tag that is absent, or one with no closing tag, gives an empty string rather
		// than null.
		assertEquals("", StringUtils.getTextBetweenTags(rss, "<pubDate>", "</pubDate>"));
		assertEquals("", StringUtils.getTextBetweenTags("<link>open", "<link>", "</link>"));
		// Each item's inner text, without the item tags, in document order; the second item has no
		// link and is still listed.
		ArrayList<String> items = StringUtils.getTextsBetweenTags(rss, "<item>", "</item>");
		assertEquals("[<title>A</title><link>l</link>, <title>B</title>]", items.toString());
	}

	@Test
	public void tagHelpersFindAnElementsOwnEndEveryElementALinkAndTheNthTag() throws Exception {
		String page = "<div class=\"o\"><div class=\"a\">x<div class=\"b\">y</div></div>z</div><p>See <a href=\"/info\">Info</a></p>";
		// Runs on its own thread with a time limit, so a helper that loops on nested divs makes
		// get time out instead of stalling the run.
		FutureTask<String> inner = new FutureTask<String>(() -> StringUtils.getTextWithStartingTag(page, "<div class=\"a\">")
				+ StringUtils.getTextsWithStartingTag("<a href=\"?p=1\">x</a><a href=\"?p=1\">y</a>", "<a href=\"?p=1\">"));
		Thread t = new Thread(inner);
		t.setDaemon(true); // a loop that never ends must not keep the tests from ending
		t.start();
		// The nested div stays whole because the text ends at the outer div's own closing tag, not
		// at the first closing tag met, which belongs to the inner div.
		assertEquals("x<div class=\"b\">y</div>[x, y]", inner.get(10, TimeUnit.SECONDS));
		assertEquals("[1, 2]", StringUtils.getTextsWithStartingTag("<li class=\"a\">1</li><li class=\"a\">2</li>", "<li class=\"a\">").toString());
		// The link is found by its href, and its text is returned.
		assertEquals("Info", StringUtils.getTextFromLinkWithHref(page, "/info"));
		MyXML xml = MyXML.parse(new InputSource(new StringReader("<r><a><b>1</b></a><a><b>2</b></a></r>")));
		// Index 1 picks the second b in document order, even though each b sits under a different
		// parent.
		assertEquals("2", xml.findTagValueNamed("b", 1));
	}

	@Test
	public void filesKeepTheirLinesAndGpsIsReadWithAContext() {
		String f = new File(app.getFilesDir(), "log.txt").getPath();
		// A second write to the same path appends rather than replacing the first.
		StringUtils.writeToFile(f, "a\nb\n");
		StringUtils.writeToFile(f, "c\n");
		assertEquals("a\nb\nc\n", StringUtils.readFile(f));
		assertTrue(LocationUtils.isGpsEnabled(app)); // before any screen asks for updates
	}

	@Test
	public void transFollowsTheLanguageAndFallsBackToTheStoredOrDefaultOne() {
		assertEquals("Settings", Utils.trans("Settings.title", app)); // nothing stored: the default, English, is stored
		assertEquals(Globals.LANGUAGE_DEFAULT, Preferences.get(app, "language"));
		// Globals.LANGUAGE wins over the stored English for the next lookup.
		Globals.LANGUAGE = Globals.LANGUAGE_DUTCH;
		assertEquals("Instellingen", Utils.trans("Settings.title", app));
		// With an empty stored language and no global, the lookup falls back to English again.
		Preferences.put(app, "language", "");
		Globals.LANGUAGE = null;
		assertEquals("Settings", Utils.trans("Settings.title", app));
	}

	@Test
	public void withoutTheBackEndDisruptionsAndOvMapsSaySo() throws Exception {
		// Kept so that finally can restore them.
		String delays = Globals.DELAYS_URL, chip = Globals.OV_CHIP_URL;
		// Port 0 gets a free port, and closing the socket at once leaves a local address where
		// nothing listens, so each request is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			Globals.DELAYS_URL = Globals.OV_CHIP_URL = "http://localhost:" + s.getLocalPort() + "/";
		}
		try {
			Activity planner = open(Planner9292.class);
			// Item 2 opens the disruptions summary.
			menu(planner, 2);
			Activity summary = next(planner);
			// The load has ended once the latest dialog stops showing.
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals("No internet connection. Please try again later.", ShadowToast.getTextOfLatestToast());
			// Nothing is listed when the feed cannot be fetched.
			assertEquals(0, ((LinearLayout) summary.findViewById(R.id.linear)).getChildCount());

			// Cleared so that the next toast check can only pass on a toast raised by the map.
			ShadowToast.reset();
			// Item 10 opens the OV-chip map from the summary's own menu.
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
