/*
 * Lists the article categories of one kind (advice, faq or news, from the "type" extra) and opens
 * AdviceList, AdviceAsk or ItemSearch inside the ViewsGroup host. onCreate shows a progress dialog
 * and starts a thread that asks the server for the categories, passing this activity as observer
 * through commServices.ob_advicecategories. The answer arrives in update, which rebuilds the
 * shared storeData.adviceCategories list and adviceCategoriesMap and posts a code to tHandler. The
 * handler then fills the ListView or shows a toast and closes the dialog, so the list exists only
 * after that message.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdviceCategories extends Activity implements Observer {

	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	
	private AdviceCategoryListAdaptor acListAdaptor;
	Handler tHandler;
	ProgressDialog pdialog;
	ListView aclistview;

	TextView navbarHeading;
	ImageView adviceillustration;
	ImageView ask;
	ImageView productlink;
	ImageView search;
	Button navbarBack;
	Button searchButton;
	EditText searchText;
	LinearLayout searchBar;
	
    Context context;
	Resources res;
	
	Dialog dialog = null;
	/**
	 * Id given to showDialog when a search is too short; onCreateDialog builds the warning for it.
	 */
	static final int DIALOG_SEARCH = 0;
	
	/**
	 * Lower-cased "type" extra; it picks the heading, illustration and visible icons, and goes
	 * into the server URL and every AdviceList intent.
	 */
	String advicetype;
	String showImage = "";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.advicecategories);
        
        context = this;
        res = getResources();

        // The worker thread below reads this singleton field as its observer, so it has to be set
        // before that thread starts.
        commServices.ob_advicecategories = this;
        
        // Created on the UI thread, so codes posted from update run their view changes there: 0
        // builds the list, 9 reports no server contact, 99 no records, and each closes the
        // progress dialog.
        tHandler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		if (msg.what == 0) {
        			// The adapter wraps the list update just built; a later load puts a new list
        			// into storeData.adviceCategories, so the adapter has to be rebuilt to show
        			// it.
        			acListAdaptor = new AdviceCategoryListAdaptor((Activity) context, storeData.adviceCategories);
        			aclistview = (ListView) findViewById(R.id.advicecategoriesListView);
        			aclistview.setAdapter(acListAdaptor);
        			pdialog.cancel();
        		}
        		else if (msg.what == 9) {
        			pdialog.cancel();
        			Toast.makeText(getApplicationContext(),res.getString(R.string.nocontact),Toast.LENGTH_LONG).show();
        		}
        		else if (msg.what == 99) {
        			pdialog.cancel();
        			Toast.makeText(getApplicationContext(),res.getString(R.string.norecordsfound),Toast.LENGTH_LONG).show();
        		}
        		
        	}
        };
        
        commServices.usageTracker(res.getString(R.string.htmlserver) + "adviceCategories.html");
        
        // The dialog stays up until tHandler handles one of its codes.
        pdialog = new ProgressDialog(this);
        pdialog.setMessage(res.getString(R.string.waitText));
        pdialog.show();
        
        LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
		if (res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
        
		navbarHeading = (TextView)findViewById(R.id.eptoptitle);
        navbarHeading.setTypeface(storeData.tf);
        
        adviceillustration = (ImageView) findViewById(R.id.adviceillustration);
        
        ask = (ImageView) findViewById(R.id.advicecategoriesquestion);
        productlink = (ImageView) findViewById(R.id.advicecategoriesproductlink);
        
        search = (ImageView) findViewById(R.id.advicecategoriessearch);
        
        searchBar = (LinearLayout) findViewById(R.id.adviceSearchbar);
        
        searchButton = (Button) findViewById(R.id.adviceSearchButton);
        searchText = (EditText) findViewById(R.id.adviceSearchText);
        
	    // The intent must carry a "type" extra: without extras or without type, these lines throw
	    // NullPointerException.
	    Bundle extras = getIntent().getExtras(); 
	    showImage = extras.getString("showimage", "");
	    
	    advicetype = extras.getString("type").toLowerCase();
	    
	    // Advice hides both the ask and product icons; faq and news keep ask and hide the product
	    // link. An unrecognised type keeps the layout's heading and illustration and shows both
	    // icons.
	    if (advicetype.equals("advice")) {
	    	navbarHeading.setText(res.getString(R.string.adviceheader));
		    adviceillustration.setImageDrawable(res.getDrawable(R.drawable.bgadvice));
		    
		    ask.setVisibility(View.GONE);
		    productlink.setVisibility(View.GONE);
	    } else if (advicetype.equals("faq")) {
	    	navbarHeading.setText(res.getString(R.string.faqheader));
		    adviceillustration.setImageDrawable(res.getDrawable(R.drawable.bgfaq));
		    
		    productlink.setVisibility(View.GONE);
	    } else if (advicetype.equals("news")) {
	    	navbarHeading.setText(res.getString(R.string.newsheader));
		    adviceillustration.setImageDrawable(res.getDrawable(R.drawable.bgnews));
		    
		    productlink.setVisibility(View.GONE);
	    }
	    
	    // advicetype is read when the thread runs, e.g. type "FAQ" asks for
	    // storeView.php?action=articlecategories&type=faq after the server base string.
	    Thread tThread = new Thread(new Runnable(){
        	@Override
        	public void run() {
	        	String sendurl = res.getString(R.string.server) +
	        	"storeView.php?action=articlecategories&type=" + advicetype;

	        	commServices.callServer(sendurl, "advicecategories", commServices.ob_advicecategories);
	        }
        });
        tThread.start();
	    
        navbarBack = (Button) findViewById(R.id.epback);
        navbarBack.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ViewsGroup.group.back();
        	}
        });
        
	    // Each tap toggles the search bar between VISIBLE and GONE.
	    search.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            if (searchBar.getVisibility() == View.VISIBLE) {
					searchBar.setVisibility(View.GONE);
				} else {
					searchBar.setVisibility(View.VISIBLE);
				}
	        }
          });
	    
	    searchButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Fewer than three characters, spaces included, shows the warning dialog: "ab" is
	        	// refused, "abc" opens the results.
	        	if (searchText.getText().length() < 3) {
					showDialog(DIALOG_SEARCH);
				} else {
					searchBar.setVisibility(View.GONE);
				    
			    	// Hides the keyboard before the view is swapped so it does not stay over the
			    	// results.
			    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
				    
		        	Intent iAdviceList = new Intent(context, AdviceList.class);
					// An empty category together with a search text makes AdviceList filter by the
					// search text instead of by category. Category and search go URL-encoded, as
					// the article links pass them.
					iAdviceList.putExtra("category", "");
					iAdviceList.putExtra("advicetype", advicetype);
					iAdviceList.putExtra("theme", "");
					iAdviceList.putExtra("search", URLEncoder.encode(searchText.getText().toString()));
					// The heading shows the raw text, not the encoded form.
					iAdviceList.putExtra("heading", searchText.getText().toString());
					iAdviceList.putExtra("showimage", showImage);
					iAdviceList.putExtra("customimage", "0");
					// The group's LocalActivityManager starts AdviceList under the id
					// "advicelist"; CLEAR_TOP makes it replace an existing activity of that id
					// with one built from these extras.
					View view = ViewsGroup.group
					.getLocalActivityManager()
					.startActivity(
							"advicelist",
							iAdviceList
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();

					// Again, replace the view
					ViewsGroup.group.replaceView(view);
				}
	        }
          });
	    
	    ask.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// AdviceAsk starts under the same "advicelist" id, so it takes the place of any
	        	// advice list held there.
	        	Intent iAdviceAsk = new Intent(context, AdviceAsk.class);
				View view = ViewsGroup.group
				.getLocalActivityManager()
				.startActivity(
						"advicelist",
						iAdviceAsk
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();

				// Again, replace the view
				ViewsGroup.group.replaceView(view);
	        }
          });
	    
	    productlink.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	Intent iItemSearch = new Intent(context, ItemSearch.class);
        		// ItemSearch opens with param1 "0" under its own "itemsearch" id.
        		iItemSearch.putExtra("param1", "0");
        		View view = ViewsGroup.group
        		.getLocalActivityManager()
        		.startActivity(
            			"itemsearch",
            			iItemSearch
            			.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        		
        		// Again, replace the view
        		ViewsGroup.group.replaceView(view);
	        }
          });

    }
	
	// CommServicesProcedure is finished
	@Override
	public void update(JSONArray jsonarray, String action){
		// Only "advicecategories" and "IOException" are handled; any other action is ignored and
		// leaves the progress dialog showing.
		if (action.equals("advicecategories")) {
			// Fresh collections replace the old ones, so a reload never appends duplicates; Advice
			// resolves category ids through this map.
			storeData.adviceCategories = new LinkedList<String>();
			storeData.adviceCategoriesMap = new HashMap<String,String>();
			for (int i=0; i<jsonarray.length(); i++) {
				JSONObject rec = null;
				try {
					rec = jsonarray.getJSONObject(i);
					// The name is added before the id is read, so a record with a categoryname but
					// no categoryid is listed yet missing from the map; a failing record does not
					// stop the loop.
					storeData.adviceCategories.add(rec.getString("categoryname"));
					storeData.adviceCategoriesMap.put(rec.getString("categoryid"), rec.getString("categoryname"));
				} catch (JSONException e) {
					e.printStackTrace();
					Log.e("main update shoppinglist", e.toString());
					}
			}
			// Sent even when no record was added, so an empty array gives an empty list rather
			// than the no-records toast.
			tHandler.sendEmptyMessage(0);
		} else if (action.equals("IOException")) {
			// Server failures arrive as the action "IOException" and become code 9, the no-contact
			// toast.
			tHandler.sendEmptyMessage(9);
		}
   	}
	
	@Override
	protected Dialog onCreateDialog (int id){
        
        // The platform calls this once per id and reuses the dialog afterwards, so later short
        // searches show the same warning instance; unknown ids return null.
        switch(id){
        case DIALOG_SEARCH:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Advarsel!");
            builder.setMessage("Søk må være på minimum 3 bokstaver");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                     dialog.dismiss();
                }
           });
            dialog = builder.create();
            break;
        default:
            dialog = null;
            break;
        }
        
        return dialog;
    }
	
	@Override
	public void onBackPressed() {
		// Back is routed to the host group so it steps back a view instead of finishing this
		// embedded activity.
		ViewsGroup.group.back();
	}
	
	/**
	 * Adapter for the category names; each row opens AdviceList for its category.
	 */
	class AdviceCategoryListAdaptor extends ArrayAdapter<String> implements SectionIndexer {
		Activity context; 
		LinkedList<String> items; 
		HashMap<String, Integer> categoryIndexer;
		Resources res;
		
		/**
		 * Section names are taken from storeData.categoryList when the adapter is constructed.
		 */
		String[] sections = storeData.categoryList;
		
		public AdviceCategoryListAdaptor(Activity context, LinkedList<String> items) {
			super(context, R.layout.advicecategoryrow, items);
			this.context = context;  
			this.items = items;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			// Resources come from commServices.bigContext, not from this activity, and are fetched
			// on every call.
			res = commServices.bigContext.getResources();
			LayoutInflater inflater = context.getLayoutInflater(); 
	        // Each call inflates a new row and ignores convertView, so every row gets its own
	        // listener bound to its final position.
	        View row = inflater.inflate(R.layout.advicecategoryrow, null);
	          
	        row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_gradient));
	        
	        row.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View v) {
		        	Intent iAdviceList = new Intent(context, AdviceList.class);
					// The category is URL-encoded for the request, e.g. "Garden tools" becomes
					// "Garden+tools", while the heading keeps the plain name.
					iAdviceList.putExtra("category", URLEncoder.encode(items.get(position)));
					iAdviceList.putExtra("advicetype", advicetype);
					iAdviceList.putExtra("theme", "");
					iAdviceList.putExtra("search", "");
					iAdviceList.putExtra("heading", items.get(position));
					iAdviceList.putExtra("showimage", showImage);
					iAdviceList.putExtra("customimage", "0");
					View view = ViewsGroup.group
					.getLocalActivityManager()
					.startActivity(
							"advicelist",
							iAdviceList
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();

					// Again, replace the view
					ViewsGroup.group.replaceView(view);
	        	}
	        });
	        
	    	TextView label1 = (TextView) row.findViewById(R.id.adviceactegoryrowtext);
	        label1.setText(items.get(position));
	        
		    return(row);
		}
		
		@Override
		public int getPositionForSection(int section) {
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
