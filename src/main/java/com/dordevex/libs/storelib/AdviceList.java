/*
 * Lists advice, FAQ or news articles for the category, theme or search text passed in the intent
 * extras. onCreate shows a progress dialog, styles the heading and illustration from the extras,
 * registers itself as commServices.ob_advice and requests the articles in a background thread. The
 * reply reaches update, which rebuilds storeData.adviceList and posts a code to tHandler. tHandler
 * attaches AdviceListAdaptor and closes the dialog. Tapping a row stores its Advice in
 * storeData.currentAdvice and swaps AdviceDetail into the ViewsGroup container.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceList extends Activity implements Observer {
	
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Context context;
	Resources res;
	Button navbarBack;
	TextView navbarHeading;
	ListView advicelistview;
	private AdviceListAdaptor adviceListAdaptor;
	ImageView illustration;
	/**
	 * Holds the "showimage" extra; the value "no" hides the image in every row.
	 */
	String showImage = "";
	
	/**
	 * Shown in onCreate and cancelled by tHandler for each of the codes 0, 9 and 99.
	 */
	ProgressDialog pdialog;
	
	Handler tHandler;
	
	@Override
	  public void onCreate(Bundle savedInstanceState)
	  {
	        
	    super.onCreate(savedInstanceState);
	      
	    setContentView(R.layout.advicelist);
	     
	    commServices.mlog("initiate advicelist", "onCreate");
	      
	    context = this;
	    res = getResources();
	    
	    commServices.ob_advice = this;
		
		// Set up the Handler
		
		tHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            if (msg.what==0) {
	            	// Called when the advice records are loaded.
	            	// The ListView adaptor is now attached here. 
		        	
	            	adviceListAdaptor = new AdviceListAdaptor((Activity) context, storeData.adviceList);
	            	advicelistview = (ListView) findViewById(R.id.adviceListView);
	            	advicelistview.setAdapter(adviceListAdaptor);
	            	pdialog.cancel();
	            } 
	            else if (msg.what==9) {
	            	// Code 9 comes from update when the task is "IOException".
	            	pdialog.cancel();
	            	Toast.makeText(getApplicationContext(), res.getString(R.string.nocontact), Toast.LENGTH_LONG).show();
	            } else if (msg.what==99) {
	            	pdialog.cancel();
	            	Toast.makeText(getApplicationContext(), res.getString(R.string.noarticlerecordsfound), Toast.LENGTH_LONG).show();	            	
	            }
	        }
	    };

	    // start the progress dialog
	    
		pdialog = new ProgressDialog(this); 
		pdialog.setMessage(res.getString(R.string.waitText));
		pdialog.show();

	    LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
	    LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
	    if (res.getString(R.string.headerback).equals("1")) {
		    titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
	    }
			
		illustration = (ImageView) findViewById(R.id.advicelistillustration);
		
		// The screen expects the extras showimage, category, advicetype, heading, customimage,
		// theme and search; the equals and length calls below throw NullPointerException if
		// advicetype, heading or customimage is absent.
		Bundle extras = getIntent().getExtras(); 
		
		showImage = extras.getString("showimage");
		commServices.mlog("showimage", showImage);
		
		navbarHeading = (TextView) findViewById(R.id.eptoptitle);
		navbarHeading.setText(extras.getString("category"));
    	navbarHeading.setTypeface(storeData.tf);
		
		// The category map is created here only if no earlier screen created it.
		if (storeData.adviceCategoriesMap == null) {
			storeData.adviceCategoriesMap = new HashMap<String, String>();			
		}
		
		// advicetype selects the illustration: advice types hide it, FAQ types show the FAQ
		// picture, and news or any unknown type shows the news picture and swaps in the news
		// heading.
		if (extras.getString("advicetype").equals("advice")|extras.getString("advicetype").equals("Advice")) {  
			illustration.setVisibility(View.GONE);
		} else if (extras.getString("advicetype").equals("advicesearch")) {
			illustration.setVisibility(View.GONE);
		} else if (extras.getString("advicetype").equals("faq")|extras.getString("advicetype").equals("Faqs")) {
			illustration.setImageDrawable(res.getDrawable(R.drawable.bgfaq));			
		} else if (extras.getString("advicetype").equals("faqsearch")) {
			illustration.setImageDrawable(res.getDrawable(R.drawable.bgfaq));	
		} else if (extras.getString("advicetype").equals("news")|extras.getString("advicetype").equals("News")) {
			navbarHeading.setText(res.getText(R.string.newsheader));
			illustration.setImageDrawable(res.getDrawable(R.drawable.bgnews));			
		} else {
			navbarHeading.setText(res.getText(R.string.newsheader));
			illustration.setImageDrawable(res.getDrawable(R.drawable.bgnews));						
		}
		
		// A non-empty heading extra overrides the others and is URL-decoded; for example,
		// "Hot%20tips" shows as "Hot tips".
		if (extras.getString("heading").length() >0) {
			navbarHeading.setText(URLDecoder.decode(extras.getString("heading")));
		}
		

		if (navbarHeading.getText().length() >15) {
		}

		commServices.mlog("customimage", extras.getString("customimage"));
		
		// customimage "1" or "2" replaces the illustration and makes it visible even for types
		// that hid it above.
		if (extras.getString("customimage").equals("1")) {
			commServices.mlog("customimage 1", extras.getString("customimage"));
			illustration.setImageDrawable(res.getDrawable(R.drawable.custombg1));			
			illustration.setVisibility(View.VISIBLE);
		} else if (extras.getString("customimage").equals("2")) {
			commServices.mlog("customimage 2", extras.getString("customimage"));
			illustration.setImageDrawable(res.getDrawable(R.drawable.custombg2));			
			illustration.setVisibility(View.VISIBLE);
		} 
		commServices.mlog("customimage 3", extras.getString("customimage"));
		// The same query goes to the usage tracker; the reply arrives in update with task
		// "advice".
		final String sendurl = res.getString(R.string.server)+"ompaStoreView.php?action=articles&type="+extras.getString("advicetype")+"&category="+extras.getString("category")+"&theme="+extras.getString("theme")+"&searchtext="+extras.getString("search");
		
		commServices.usageTracker(res.getString(R.string.htmlserver)+"adviceList.html?action=articles&type="+extras.getString("advicetype")+"&category="+extras.getString("category")+"&theme="+extras.getString("theme")+"&searchtext="+extras.getString("search"));
		
		// The network call runs off the UI thread, which is why update posts to tHandler instead
		// of building the list itself.
		Thread tThread = new Thread(new Runnable() {
			public void run() {
				commServices.callServer(sendurl, "advice", commServices.ob_advice);
			}
		});
		tThread.start();
		
		navbarBack = (Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				ViewsGroup.group.back();

			}
		});
		
	}

	public void update(JSONArray json, String task) {
		
		if (task.equals("advice")|task.equals("faq")|task.equals("news")) { 
			
			// The list is replaced before the empty check, so entries from an earlier request are
			// dropped even when no records come back.
			storeData.adviceList = new LinkedList<Advice>();
			
			// check for No Records Found from server
			try {
				// Normal records have no "Message" key, so the swallowed exception is the expected
				// path into the loop below.
				JSONObject err = json.getJSONObject(0);
				String message = err.getString("Message");			
				if (message.contains("no records found")) {
					tHandler.sendEmptyMessage(99);
					return;
				} 
			} catch (JSONException e1) {

			}

			// Records missing any field are logged and skipped; the others are added in server
			// order.
			for (int i = 0; i < json.length(); i++) {
		        JSONObject rec;
				try {
					rec = json.getJSONObject(i);
					 Advice tmpAdvice = new Advice(rec.getString("ID"), rec.getString("Header"), rec.getString("Image"), rec.getString("Teaser"), rec.getString("Content"), rec.getString("Category"), rec.getString("Type"));
			        storeData.adviceList.add(tmpAdvice);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("advicelist", e.toString());
				}
			}
			// Posted even when the list stayed empty, which leaves an empty ListView.
			tHandler.sendEmptyMessage(0);			
		} else if (task.equals("IOException")) {
			tHandler.sendEmptyMessage(9);
		}
		
	}
	
	public void onBackPressed() {
		
		ViewsGroup.group.back();
  }
	
/**
 * Builds each list row from the Advice at its position and wires row taps to the detail screen.
 */
class AdviceListAdaptor extends ArrayAdapter<Advice> implements SectionIndexer {
	
        Activity context;
        Resources res;

        LinkedList<Advice> items;
      	/**
      	 * Captured from storeData.categoryList when the adaptor is created.
      	 */
      	String[] sections = storeData.categoryList;

      	HashMap<String, Integer> categoryIndexer;
      	
        public AdviceListAdaptor(Activity context, LinkedList<Advice> items) {
            super(context, R.layout.advicerow, items);
            this.context = context;
            this.items = items;

        }
        
        /**
         * A fresh row is inflated on every call; convertView is not reused.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            res = commServices.bigContext.getResources();

            LayoutInflater inflater = context.getLayoutInflater();

            View row = inflater.inflate(R.layout.advicerow, null);
            
            row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_gradient));
            
            View.OnClickListener adviceclick = 
                    new View.OnClickListener() {
                public void onClick(View v) {
                    
                	// The tapped item becomes the shared currentAdvice, which AdviceDetail reads
                	// in its onCreate.
                	storeData.currentAdvice = items.get(position);
                	
        			Intent iAdviceDetail = new Intent(context, AdviceDetail.class);

        			// Uses the fixed id "advicedetail" with CLEAR_TOP, while links inside a detail
        			// use counted ids.
        			View view = ViewsGroup.group.getLocalActivityManager().startActivity("advicedetail", iAdviceDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ).getDecorView();						    
        					    ViewsGroup.group.replaceView(view);
            		
                }
            };
            
            row.setOnClickListener(adviceclick);

            // HEADER ------------
            
			TextView label1 = (TextView) row.findViewById(R.id.adviceheader);
			label1.setText(items.get(position).getHeader());
			
			// TEASER ------------
			  
			TextView label2 = (TextView) row.findViewById(R.id.adviceteaser);
			label2.setText(items.get(position).getTeaser());
			
			
			// IMAGE ------------
			  
			WebView adviceimage = (WebView) row.findViewById(R.id.adviceimage);
			
			WebSettings settings = adviceimage.getSettings();
			settings.setJavaScriptEnabled(false);
			settings.setBuiltInZoomControls(false);
			adviceimage.setVerticalScrollBarEnabled(false);
			adviceimage.setHorizontalScrollBarEnabled(false);
			adviceimage.setBackgroundColor(Color.TRANSPARENT);
			
			// Uses the same scale rule as the detail image: four times storeData.scale.
			int imageScale = storeData.scale*40/10;
			adviceimage.setInitialScale(imageScale);
			
			adviceimage.setOnClickListener(adviceclick);
			
			// The CSS caps the row image at 300 by 100 pixels and centres it.
			String imgvar = "<img  style='display:block;margin-left:auto;margin-right:auto;max-width:300px;max-height:100px;' src='http://" + items.get(position).getImageLink() +"'/>";
			
			commServices.mlog("html", "<body >"+ imgvar + "</body>");
			
			// The image is shown only for links longer than 3 characters; the later checks can
			// only hide it, and showImage "no" hides it in every case.
			if (items.get(position).getImageLink().length() >3) { 
				adviceimage.loadData("<body >"+ imgvar + "</body>", "text/html", "UTF-8");
				} else {
				adviceimage.setVisibility(View.GONE);
				}
			
			if (items.get(position).getImageLink() == null) {
				adviceimage.setVisibility(View.GONE);
			} 
			
			if (showImage.equals("no")) {
				adviceimage.setVisibility(View.GONE);
			} 
			
			// Teasers shorter than 3 characters hide their label, so the header stands alone.
			if (items.get(position).getTeaser().length() < 3) {
				label2.setVisibility(View.GONE);
			}

            return row;
        }

		@Override
		public int getPositionForSection(int section) {
			// Looks up the list position stored for the category name at this section index.
			return categoryIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return categoryIndexer.get(items.get(position));
		}

		@Override
		public Object[] getSections() {
			return null;
		}
    }
}
