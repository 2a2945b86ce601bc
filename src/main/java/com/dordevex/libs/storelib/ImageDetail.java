/*
 * Shows one image from the shared store data with its place, name, date, description, like count,
 * report option and comments, hosted by a parent activity. onCreate shows a progress dialog,
 * builds the header and controls, and then asks the server for the like count on a worker thread.
 * The reply comes back through update(), which sends a numeric code to the UI-thread handler; the
 * handler writes the count and closes the dialog. Tapping the like picture sends a like request
 * the same way, and the report text opens a confirm dialog whose OK button sends a report request.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDetail extends Activity implements Observer {
		WebView img;
		WebView imglarge;
		/**
		 * Both come from getSingletonObject, so every screen shares the same instances, including
		 * the current image chosen before this screen opens.
		 */
		CommServices commServices = CommServices.getSingletonObject();
		StoreData storeData = StoreData.getSingletonObject();
		Resources res;
		Context context;
		Handler tHandler;
		ProgressDialog pdialog;
		TextView likes, iplace, idate, iname, idesc, ireport, navbarHeading;
		LinearLayout comments, iPrimary, iSecondary;
		ImageView likeimg;
		/**
		 * Shared request URL, set by the count request in onCreate and again by the like tap; each
		 * worker reads it when it runs.
		 */
		String sendurl;
		/**
		 * Like count that the handler's code 0 shows; it is set from the server reply or raised by
		 * one after a like.
		 */
		int likesthis;
		Bundle extras;
		Button navbarBack;
		Dialog dialog;
	    /**
	     * Id passed to showDialog and matched in onCreateDialog.
	     */
	    static final int DIALOG_REPORT = 1;

		   @Override
		    public void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        requestWindowFeature(Window.FEATURE_NO_TITLE);
		        setContentView(R.layout.imagedetail);
				  commServices.mlog("initiate imagedetail","onCreate");
		        res = getResources();
		        context=this;
		        extras = getIntent().getExtras();
		        
				// Registered so that worker threads can pass this activity to callServer as the
				// observer whose update() gets the reply.
				commServices.ob_imagedetail=this;
				 // Built on the parent activity and shown before any request starts; every handler
				 // code cancels it.
				 pdialog = new ProgressDialog(this.getParent());
				 pdialog.setMessage(res.getString(R.string.waitText));
				 pdialog.show();

   	    // Header and controls are set up first because the handler writes to navbarHeading and
   	    // likes.
   	    initHeader();
		initControls();
	    // Created before the request thread starts, so update() always finds a handler when the
	    // reply arrives. Code 0 shows the count, 1 means zero likes, 9 means a failed call and 99
	    // means no records; every code cancels the progress dialog.
	    tHandler = new Handler()
	    {
	    	public void handleMessage(Message msg)
	    	{
				commServices.mlog("thandler msg",Integer.toString(msg.what));
				// The heading font is resized through storeData on every message, whatever the
				// code.
				navbarHeading.setTextSize(TypedValue.COMPLEX_UNIT_PX, storeData.adjustedFont(navbarHeading));
	    		  if (msg.what==0)
		    		{
		    			// Example: a likesthis value of 3 gives "3 " followed by the likesthis
		    			// string resource.
		    			likes.setText(likesthis+" "+ storeData.res.getString(R.string.likesthis));
	    				pdialog.cancel();
		    		}
		    		else if (msg.what==1)
		    		{
		    			pdialog.cancel();
		    		}
	    		  else if (msg.what==9)
		    		{
		    			pdialog.cancel();
		    		}
	    		  else if (msg.what==99)
		    		{
		    			pdialog.cancel();
		    		}
	    	}
	    };
	    	// Asks for the number of likes of the current image, keyed by its file path.
	    	sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=numoflikes&datatype=images&id1="+storeData.currentImage.getFilePath();
   final Thread tThread = new Thread(new Runnable()
	    	{
	            public void run()
	            {
				// Runs off the UI thread; the reply reaches update() with the task "likes".
				commServices.callServer(sendurl,"likes",commServices.ob_imagedetail);

	            }
	       });
	    	tThread.start();
		        commServices.usageTracker(res.getString(R.string.htmlserver)+"imagedetail.html?filepath="+storeData.currentImage.getFilePath());
}

	   private void initHeader() {
			LinearLayout titlell = (LinearLayout)findViewById(R.id.titleLinearLayout01);
			LinearLayout titlell2 = (LinearLayout)findViewById(R.id.titleLinearLayout02);
			// Header styling applies only when the headerback resource is the string "1".
			if (res.getString(R.string.headerback).equals("1")) { 
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
			}
			navbarHeading = (TextView)findViewById(R.id.eptoptitle);
// An empty heading extra falls back to the alternate header text.
if (extras.getString("heading").length()<1)
{
	navbarHeading.setText(storeData.res.getString(R.string.imagedetailaltheader));
}
else
{
	navbarHeading.setText(extras.getString("heading"));
}
			navbarHeading.setTypeface(storeData.tf);
			navbarBack = (Button)findViewById(R.id.epback);
            navbarBack.setOnClickListener(new View.OnClickListener() {
               	public void onClick(View v) {  
              // Back goes through the shared view group rather than finishing this activity;
              // onBackPressed does the same.
              ViewsGroup.group.back();
               }
               });  		
	   }
	   
	   private void initControls()
		{     
			iPrimary = (LinearLayout)findViewById(R.id.imagedetailprimary);   
			iSecondary = (LinearLayout)findViewById(R.id.imagedetailsecondary);  
			img = (WebView)findViewById(R.id.imagedetailimage); 
			likes  = (TextView)findViewById(R.id.imagedetaillikes);
			likeimg  = (ImageView)findViewById(R.id.imagedetaillikeillustration); 
			iplace  = (TextView)findViewById(R.id.imagedetailplace);
			idate  = (TextView)findViewById(R.id.imagedetaildate); 
			iname  = (TextView)findViewById(R.id.imagedetailname);  
			idesc  = (TextView)findViewById(R.id.imagedetaildescription); 
			ireport  = (TextView)findViewById(R.id.imagedetailreport);
			comments  = (LinearLayout)findViewById(R.id.imagedetailcomments); 
			iplace.setText(storeData.currentImage.getPlace());
			iname.setText(storeData.currentImage.getName());
			idate.setText(storeData.niceDate(storeData.currentImage.getCreated()));
			idesc.setText(storeData.currentImage.getContent());
	        WebSettings sset=img.getSettings();
	        sset.setJavaScriptEnabled(false);
	        sset.setBuiltInZoomControls(false);
	        // Initial scale is getScale() times itemScaleAdjust, divided by 10. Example: a width
	        // of 840 gives 200, and with itemScaleAdjust 5 the scale is 100.
	        img.setInitialScale((getScale()*Integer.parseInt(res.getString(R.string.itemScaleAdjust)))/10);
	    	String imgtmp=res.getString(R.string.htmlserver)+"noimage.png";
	        	if (storeData.currentImage.getFilePath().length()>5) {
	        		if (storeData.currentImage.getFilePath().contains("http")) {
	        		imgtmp=storeData.currentImage.getFilePath();
	        		}
	        		else {
	        			imgtmp="http://" + storeData.currentImage.getFilePath();
	        		}
	        	}
			// The inline style centres the image with a border and padding, and storeData adds the
			// size part from the imagedetailwidth and imagedetailheight resources.
			String styling="style='display:block;margin-left:auto;margin-right:auto;border: 1px solid #4C3C1B;"+
			"padding: 3px;background-color: #FFFFFF;"+
			storeData.styleImageSize(Integer.parseInt(storeData.res.getString(R.string.imagedetailwidth)), Integer.parseInt(storeData.res.getString(R.string.imagedetailheight)));
			commServices.mlog("imgtmp",imgtmp);
			String imgvar="<img "+styling+" src='"+imgtmp+"'/>";
			commServices.mlog("imgvar",imgvar);
	        // any link tap toggles between the normal and the enlarged image view
	        WebViewClient client = new WebViewClient() {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                commServices.mlog("url",url);
	                if (iPrimary.getVisibility()==View.VISIBLE) {
	                	iSecondary.setVisibility(View.VISIBLE);
	                	iPrimary.setVisibility(View.GONE);
	                }
	                else {
	                	iSecondary.setVisibility(View.GONE);
	                	iPrimary.setVisibility(View.VISIBLE);
	                }
	                return true;
	            }
	        };
	        img.setWebViewClient(client);
	        img.clearView();
	        img.setBackgroundColor(Color.TRANSPARENT);
			commServices.mlog("imgvar",imgvar);
	        // The image is wrapped in a link so that a tap reaches shouldOverrideUrlLoading above.
	        // loadData takes the markup as a URL, so the '#' of the colours is escaped.
	        img.loadData(("<body style='margin:0;padding:0' ><a href='action:enlarge'>"+imgvar+"</a></body>").replace("#", "%23"), "text/html", "UTF-8");
	        
			// Enlarged version for the secondary layout, with the same source and its size from
			// styleImageSize(300,80).
			String stylinglarge="style='display:block;margin-left:auto;margin-right:auto;border: 1px solid #4C3C1B;"+
			"padding: 3px;background-color: #FFFFFF;"+
			storeData.styleImageSize(300,80);
			String imgvar2="<img "+stylinglarge+" src='"+imgtmp+"'/>";
			commServices.mlog("imgvar2",imgvar2);
			// Made in code and added to iSecondary. It shares the same client, so a tap on either
			// image switches the layouts back.
			imglarge=new WebView(context);
			imglarge.setWebViewClient(client);
			imglarge.clearView();
			imglarge.setBackgroundColor(Color.TRANSPARENT);
			imglarge.loadData(("<body style='margin:0;padding:0' ><a href='action:enlarge'>"+imgvar2+"</a></body>").replace("#", "%23"), "text/html", "UTF-8");
			iSecondary.addView(imglarge);
			likeimg.setOnClickListener(new View.OnClickListener() {
               	public void onClick(View v) {  
						// Adds a like for the current image; the reply arrives in update() as
						// "likethis".
						sendurl=res.getString(R.string.server)+"ompaStoreUpdate.php?action=add&pwd=nopwd&datatype=likes&cdatatype=images&plu=YOUR_PLU_ID&id1="+storeData.currentImage.getFilePath();
		       final Thread tThread = new Thread(new Runnable()
			    	{
			            public void run()
			            {
						commServices.callServer(sendurl,"likethis",commServices.ob_imagedetail);
			            }
			       });
			    	tThread.start();
						         
               }
               });  
			ireport.setOnClickListener(new View.OnClickListener() {
               	public void onClick(View v) {  
           	       // Android calls onCreateDialog only the first time this id is shown, and later
           	       // calls reuse that dialog.
           	       showDialog(DIALOG_REPORT);
               }
               });  
			// Comments for this image load into a CommentView placed in the comments layout.
			CommentView cview=new CommentView(context);
			comments.addView(cview);
	    	commServices.mlog("debx", "1");
			cview.fetchComments("images",storeData.currentImage.getFilePath(),"");  
	    	commServices.mlog("debx", "2");

		}
	   
	   
	   /**
	    * Runs on the worker thread that called callServer. It only changes likesthis and sends
	    * codes, and tHandler does the view work on the UI thread.
	    */
	   public void update(JSONArray json,String task) {
		  commServices.mlog("ItemList update",task);
			if (task.equals("likes"))
		  {
				try {

			        // A Message field containing "no records found" ends with code 99. A record
			        // without Message throws, which is logged, and the count is read next.
			        JSONObject rec = json.getJSONObject(0);
			        boolean exist = rec.getString("Message").contains("no records found");
			        if (exist) {
			        	tHandler.sendEmptyMessage(99);
			        	return;
			        }
				} catch (JSONException e) {
					commServices.mlog("imagedetail update json(0)", e.toString());
			
				}		
			
			try {

				JSONObject rec = json.getJSONObject(0);
		        // A count of "0" sends code 1, which closes the dialog and leaves the likes text
		        // as laid out. Any other count is stored and shown through code 0.
		        if (rec.getString("numoflikes").equals("0")) {
		        	tHandler.sendEmptyMessage(1);
		        	return;
		        }
		        else {
		        	likesthis=rec.getInt("numoflikes");
		        	tHandler.sendEmptyMessage(0);
		    		return;
		        }
			 }
			catch (JSONException e) { 
				commServices.mlog("imagedetail update json(0)", e.toString());

			}
		  }
	   else if (task.equals("IOException")) {
			// A failed call, reported as the task "IOException", closes the dialog through code 9.
			tHandler.sendEmptyMessage(9);
	   }
	  

	   if (task.equals("likethis"))
	   {
		   // The like reply is not read; the shown count goes up by one and code 0 rewrites the
		   // text, so 3 becomes 4.
		   likesthis++;
		   	tHandler.sendEmptyMessage(0);
	   }
	   }
	   
		public void onBackPressed() {
			ViewsGroup.group.back();
		}
	   
		private int getScale(){
		    // Reference width in pixels; the result is the screen width as a percentage of it.
		    // Example: 720 px gives 171.
		    int PIC_WIDTH=420;
		    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		    int width = display.getWidth();
		    Double val = new Double(width)/new Double(PIC_WIDTH);
		    val = val * 100d;
		    return val.intValue();
		}



	    @Override
	    protected Dialog onCreateDialog(int id) {
	        // Only DIALOG_REPORT builds a new dialog; any other id returns the dialog field as it
	        // stands.
	        switch (id) {
	        case DIALOG_REPORT:
	        	// The builder uses the parent activity, as the progress dialog does.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
	        	builder.setTitle(storeData.res.getString(R.string.reportargumenttitle));
	        	builder.setMessage(storeData.res.getString(R.string.reportargumentmessage));
	        	builder.setPositiveButton(storeData.res.getString(R.string.ok), new DialogInterface.OnClickListener() 
	        	{
	        	public void onClick(DialogInterface dialog, int id) {
	        		// Files a report on the current image by its file path; the reply goes to
	        		// update() with the task "filereport".
	        		String sendurl=storeData.res.getString(R.string.server)+"ompaStoreUpdate.php?action=filereport&pwd=nopwd&datatype=images" +
	        		"&ipath="+storeData.currentImage.getFilePath()+
	        		"&plu=YOUR_PLU_ID";
	               // Like the like button, the call runs on a worker thread.
	               new Thread(new Runnable() {
	            	   public void run() {
	            		   commServices.callServer(sendurl,"filereport",commServices.ob_imagedetail);
	            	   }
	               }).start();
	        	   dialog.dismiss();
	        	}
	        	});
	        	builder.setNegativeButton(storeData.res.getString(R.string.cancel), new DialogInterface.OnClickListener() 
	        	{
	        	public void onClick(DialogInterface dialog, int id) {
	        	    dialog.dismiss();
	        	}
	        	});
	        		// Kept in the field so that the method returns it after the switch.
	        		dialog = builder.create();
	            break;
	        default:
	            break;
	        }
	        return dialog;
	    }	   
}
