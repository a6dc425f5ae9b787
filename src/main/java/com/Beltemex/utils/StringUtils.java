/*
 * Static helpers for rough text and HTML handling, and for reading whole files and appending to
 * them. The tag helpers work on raw strings with indexOf, split and regular expressions, not with
 * a parser. getTextsWithStartingTag calls getTextWithStartingTag again and again, and that method
 * keeps nested tags of the same name balanced by masking each matched pair. writeToFile relies on
 * readFile to keep the existing content.
 */
package com.Beltemex.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Both kinds of quote become &quot;, and curly braces are removed.
	 */
	public static String addslashes(String string) {
		return  string.replaceAll("'", "&quot;").replaceAll("\"", "&quot;").replace("{", "").replace("}", "");
	}
	
	public static String stripslashes(String string) {
		return string.replace("\\'", "'").replace("\\\"", "\"");
	}
	
	public static int countOccurences(String needle, String haystack) {
		int count = 0;
		// Counts matches that don't overlap, so "aa" in "aaaa" gives 2; an empty needle gives 0
		// instead of looping.
		int index = needle.length() > 0 ? haystack.indexOf(needle) : -1;
		while(index > -1) {
			count++;
			index = haystack.indexOf(needle, index + needle.length());
		}
		return count;
	}
	
	public static String stripTags(String content) {
		// &amp; is decoded last, so "&amp;quot;" ends up as "&quot;" rather than an apostrophe.
		return content.replaceAll("\\<.*?>","").replaceAll("&nbsp;", " ").replaceAll("&quot;", "'").replaceAll("&amp;", "&");
	}
	
	public static String stripSpaces(String content) {
		while(content.indexOf("\t") > -1) {
			content = content.replaceAll("\t", " ");
		}
		// Repeats because one pass only halves each run: three spaces become two, then one.
		while(content.indexOf("  ") > -1) {
			content = content.replaceAll("  ", " ");
		}
		return content;
	}
	
	public static String getTextBetweenTags(String source, String from, String to) {
		try {
			int fromPos = source.indexOf(from);
			// toPos counts from fromPos. A missing from makes substring(-1) throw, and the catch
			// turns that into "".
			int toPos = source.substring(fromPos).indexOf(to);
			String result = "";
			if(fromPos > -1 && toPos > -1 ) {
				result = source.substring(fromPos+from.length(), fromPos+toPos);
			}
			return result;
			} catch (Exception e) {}
		return "";
	}
	
	public static String br2nl(String source) {
		return source.replaceAll("<br>","\n").replaceAll("<br/>","\n").replaceAll("<br />","\n")
					.replaceAll("<BR>","\n").replaceAll("<BR/>","\n").replaceAll("<BR />","\n")
					.replaceAll("<bR>","\n").replaceAll("<bR/>","\n").replaceAll("<bR />","\n")
					.replaceAll("<Br>","\n").replaceAll("<Br/>","\n").replaceAll("<Br />","\n");
	}
	
	public static ArrayList<String> getTextsBetweenTags(String source, String from, String to) {
		ArrayList<String> result = new ArrayList<String>();
		// from and to are regular expressions. The text before the first from is skipped, and each
		// later piece is cut at its first to, so "a<b>1</b>c<b>2</b>" with <b> and </b> gives 1
		// and 2.
		String[] parts = source.split(from);
		boolean first = true;
		for(String part:parts) {
			if(first) {
				first = false;
				continue;
			}
			String[] pp = part.split(to);
			result.add(pp[0]);
		}
		return result;
	}
	
	public static String getTextFromLinkWithHref(String source, String hrefPart) {
		String text = "";
		try {
			// The "<" prefix turns the cut fragment href="..."> into a tag that stripTags removes,
			// so <a href="x/y">Go</a> with "x" yields Go. Any missing piece throws and returns "".
			text = "<"+source.substring(source.indexOf("href=\""+hrefPart), source.indexOf("</", source.indexOf("href=\""+hrefPart)));
			text = stripTags(text);
		} catch (Exception e){}
		return text;
	}
	
	public static String replaceAmp(String str){
		return str.replace("&amp;", "&");
	}
	
	
	/**
	 * startingTag must contain a space, because the tag name runs from after "<" up to that space;
	 * <div class="a"> gives <div and </div.
	 */
	public static String getTextWithStartingTag(String source, String startingTag) {
		
		String start = startingTag;
		String page = source;
		
		String endTag = "</"+start.substring(1, start.indexOf(" "));
		String strTag = "<"+start.substring(1, start.indexOf(" "));
		int posStartTag = 0;
		int i = 0;
		
		posStartTag = page.indexOf(start);
		if(posStartTag < 0) {
			return "";
		}
		String pagebkp = page.substring(posStartTag);
		// Each pass masks one opener and the next closer with # and % runs of the same length, so
		// indexes stay valid, and i holds the latest masked closer. For <div
		// a>x<div>y</div>z</div>, the second pass masks the inner pair and the result is
		// x<div>y</div>z.
		while(pagebkp.contains(endTag)) {
			if(pagebkp.contains(strTag)) {
				pagebkp = pagebkp.replaceFirst(strTag, createStartTagMask(strTag.length()));
				i = pagebkp.indexOf(endTag);
				pagebkp = pagebkp.replaceFirst(endTag, createEndTagMask(endTag.length()));
			}
			// the start tag is closed once no opening tag is left before this closing one
			int nextStrTag = pagebkp.indexOf(strTag);
			if(nextStrTag < 0 || nextStrTag > i) {
				break;
			}
		}
		pagebkp = pagebkp.replaceAll(createStartTagMask(strTag.length()), strTag);
		pagebkp = pagebkp.replaceAll(createEndTagMask(endTag.length()), endTag);
		// Skips the starting tag itself and stops just before its matching closer.
		String result = pagebkp.substring(start.length(), i);
		return result;	
	}
	
	private static String createStartTagMask(int len) {
		String result = "";
		for(int i = 0; i< len; ++i) {
			result += "#";
		}
		return result;
	}
	
	private static String createEndTagMask(int len) {
		String result = "";
		for(int i = 0; i< len; ++i) {
			result += "%";
		}
		return result;
	}
	
	public static ArrayList<String> getTextsWithStartingTag(String source, String startingTag) {
		ArrayList<String> result = new ArrayList<String>();
		// Removing the first literal startingTag each round lets the next call find the following
		// element; the loop stops at the first empty result.
		while(getTextWithStartingTag(source, startingTag).length() > 0 ) {
			String res = getTextWithStartingTag(source, startingTag);
			result.add(res);
			source = source.replaceFirst(Pattern.quote(startingTag), "");
		}
		return result;
	}
	
	public static long getNumbers(String str) {
		String nr = "";
		for(int i = 0; i < str.length(); ++i) {
			String ch = str.substring(i, i+1);
			try{
				int digit = Integer.parseInt(ch);
				nr += digit;
			} catch(Exception e){}
		}
		return Long.parseLong(nr);
	}
	
	public static String urlEncode(String string) {
		// Only spaces are converted; no other character is encoded.
		return string.replaceAll(" ", "+");
	}
	
    public static String readFile( File f ) {
    	 String content = "";
	    try {
	    	FileInputStream fstream = new FileInputStream(f.getAbsolutePath());
	    	DataInputStream in = new DataInputStream(fstream);
	    	// Decodes with the platform default charset. On an error the message is printed and
	    	// the text read so far is returned.
	    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	    	char[] buf = new char[1024];
	    	int n;
	    	while ((n = br.read(buf)) != -1)   {
	    		content += new String(buf, 0, n);
	    	}
	    	in.close();
    	} catch (Exception e) {
    		System.err.println("Error read: " + e.getMessage());
    	}
        return content;
    }
	  
    public static String readFile( String f ) {
    	return readFile( new File(f) );
    }
	    
	public static void writeToFile( String file, String content ) {
	    try {
	    	// Appends by reading the old content and rewriting the whole file; a missing file
	    	// reads as "" and is then created.
	    	String cont = StringUtils.readFile(file);
	    	FileWriter fstream = new FileWriter(file);
	    	BufferedWriter out = new BufferedWriter(fstream);
	    	out.write(cont+content);
	    	out.close();
    	} catch (Exception e) {
    		System.err.println("Error write: " + e.getMessage());
    	}
	}
	
}
