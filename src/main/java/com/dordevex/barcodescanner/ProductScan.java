package com.dordevex.barcodescanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dordevex.libs.storelib.CommServices;
import com.dordevex.libs.storelib.Observer;
import com.dordevex.libs.storelib.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************
 * 
 * ProductScan
 * 
 * This class is awoke when the barcode scanner has been initiated. It calls
 * the scanner application (ZXing Barcode scanner). When scanner comes back
 * with a barcode, it then calls the servers for the product info and returns
 * this info to the application that called it.
 * 
 * 
 **************************************************************************/
public class ProductScan extends Activity implements Observer {
	/**
	 * Key under which this screen is identified; callers compare against it, so changing the value
	 * breaks that lookup.
	 */
	public static final String activityId = "productscan";
	
	Resources res;
	private TextView textViewBarcode;
	private TextView textViewStatus;
	private CommServices commServices;
	private JSONObject jsonResult;
	private boolean scannerInstalled;
	private boolean accept;
	private Thread taskThread;
	
	/**
	 * The scanned barcode is inserted between searchUrl1 and searchUrl2, so searchUrl1 must end
	 * with "id=" and searchUrl2 must begin with "&".
	 */
	private final static String searchUrl1 = "http://www.storeapi.example/api/storeView.php?action=itemprid&id=";
	private final static String searchUrl2 = "&app=storeapp1&version=1.1.2&platform=iPhone&format=FORMAT_KEY_PLACEHOLDER&userid=USER_ID_PLACEHOLDER";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.productscan);
		
		commServices = CommServices.getSingletonObject();
		res = getResources();
		
		textViewBarcode = (TextView)findViewById(R.id.textView_barcode);
		textViewStatus = (TextView)findViewById(R.id.textView_status);
		textViewStatus.setVisibility(View.GONE);
		jsonResult = null;
		// Assumed true until initiateScan reports otherwise; onResume uses this flag to report a
		// cancelled scan.
		scannerInstalled = true;
		
		IntentIntegrator intentIntegrator = new IntentIntegrator(this);
		intentIntegrator.addExtra("PROMPT_MESSAGE", getResources().getString(R.string.barcodescanner_prompt));
		// A non-null dialog means the scanner app could not be launched and the user is being
		// offered an install instead.
		AlertDialog alertDialog = intentIntegrator.initiateScan();
		if (alertDialog != null) { //not installed
			scannerInstalled = false;
		}
		commServices.usageTracker(res.getString(R.string.htmlserver) + "productScan.html");
	}

	/******************************************************************
	 * onActivityResult
	 * 
	 * Callback for the Barcode scanner application. We retrieve the
	 * barcode from the scanner. It is then sent to the servers and the
	 * information is retrieved. Note, this information is retrieved by using a new Thread,
	 * because we do not want to freeze the system in the meantime.
	 * 
	 * If no barcode was scanned, the ReceivedItemInfoCallback instance
	 * is notified right away.
	 * 
	 *****************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset here because returning from the scanner proves it is installed, so onResume must
		// not report a cancellation.
		scannerInstalled = true;
		jsonResult = null;
		
		//zxing scanner callback
		IntentResult scanResult = 
			IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		
		if (scanResult != null) {
			String barcode = scanResult.getContents();
			// An empty or missing barcode falls through to productInfo with jsonResult still null,
			// which tells the callback that nothing was scanned.
			if (barcode != null && barcode.length() > 0) {
				textViewBarcode.setText(barcode);
				textViewStatus.setVisibility(View.VISIBLE);
				//new thread - retrieving the product info from server
				taskThread = new Thread(new Runnable() {
					@Override
					public void run() {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
						
						// Catches a cancelSearch that ran between start() and this point; any
						// later cancellation is caught only by the accept flag in update().
						if (taskThread.interrupted()) { //cancelled
							cancelSearch();
							ReceivedItemInfoCallback.getInstance().cancelledScan();
						}
						else { 
							//call the server with the barcode - retrieve the result with this.update(JSONArray, action)
							accept = true;
							// The barcode is encoded so that characters such as "&" or spaces
							// cannot split or corrupt the query string.
							String url = searchUrl1 + Uri.encode(barcode) + searchUrl2;
							commServices.callServer(url, "item", ProductScan.this);
							//need to set the taskThread to null, because we will not enter here then when cancelled - only uses the cancelSearch method...
							taskThread = null;
						}
					}
				});
				
				taskThread.setPriority(Thread.NORM_PRIORITY);
				taskThread.start();
				// Returning here keeps productInfo from firing twice; the server answer triggers
				// it later through update().
				return; //the result is reported from update() once the server answers
			}
		}
		ReceivedItemInfoCallback.getInstance().productInfo(this); //tell someone we've returned
	}

	@Override
	protected void onResume() {
		// The user returned without scanning because no scanner app was installed, so the callback
		// is told the scan was cancelled.
		if (!scannerInstalled) {
			ReceivedItemInfoCallback.getInstance().cancelledScan();
		}
		super.onResume();
	}
	/******************************************************************
	 * onPause, onStop, cancelSearch
	 * 
	 * Used when user has clicked BACK in the ProductScan Activity - we
	 * need to interrupt the server-search
	 * 
	 ******************************************************************/

	
	@Override
	protected void onPause() {
		// Only a real finish cancels the search here; an ordinary pause leaves it running, and
		// onStop handles the remaining cases.
		if (isFinishing()) {
			cancelSearch();
		}
		super.onPause();
	}

	
	@Override
	protected void onStop() {
		cancelSearch();
		super.onStop();
	}

	/**
	 * Clearing accept makes update() drop any server answer that arrives after cancellation, even
	 * if callServer has already been issued.
	 */
	private final void cancelSearch() {
		accept = false;
		jsonResult = null;
		
		if (taskThread != null) {
			taskThread.interrupt();
			taskThread = null;
		}
	}

	/******************************************************************
	 * update
	 * 
	 * We retrieve the server information through this method. We
	 * really only need the first item returned, so that is what we note
	 * here. 
	 * 
	 * 
	 ****************************************************************/
	@Override
	public void update(JSONArray jsonarray, String action) {
		// Answers for other actions, or any answer that arrives after cancelSearch, are ignored,
		// so the callback is never notified for them.
		if ("item".equals(action) && accept) {
			jsonResult = null;
			//should really only get one result
			if (jsonarray != null && jsonarray.length() > 0) {
				try {
					jsonResult = jsonarray.getJSONObject(0);
				}
				catch (JSONException ignore) { }
			}
			ReceivedItemInfoCallback.getInstance().productInfo(this);
		};
	}
	
	/**********************************************************
	 * getJSONResult
	 * 
	 * The class ReceivedItemInfoCallback is used as thread-observer
	 * for actions in this class (ProductScan Barcode scanner).
	 * This method returns the jsonResult from the server, if proper result
	 * 
	 * 
	 ********************************************************/
	public final JSONObject getJSONResult() {
		// This is null while nothing has been found, when the search was cancelled, or when the
		// first element was not a JSON object.
		return jsonResult;
	}

}
