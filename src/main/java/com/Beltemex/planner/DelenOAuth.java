/*
 * Posts a message for a chosen network to a server endpoint, then drives a WebView through the
 * authorisation pages the server's reply describes. onCreate shows a spinner and starts a worker
 * thread that POSTs the form-encoded message and parses the XML reply. Back on the UI thread the
 * reply's url tag is loaded. Its failed, success, activityOn and allowed lists then decide, by
 * substring match, which page loads close the screen with a toast, show the spinner or are let
 * through. An exception during the request shows an error toast and finishes the activity.
 */
package com.Beltemex.planner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.Beltemex.BaseMenuActivity;
import com.Beltemex.R;
import com.Beltemex.utils.Globals;
import com.Beltemex.utils.MyXML;
import com.Beltemex.utils.StringUtils;

import java.net.URI;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;

public class DelenOAuth extends BaseMenuActivity {
	WebView webview = null;
	Bundle dialog_params = null;	
	int facebook_state = 0;
	ProgressDialog uploadSpinner = null;
	Activity owningActivity = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);         

        this.setContentView(R.layout.delenoauth);
        owningActivity = this; 
        webview = (WebView) findViewById(R.id.wv);
        
        final String network = getIntent().getStringExtra("network");
        final String message = getIntent().getStringExtra("message");
        
        uploadSpinner = new ProgressDialog(this);
        uploadSpinner.setMessage("Loading...");
        uploadSpinner.show();
        
        Thread thread = new Thread() {
            @Override public void run() {
                // The network request runs on this worker thread so it stays off the UI thread;
                // Looper.prepare attaches a looper to it.
                Looper.prepare();
                postMessageAndSendTo(message, network);
            }
        };
        thread.start();
    }
    
    // uploads a message using HTTP POST.
    public void postMessageAndSendTo(String message, String network) {     	 
    		DefaultHttpClient client = new DefaultHttpClient();
    		
    	    try {
    	    	// The network name is appended directly to Globals.TWITTER_OAUTH_URL, so it must
    	    	// already be valid in a URL; a null network appends the text "null".
    	    	URI uri = new URI(Globals.TWITTER_OAUTH_URL + network);
    	    	String contentType = "application/x-www-form-urlencoded";
    	        HttpPost post = new HttpPost(uri);
    		    // The body is message=<encoded text>, matching the form-urlencoded Content-Type
    		    // header added next.
    		    post.setEntity(new ByteArrayEntity(genPostData(message)));
    		    post.addHeader("Content-Type", contentType);
    		    HttpResponse response = client.execute(post);
    		    InputSource stream = new InputSource(response.getEntity().getContent());
    		
    		    // The parsed reply is final so the UI-thread runnable and every WebViewClient
    		    // callback below can read it; all later routing depends on its tags.
    		    final MyXML xml = MyXML.parse(stream);
    		    final Activity activity = owningActivity;
    		    // The WebView and the spinner must be touched on the UI thread, so everything
    		    // after parsing is posted there.
    		    runOnUiThread(new Runnable() {
    		    	public void run() {
    		    		if (uploadSpinner != null) {    		                        
    		    	        uploadSpinner.hide();
    		    	    }
    		    		
    		    		String url = xml.findTagValueNamed("url");
    		    		
    		    		webview.clearCache(true);
    		    		webview.setFocusable(true);
    		    		webview.setFocusableInTouchMode(true);
    		    		
    		    		webview.setWebViewClient(new WebViewClient() {
    		    			// Any load error ends the flow: a toast with the error description,
    		    			// the spinner dismissed and the activity finished.
    		    			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		    				Toast.makeText(activity, trans("Twitter.error") + ": " + 
    		    						description, Toast.LENGTH_SHORT).show();
    		    				if (uploadSpinner != null) {
    		    					uploadSpinner.dismiss();
    		    				}
    		    				activity.finish();
             	    		}
    		    			
    		    			// onLoadResource sees every resource a page loads, so sub-requests and
    		    			// redirects matching the failed or success lists also close the
    		    			// screen.
    		    			public void onLoadResource (WebView wv, String url) {
    		    				Log.v("9292ov", "webview is loading: " + url);
    		    				boolean closeWindow = false;
    		    				
    		    				if (urlMatchesList(url, xml, "failed")) {
    		    					// Both failed and success URLs toast the text after "error=",
    		    					// which is null when the URL lacks it.
    		    					String err = errorMessageFromUrl(url);
    		    					Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
    		    					closeWindow = true;
    		    				}
    		    				else if (urlMatchesList(url, xml, "success")) {
    		    					String err = errorMessageFromUrl(url);
    		    					Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
    		    					closeWindow = true;
    		    				}
    		    				else if (urlMatchesList(url, xml, "activityOn")) {
    		    					if (uploadSpinner != null) {    		                        
    			    	        	    uploadSpinner.show();
    			    	        	}
    		    				}
    		    	
    		    				if (closeWindow) {
    		    					if (uploadSpinner != null) {    		                        
    			    	        	    uploadSpinner.dismiss();
    			    	        	}
    		    					
    			    	        	activity.finish();  
    		    				}
             	    		}
    		    			
    		    			// Returning true in every case stops the WebView loading the URL
    		    			// itself; only URLs matching activityOn or allowed are loaded, through
    		    			// the explicit loadUrl, and all others are dropped.
    		    			public boolean shouldOverrideUrlLoading (WebView wv, String url) {
    		    				boolean openUrl = false;
    		    				boolean closeWindow = false;
    		    				
    		    				// Lists are checked in the order failed, success, activityOn,
    		    				// allowed, so a URL matching several is handled by the first.
    		    				if (urlMatchesList(url, xml, "failed")) {
    		    					String err = errorMessageFromUrl(url);
    		    					Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
    		    					closeWindow = true;
    		    				}
    		    				else if (urlMatchesList(url, xml, "success")) {
    		    					String err = errorMessageFromUrl(url);
    		    					Toast.makeText(activity, err, Toast.LENGTH_LONG).show();
    		    					closeWindow = true;
    		    				}
    		    				else if (urlMatchesList(url, xml, "activityOn")) {
    		    					openUrl = true;
    		    					if (uploadSpinner != null) {    		                        
    			    	        	    uploadSpinner.show();
    			    	        	}
    		    				}
    		    				else if (urlMatchesList(url, xml, "allowed")) {
    		    					openUrl = true;
    		    				}
    		    	
    		    				if (openUrl) {
    		    					Log.v("9292ov", "opening url: " + url);
    		    					wv.loadUrl(url);
    		    				}
    		    				if (closeWindow) {
    		    					if (uploadSpinner != null) {    		                        
    			    	        	    uploadSpinner.dismiss();
    			    	        	}
    		    					
    			    	        	activity.finish();  
    		    				}	    				
    		    				return true;
             	    		}
             	    	});
    		    		
            		    Log.v("9292ov", "opening url: " + url);
    		    		webview.loadUrl(url);
	    		    }
	    	    });
    	    } catch (Exception ex) {
    	    	runOnUiThread(new Runnable() { public void run() { // this thread runs no looper: toast and close on the screen's thread
    	        Toast.makeText(owningActivity, trans("Twitter.error"), Toast.LENGTH_LONG).show();
    	        if (uploadSpinner != null) {                  
        	        uploadSpinner.dismiss();
        	    }
    	        owningActivity.finish();
    	    	}});
    	    }
    }
    
    private byte[] genPostData(String message) {    
		// urlEncode keeps characters such as & or = in the message from splitting the form field;
		// getBytes uses the platform default charset.
		String postdata_str = "message="+StringUtils.urlEncode(message);
		
	    return postdata_str.getBytes();
	}
      
    public String errorMessageFromUrl(String url) {
 		String errorToken = "error=";
 
 		// Everything after the first "error=" is taken and decoded, later parameters included:
 		// ".../done?error=Denied%20access&x=1" gives "Denied access&x=1".
 		int idx = url.indexOf(errorToken);
 
 		if (idx < 0) {
 			return null;
 		}
 
 		idx += errorToken.length();
 		return URLDecoder.decode(url.substring(idx));
    }
    
    public boolean urlMatchesList(String url, MyXML xml, String baseTag) {
    	if (xml == null) {
    		return false;
    	}
    	
    	// Each child item of the base tag holds a URL fragment, and a URL matches when it contains
    	// any of them; a missing base tag yields no match.
    	MyXML list = xml.findTagNamed(baseTag);
    	
    	if (list != null) {     		
    		for (int kk=0;kk<list.items.size();++kk) {
    			if (url.contains(list.items.get(kk).value)) {
    				return true;
    			}    			
    		}         		    			         	
    	}
    	
    	return false;
    }
}
