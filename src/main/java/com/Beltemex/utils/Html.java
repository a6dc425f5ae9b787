package com.Beltemex.utils;

public class Html {

	/**
	 * Turns entity-escaped markup (as found in RSS and KML descriptions)
	 * back into HTML, and strips a surrounding CDATA section.
	 */
	public static String replaceHtmlEntities(String s) {
		// A null input throws NullPointerException.
		String ret = s.trim();

		if (ret.startsWith("<![CDATA[") && ret.endsWith("]]>"))
			ret = ret.substring(9, ret.length() - 3);

		ret = ret.replace("&lt;", "<");
		ret = ret.replace("&gt;", ">");
		ret = ret.replace("&quot;", "\"");
		ret = ret.replace("&apos;", "'");
		// This runs before &amp;, so "&amp;#65;" stays "&#65;" rather than becoming "A".
		ret = replaceNumericEntities(ret);
		// last, so "&amp;lt;" stays "&lt;"
		ret = ret.replace("&amp;", "&");

		return ret;
	}

	// &#NN; and &#xNN;
	private static String replaceNumericEntities(String s) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			int start = s.indexOf("&#", i);
			if (start < 0) {
				sb.append(s.substring(i));
				break;
			}
			int end = s.indexOf(';', start);
			// When "&#" has no ';' after it, the rest is copied unchanged.
			if (end < 0) {
				sb.append(s.substring(i));
				break;
			}
			sb.append(s.substring(i, start));
			String num = s.substring(start + 2, end);
			try {
				int cp;
				if (num.startsWith("x") || num.startsWith("X"))
					cp = Integer.parseInt(num.substring(1), 16);
				else
					cp = Integer.parseInt(num);
				// "&#65;" and "&#x41;" both give "A"; an out-of-range number throws and is kept as
				// text.
				sb.appendCodePoint(cp);
			} catch (Exception e) {
				// not a numeric entity: keep it as it was
				sb.append(s.substring(start, end + 1));
			}
			i = end + 1;
		}
		return sb.toString();
	}

}
