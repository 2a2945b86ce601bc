/*
 * Loads job postings from the server and lists them, filtered by county or by position category.
 * onCreate shows a progress dialog and starts a thread that calls getJobs, which hands the request
 * to CommServices with this activity as observer. update parses the reply into StoreData and posts
 * a code to tHandler, so filtering and list building happen on the UI thread. filterJobs rebuilds
 * StoreData.filteredJobs from currentCounty and currentCategory and sets a new JobListAdaptor.
 * Tapping a row stores the job in StoreData.currentJob and swaps in a JobDetail view through
 * ViewsGroup.group.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobList extends Activity implements Observer {
	 
	/**
	 * Shared singleton that holds jobs, filteredJobs, the county and category sets, and
	 * currentJob, which JobDetail reads.
	 */
	StoreData storeData;
	TextView itemListHeader;
	CommServices commServices;
	private JobListAdaptor jobListAdaptor;
	ProgressDialog pdialog;
	String sendurl;
	Resources res;
	ListView joblistview;
	Context context;
	/**
	 * Codes posted to this handler: 0 means jobs were parsed, 9 a failed server call, 99 a reply
	 * saying no records were found.
	 */
	Handler tHandler;
	// Need handler for callbacks to the UI thread
	
	static final int DIALOG_COUNTIES = 1;
    static final int DIALOG_POSITIONS = 2;
	Dialog dialog;
	TextView navbarHeading;
	Button navbarBack;
	ImageView pickCounty;
	ImageView pickPosition;
	String[] counties;
	String[] cats;
	String[] sortedCats;
	String[] sortedCounties;
	/**
	 * "Alle" matches any value, and each picker dialog resets the other filter to "Alle", so at
	 * most one filter narrows the list.
	 */
	String currentCounty="Alle";
	String currentCategory="Alle";
	boolean touched=false;

/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		commServices = CommServices.getSingletonObject();
		storeData = StoreData.getSingletonObject();
	    setContentView(R.layout.joblist);
	    context=this;
	    res = getResources();
		// Must be set before the thread starts, because getJobs passes commServices.ob_jobs to
		// callServer as the observer whose update receives the reply.
		commServices.ob_jobs = this;
	    LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
		
		// The header gradient and background colour are applied only when the headerback resource
		// is "1".
		if (res.getString(R.string.headerback).equals("1")){
			
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
	   tHandler = new Handler() {
			@Override
	        public void handleMessage(Message msg) {
	            if (msg.what == 0) {
	            	//jobs loaded
	                filterJobs();
	                // The progress dialog stays up until one of the three codes arrives; for code
	                // 0 the list is built before the dialog closes.
	                pdialog.cancel();
	            }else if (msg.what == 9) {
	            	//usually no mobile connection
	                pdialog.cancel();
	                Toast.makeText(getApplicationContext(), res.getString(R.string.nocontact), Toast.LENGTH_LONG).show();
	            }else if (msg.what == 99) {
	            	//empty result
	                pdialog.cancel();
	                Toast.makeText(getApplicationContext(), res.getString(R.string.noarticlerecordsfound), Toast.LENGTH_LONG).show();
	            }
	        }
	    };
	    pdialog = new ProgressDialog(this);
	    
	    pdialog.setMessage(res.getString(R.string.waitText));
	    pdialog.show();
	    //progress dialog
	    
	    commServices.usageTracker(res.getString(R.string.htmlserver)+"jobList.html");
	    //usage tracker

       Thread tThread = new Thread(new Runnable()
	    { 
	        public void run()
	        {getJobs();
	        } 
	    } ); 
	    // The server call runs off the UI thread; results come back only through update and
	    // tHandler.
	    tThread.start(); 
	   
	    //thread to get the jobs from the server
	    
	    navbarHeading = (TextView) findViewById(R.id.eptoptitle);
	    navbarHeading.setText("Stilling Ledig");
		navbarBack = (Button) findViewById(R.id.epback);
		navbarBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				ViewsGroup.group.back();
				
			}
		});
		pickCounty = (ImageView)  findViewById(R.id.jobpickcounty);
		pickCounty.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//open dialog with list of counties
				removeDialog(DIALOG_COUNTIES);
				showDialog(DIALOG_COUNTIES);
				
			}
		});
			
		pickPosition = (ImageView)  findViewById(R.id.jobpickcategory);
		pickPosition.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//open dialog with list of categories
				removeDialog(DIALOG_POSITIONS);
				showDialog(DIALOG_POSITIONS);
				
			}
		});
		
	}
	
	/**
	 * A job is kept when each filter is "Alle" or equals the job's field; for example county
	 * "Oslo" with category "Alle" keeps every job whose county is "Oslo". The non-short-circuit |
	 * and & evaluate both sides, so getCounty and getPosition are always called.
	 */
	private void filterJobs(){
		
		storeData.filteredJobs = new LinkedList<Job>();
		for (Job j : storeData.jobs) {
			// A row that failed to parse leaves a null slot in storeData.jobs, so j.getCounty()
			// throws here; the toast is shown and the method returns before the adaptor is
			// replaced, leaving the previous rows on screen.
			try{
			commServices.mlog("getcounty", j.getCounty());
			}catch (NullPointerException e){
				Toast.makeText(getApplicationContext(), "Noe gikk galt, pr\u00f8v igjen senere", Toast.LENGTH_SHORT).show();
				return;
			}
			commServices.mlog("currentcounty", currentCounty);
				if (((currentCounty.equals("Alle")) | (j.getCounty().equals(currentCounty)))
					& ((currentCategory.equals("Alle")) | (j.getPosition().equals(currentCategory))))
					
					storeData.filteredJobs.add(j);
			
		}
		// A new adaptor is created on every call and set on the list view, replacing whatever rows
		// were shown.
		jobListAdaptor = new JobListAdaptor(JobList.this, storeData.filteredJobs);
		joblistview = (ListView) findViewById(R.id.jobListView);
	    joblistview.setAdapter(jobListAdaptor);
		
	}
	
	
			
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		// County names are sorted, then "Alle" is put at index 0. For example, {"Oslo","Akershus"}
		// becomes ["Alle","Akershus","Oslo"], so item maps to sortedCounties[item] directly.
		case DIALOG_COUNTIES:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Velg Fylke");
			counties = storeData.jobCounties.toArray(new String[storeData.jobCounties.size()]);
			Arrays.sort(counties);
			sortedCounties = new String[counties.length+1];
			sortedCounties[0]="Alle";
			for (int x=1;x<sortedCounties.length;x++) sortedCounties[x]=counties[x-1];
			builder.setSingleChoiceItems(sortedCounties, -1 , new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        // Choosing a county clears the category filter back to "Alle".
			        currentCounty=sortedCounties[item];	
			        currentCategory="Alle";
			        filterJobs();
			        dialog.cancel();
			       
			    }
			});
			dialog = builder.create();
			break;
		
		// Categories are not sorted, so they appear in the HashSet's iteration order; "Alle" is
		// still at index 0, so item maps directly into sortedCats.
		case DIALOG_POSITIONS:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("Velg Stillingskategori");
			cats = storeData.jobCategories.toArray(new String[storeData.jobCategories.size()]);
			sortedCats = new String[cats.length+1];
			sortedCats[0]="Alle";
			for (int x=1;x<sortedCats.length;x++) sortedCats[x]=cats[x-1];
			builder2.setSingleChoiceItems(sortedCats, -1 , new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        currentCategory=sortedCats[item];	
			        currentCounty="Alle";
			        filterJobs();
			        dialog.cancel();
			    }
			});
			dialog = builder2.create();
			break;
		default:
			// Unknown ids return null, so showDialog shows nothing for them.
			dialog = null;
		}

		return dialog;
	}
	
	private void getJobs(){
		
		String sendurl=res.getString(R.string.server)+"ompaStoreView.php?action=jobs";
		
		// commServices.ob_jobs was set to this activity in onCreate, so the reply arrives in this
		// class's update.
		commServices.callServer(sendurl, "jobs", commServices.ob_jobs);
		
	}
	
	@Override
	public void update(JSONArray json, String task) {
		
		
		if (task.equals("jobs")){
			try{
				// Real job rows have no "Message" key, so getString throws a JSONException that is
				// swallowed and parsing goes on; only a message containing "no records found"
				// stops here with code 99.
				if (json.getJSONObject(0).getString("Message").contains("no records found")){
					tHandler.sendEmptyMessage(99);
					return;
			}
			}catch (JSONException e){
			}
			
			// The array is sized to the reply, so a row whose fields can't be read keeps a null at
			// its index; the two sets are replaced on every load and collect distinct Position and
			// County values for the dialogs.
			storeData.jobs = new Job[json.length()];
			storeData.jobCategories = new HashSet<String>();
			storeData.jobCounties = new HashSet<String>();
			
		
	    	for (int i = 0; i < json.length(); i++) {

				try {

				JSONObject rec = json.getJSONObject(i);

		
					    storeData.jobs[i] = new Job(rec.getString("idjobs"),rec.getString("Position"),rec.getString("Place"),rec.getString("ExpieryDate"),
					    		rec.getString("ShortDescription"), rec.getString("LongDescription"), 
					    		rec.getString("StoreNumber"), rec.getString("County"), rec.getString("Requirements"));
					    storeData.jobCategories.add(rec.getString("Position"));
					    storeData.jobCounties.add(rec.getString("County"));
					} catch (JSONException e) {
						e.printStackTrace();
					    Log.e("StartPage update", e.toString());
					}
				
					}
						// Code 0 is sent even when some rows failed to parse.
						tHandler.sendEmptyMessage(0);
	    }else if (task.equals("IOException")){
	    	// CommServices reports a failed call with the task name "IOException", which shows the
	    	// no-contact toast.
	    	tHandler.sendEmptyMessage(9);
	    }    
	}

	@Override
	public void onBackPressed() {
		ViewsGroup.group.back();
		//virtual "back" button has been pressed.
		
	}

	/**
	 * ArrayAdapter over the filtered jobs; the SectionIndexer methods translate between category
	 * names from storeData.categoryList and list positions through categoryIndexer.
	 */
	class JobListAdaptor extends ArrayAdapter<Job> implements SectionIndexer {
		
		Activity context;
		LinkedList<Job> items;

		Resources res;
		/**
		 * Read once, when the adaptor is constructed.
		 */
		String[] sections = storeData.categoryList;
		HashMap<String, Integer> categoryIndexer;

		//Adaptor for jobs, using fast scroll - through categories


		public JobListAdaptor(Activity context, LinkedList<Job> items) {
			// The same list is passed to ArrayAdapter, so the adaptor's count follows items.
			super(context, R.layout.jobrow, items);
			this.context = context;
			this.items = items;
			
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			
			ViewHolder holder;
			
			// final so it can be used in the anonymous click listener
			final Job job = items.get(position);
			// The three TextViews are looked up once per inflated row and kept in the view's tag;
			// recycled views reuse them through getTag.
			if (convertView == null) {
				
				convertView = View.inflate(context, R.layout.jobrow, null);
				convertView.setBackgroundDrawable(storeData.res.getDrawable(R.drawable.listline_gradient));
				holder = new ViewHolder();
				holder.jobposition = (TextView) convertView.findViewById(R.id.jobposition);
				holder.jobplace = (TextView) convertView.findViewById(R.id.jobplace);
				holder.jobexpiery = (TextView) convertView.findViewById(R.id.jobexpiery);
				convertView.setTag(holder);
	        } else {
	           
	            holder = (ViewHolder) convertView.getTag();
	        }

	        if (job != null) {
	            holder.jobposition.setText(job.getPosition());
	            holder.jobplace.setText(job.getPlace());
	            // Only the first ten characters of the expiry value are shown; a shorter string
	            // makes substring throw.
	            holder.jobexpiery.setText("Frist : "+job.getExpieryDate().substring(0,10));
	           
	            
	           
	 }

			// The listener is set on every bind, including recycled views, so a tap always opens
			// the job now shown in the row rather than one it showed earlier.
			convertView.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    
			        
			        storeData.currentJob = job;
					Intent iJobDetail = new Intent(context, JobDetail.class);
					// Starts JobDetail in ViewsGroup's local activity manager under the id
					// "jobdetail" with CLEAR_TOP, then puts its decor view in place of the current
					// content.
					View view = ViewsGroup.group.getLocalActivityManager().startActivity("jobdetail",iJobDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
					ViewsGroup.group.replaceView(view);
			    }
			});
	        return convertView;

			

		}
		public View getViewOld(final int position, View convertView,
				ViewGroup parent) {
			res = commServices.bigContext.getResources();
			LayoutInflater inflater = context.getLayoutInflater();
			View row = inflater.inflate(R.layout.jobrow, null);

			row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_gradient));


			row.setOnClickListener(new View.OnClickListener(){
				
				//sets up for next view (JobDetail)
				@Override
				public void onClick(View v) {
					
					storeData.currentJob = items.get(position);
					Intent iJobDetail = new Intent(context, JobDetail.class);
					View view = ViewsGroup.group.getLocalActivityManager().startActivity("jobdetail",iJobDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
					ViewsGroup.group.replaceView(view);
					
					
				}
			});
			TextView label1 = (TextView) row.findViewById(R.id.jobposition);

			label1.setText(items.get(position).getPosition());

			TextView label2 = (TextView) row.findViewById(R.id.jobplace);

			label2.setText(items.get(position).getPlace());
			
			TextView pricelabel = (TextView) row.findViewById(R.id.jobexpiery);
			pricelabel.setText("Frist : "+items.get(position).getExpieryDate().substring(0,10));
			
			return row;
		}
		@Override
		public int getPositionForSection(int section) {
			// Returns the list position stored in categoryIndexer for the category name at that
			// section index.
			return categoryIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int pos) {
			// Looks up the row's position category in the same map to get its section.
			return categoryIndexer.get((items.get(pos)).getPosition());
		}
		@Override
		public Object[] getSections() {
			return null;
		}

	}
	/**
	 * Per-row cache of the three TextViews, stored with setTag so getView skips findViewById on
	 * recycled rows.
	 */
	static class ViewHolder {
	    TextView jobposition;
	    TextView jobplace;
	    TextView jobexpiery;
	}
	}
