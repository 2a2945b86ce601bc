/*
 * Collects the sender's name, a list name and an event date for publishing the gift list, then
 * sends a header record to the server and opens a mail chooser with a link to the list. onCreate
 * builds the list's public address and at once asks the bit.ly shorten service for a short link;
 * until update parses that reply, shortUrl holds the full decoded address. The date comes from a
 * DatePickerDialog whose listener stores year, month and day and writes a readable label onto the
 * expiery button. Validation failures reuse one AlertDialog id, and its message is rebuilt on each
 * tap.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;

public class WishListSend extends Activity implements Observer {
	private ItemListAdaptor itemListAdaptor;
	StoreData storeData = StoreData.getSingletonObject();
    CommServices commServices = CommServices.getSingletonObject();
    TextView navbarHeading;
    TextView navbarBack;
    TextView wishheader;
	Resources res;
	ListView wishlistview;
    Context context;
    Button sendwishlist,cancelsendwishlist,expiery;
    EditText listname,yourname;
    String validationMessage,shortUrl;
    final static int VALIDATION_ERROR = 1;
    final static int DIALOG_DUEDATE = 2;
    Dialog dialog = null;
    /**
     * These stay zero until a date is picked; the send handler reads mDay 0 as no date, which
     * works because picker days start at 1.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
	
			// monthOfYear is zero-based, so it indexes getShortMonths directly; the label reads
			// month - day - year.
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				DateFormatSymbols dfs =new DateFormatSymbols();
				String[] weekdays = dfs.getShortMonths();
				expiery.setText(weekdays[mMonth] + " - " + mDay + " - " + mYear +" ");
			}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wishlistsend);
		context = this;
        res = getResources();
		commServices.ob_wishlistsend=this;
        // Encoded once so the whole address can sit inside the shorten request's longUrl
        // parameter, then decoded back for use in the mail.
        String listURL = URLEncoder.encode("http://www.store.example/comps/showUserList.php?fid="+
        		res.getString(R.string.format)+"&tid=4cdbbba70f818&listtype=giftlist&wid="+storeData.wishUserID);
		String sendurl="http://api.bit.ly/shorten?version=3&longUrl="+listURL+"&apiKey=YOUR_BITLY_API_KEY&login=YOUR_BITLY_LOGIN&format=json";
		// The mail carries the list's own address until the short link comes back.
		shortUrl = URLDecoder.decode(listURL);
		// Replies reach update through commServices.ob_wishlistsend, so the registration just
		// above must come first.
		commServices.callServer(sendurl,"getbitly",commServices.ob_wishlistsend);
        LinearLayout titlell= (LinearLayout) findViewById(R.id.titleLinearLayout01);
        LinearLayout titlell2= (LinearLayout) findViewById(R.id.titleLinearLayout02);
		if (res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
        wishheader=(TextView)findViewById(R.id.eptoptitle);
        wishheader.setText(res.getString(R.string.publishwish));
        navbarHeading=(TextView)findViewById(R.id.eptoptitle);
        navbarHeading.setTypeface(storeData.tf);
        navbarBack=(Button)findViewById(R.id.epback);
        navbarBack.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		ViewsGroup.group.back();
        	}
        });
        sendwishlist=(Button) findViewById(R.id.sendpublishwishlist);
		sendwishlist.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		// Activity caches one dialog per id, so removing it first makes onCreateDialog
        		// build a new AlertDialog with the current validationMessage.
        		removeDialog(VALIDATION_ERROR);
        		// Checks run in the order name, list name, date, and only the first failure is
        		// reported.
        		if (yourname.getText().length()<1) {
        			validationMessage = "Du må fylle ut ditt navn";
        			showDialog(VALIDATION_ERROR);
        		} else if (listname.getText().length()<1) {      			
        			validationMessage = "Du må fylle ut listens navn";
        			showDialog(VALIDATION_ERROR);        			
        		} else if (expiery.getText().equals(res.getString(R.string.wishlistexpierydateex))){
        			validationMessage = "Du må fylle ut arrangementsdato";
        			showDialog(VALIDATION_ERROR);
        		} else {
        			// Sent as "0" when no date was picked; otherwise as year.month.day with the
        			// month made one-based, so a day picked in March is sent with month 3.
        			String duedateString ="0";
        			if (mDay!=0) {
        				duedateString = mYear+"."+(mMonth+1)+"."+mDay;
        			}
    				String sendurl = res.getString(R.string.server)+"ompaUserListUpdate.php?action=addheader"+
    							"&format="+res.getString(R.string.format)+
    							"&userid="+storeData.wishUserID+
    							"&listtype=giftlist&fullname="+URLEncoder.encode(yourname.getText().toString())+
    							"&listname="+URLEncoder.encode(listname.getText().toString())+
    							"&expierydate="+duedateString;
    				// The reply to this request is routed to commServices.ob_wishlist, not to this
    				// activity's observer.
    				commServices.callServer(sendurl,"sendwishlist",commServices.ob_wishlist);
					// The mail is prepared straight after the request without waiting for its
					// reply, and it carries whatever shortUrl holds at this moment.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/html");
					i.putExtra(Intent.EXTRA_SUBJECT, listname.getText().toString());
					i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body>"+res.getString(R.string.tipafriendhello)+"<p style='font-size:400%'>"+res.getString(R.string.wishlistmailtext)+" "+listname.getText()+" "+
							"<br><br>"+res.getString(R.string.wishlistmailtext2)+" "+shortUrl+" <br><br>"+
							"</body></html>"));
					try {
						startActivity(Intent.createChooser(i, res.getString(R.string.tipafriend)));
				    } catch (android.content.ActivityNotFoundException ex) {
				        Toast.makeText(WishListSend.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				    }
        		}
        	}
        });
        cancelsendwishlist=(Button) findViewById(R.id.cancelpublishwishlist);
        cancelsendwishlist.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		ViewsGroup.group.back();
        	}
        });
		expiery=(Button) findViewById(R.id.wishheaderexpierydate);
		expiery.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		showDialog(DIALOG_DUEDATE);	           		
        	}
        });
		yourname=(EditText)findViewById(R.id.wishheaderyourname);
        listname=(EditText)findViewById(R.id.wishheaderlistname);
	}  
	
	protected Dialog onCreateDialog(int id) {
	    switch(id) {
	    case VALIDATION_ERROR:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 		builder.setTitle("Advarsel!");
	 		builder.setMessage(validationMessage);
	 		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	 		     public void onClick(DialogInterface dialog, int id) {
		 		 	dialog.dismiss();
	 		     }
	 		});
	 		dialog = builder.create();
	    break;
	    case DIALOG_DUEDATE:        	
	        // The picker opens on the date 30 days from today; the stored fields change only when
	        // the user confirms a date.
	        final Calendar c2 = Calendar.getInstance();
	        c2.add(Calendar.DATE, 30);
	        int tYear = c2.get(Calendar.YEAR);
	        int tMonth = c2.get(Calendar.MONTH);
	        int tDay = c2.get(Calendar.DAY_OF_MONTH);
	        dialog = new DatePickerDialog(this,
		            mDateSetListener,
		            tYear, tMonth, tDay);
        break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
    
	public void onBackPressed() {
        ViewsGroup.group.back();
	}
    
	public void update(JSONArray json, String task) {
		// Only the "getbitly" task is handled; other replies are ignored.
		if (task.equals("getbitly")) {    	 
			try {
				String results=json.getJSONObject(0).getString("results");
				// Cuts from 11 characters past "shortUrl", which skips the key, its closing quote,
				// the colon and the opening quote, up to the next quote. It then URL-decodes the
				// result and removes backslashes. For results {"shortUrl":"a\/b"} the key is found
				// at 2, so the cut starts at 13, gives a\/b, and ends as a/b.
				shortUrl=URLDecoder.decode(results.substring(results.indexOf("shortUrl")+11,results.indexOf("\"",results.indexOf("shortUrl")+11))).replace("\\","");
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("WishListSend update", e.toString());
				}
		} 
	}	
	      
}
