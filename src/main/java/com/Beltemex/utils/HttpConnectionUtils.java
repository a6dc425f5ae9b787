/*
 * Sends HTTP requests through one lazily built, shared Apache client and turns response bodies
 * into strings. getClient creates the client on first use with the connect and read timeouts from
 * Globals. readFromUrl issues a GET. doPost and doPostIS form-encode a map of parameters as UTF-8
 * and POST it. All three hand the response stream to convertStreamToString, which reads it line by
 * line and then closes it. readFromUrl passes failures to the caller, while both POST methods
 * swallow them and return null.
 */
package com.Beltemex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;

public class HttpConnectionUtils {

	static DefaultHttpClient client;

	public static DefaultHttpClient getClient(){
		// The client is built only while the field is null, so the timeouts set here stay fixed
		// for as long as the field keeps it; later changes to Globals have no effect on it.
		if(client==null){
			BasicHttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, Globals.HTTP_CONNECT_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, Globals.HTTP_READ_TIMEOUT);
			client = new DefaultHttpClient(httpParameters);
		}
		return client;
	}
	
	public static String readFromUrl(String url) throws Exception {
		HttpGet gm = new HttpGet(url);
        try {

			// execute the HTTP GET request
			HttpResponse resp = getClient().execute(gm);
			return convertStreamToString(resp.getEntity().getContent());
		}
		catch (Exception e) {
			// Rethrows unchanged, so connection, timeout and read errors reach the caller, unlike
			// in the POST methods below.
			throw e;
		}
	}

    public static String convertStreamToString(InputStream is) throws IOException {
	    // InputStreamReader here decodes with the platform default charset, whatever charset the
	    // response declares.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            // readLine strips "\n", "\r" or "\r\n" and one "\n" is added back, so "a\r\nb"
	            // becomes "a\nb\n" with a trailing newline; an empty stream gives "".
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        throw e;
	    } finally {
	        try {
	            // The stream is closed even when reading fails; an error from close itself is
	            // dropped so it cannot replace the result or the read exception.
	            is.close();
	        } catch (IOException e) {
	        }
	    }
	    return sb.toString();
	}
    
    public static String doPost(HashMap<String, String> params, String url) {
		HttpPost httpost = new HttpPost(url);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		Set<Entry<String, String>> entryset = params.entrySet();
	    for (Iterator<Entry<String, String>> iterator = entryset.iterator(); iterator
	            .hasNext();) {
	        Entry<String, String> mapentry = iterator.next();
	        String key = mapentry.getKey().toString();
	        String value = mapentry.getValue();
	        nvps.add(new BasicNameValuePair(key, value));
	    }
	    
	    String s = null;
	    try {
	        // On any failure in encoding, sending or reading, s stays null, so callers must treat
	        // null as a failed request rather than an empty reply.
	        httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
	        HttpEntity entity = getClient().execute(httpost).getEntity();
	        s=convertStreamToString(entity.getContent());
	    } catch (Exception e) {
	    }
	    return s;
	}
    
    public static String doPostIS(HashMap<String, String> params, String url) {
		HttpPost httpost = new HttpPost(url);
		// adds the current time as "hash" parameter
		params.put("hash", ""+System.currentTimeMillis());
		
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		Set<Entry<String, String>> entryset = params.entrySet();
	    for (Iterator<Entry<String, String>> iterator = entryset.iterator(); iterator
	            .hasNext();) {
	        Entry<String, String> mapentry = iterator.next();
	        String key = mapentry.getKey().toString();
	        String value = mapentry.getValue();
	        nvps.add(new BasicNameValuePair(key, value));
	    }
	   
	    String s = null;
	    try {
	        httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
	        HttpEntity entity = getClient().execute(httpost).getEntity();
	        s=convertStreamToString(entity.getContent());
	    } catch (Exception e) {
	    }
	    return s;
	}
    
    public static InputStream stringToInputStream(String str) {
 	   // getBytes encodes with the platform default charset.
 	   byte[] bytes = str.getBytes();
	   return new  ByteArrayInputStream(bytes);
    } 
    

	public boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo gives null when no network is active, which also leads to false.
	    if (netInfo != null && netInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}

}
