/*
 * Runs a search across several content types on a server and shows the hits as a list grouped by
 * type, where each type can be opened or closed, and opens the detail screen for a tapped hit. A
 * search or a tap starts a background thread that passes a URL, a task tag and this activity to
 * commServices.callServer; replies come back through update, which fills the shared storeData
 * lists and per-type counters. update then posts a numbered message to tHandler, which does the
 * screen work on the main thread. The fields sendurl, task, currentDatatype and detailshow, and
 * the storeData singleton, are shared by the click handlers, the background threads and the list
 * adapter.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

public class MasterSearch extends Activity implements Observer{

	
	Button masterSearchButton;
	EditText masterSearchText;
	TextView masterSearchResultTeaser;
	ListView masterSearchListView;
	TextView itemListHeader;
	

	Context context;
	Handler tHandler;
	SearchResultListAdaptor searchResultListAdaptor;

	ProgressDialog pdialog;
	/**
	 * Both are process-wide singletons; storeData carries the result lists and current item or
	 * advice to the adapter and to the detail activities.
	 */
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Resources res;

	LinearLayout masterSearchIntro;
	
	/**
	 * Record count of the last search reply, shown in the teaser text; it includes records that
	 * failed to parse.
	 */
	int hits;
	TextView navbarHeading;
	Button navbarBack;
	
	/**
	 * Read by the background thread after the click handler sets them, so a second tap before the
	 * thread runs can change what is sent.
	 */
	String sendurl;
	String task="";
	
	/**
	 * DataType2 of the open group, or empty when none is open; together with detailshow it decides
	 * which records the filtered list holds and which header shows the minus icon.
	 */
	String currentDatatype = "";
	boolean detailshow = false;   // is the detailed list shown?
	
	/**
	 * Per-group hit counts, reset and filled by each search reply and shown in the header rows.
	 */
	int itemcount = 0;
	int newscount = 0;
	int advicecount = 0;
	int faqcount = 0;
	int othercount = 0;
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.mastersearch);
	        
	    	commServices.mlog("mastersearch", "oncreate");
	    	context = this;
	    	
	    	res = getResources();
	    	commServices.ob_mastersearch = this;
	    	
	    	// Created on the main thread, so messages posted from update run their UI changes
	    	// there: 0 shows results, 1 opens item detail, 2 opens advice detail, 9 reports no
	    	// connection, 99 reports nothing found.
	    	tHandler = new Handler() {
				 @Override
				 public void handleMessage(Message msg) {
					 commServices.mlog("thandler", Integer.toString(msg.what));

					 if (msg.what == 0) {
		   				 masterSearchIntro.setVisibility(View.GONE);
		   				 
		   				 masterSearchResultTeaser.setText(res.getText(R.string.masterresult1).toString()
		   						 +" '"+masterSearchText.getText().toString()+"' "
		   						 +res.getText(R.string.masterresult2).toString()+" "
		   						 +Integer.toString(hits)+" "
		   						 +res.getText(R.string.masterresult3).toString());
		   				 
						 // Right after a search the filtered list holds only headers, so every
						 // group starts closed.
						 searchResultListAdaptor = new SearchResultListAdaptor(MasterSearch.this,storeData.filteredSearchResultList);
						// Setting the list adapter for the ListView
						masterSearchListView.setAdapter(searchResultListAdaptor);
						// Each branch cancels pdialog, so a message must only arrive after a click
						// has created and shown it.
						pdialog.cancel();
					
	   				 } else if (msg.what == 1) {  // item detail
	   					 pdialog.cancel();
	   					 Intent iItemDetail = new Intent(context,ItemDetail.class);
						 // Detail screens are started inside the hosting ViewsGroup and swapped in
						 // as its view rather than launched as separate activities.
						 View view = ViewsGroup.group.getLocalActivityManager()
							.startActivity("itemdetail", iItemDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
							ViewsGroup.group.replaceView(view);
	   				 } else if (msg.what == 2) {  // advice detail
	   					 pdialog.cancel();
	   					 Intent iAdviceDetail = new Intent(context,AdviceDetail.class);
						 View view = ViewsGroup.group.getLocalActivityManager()
							.startActivity("advicedetail", iAdviceDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
							ViewsGroup.group.replaceView(view);
	   				 } else if (msg.what == 9) {
	   					 pdialog.cancel();
	   					Toast.makeText(getApplicationContext(), res.getString(R.string.nocontact), Toast.LENGTH_LONG).show();
	   				 } else if (msg.what == 99) {
	   					 pdialog.cancel();
	   					Toast.makeText(getApplicationContext(), res.getString(R.string.nomasterrecordsfound), Toast.LENGTH_LONG).show();
	   				 }
				 }
	    	};
	        
			initHeader();  
			initActivity();
			
			// The launching intent must carry a "search" string extra; a non-empty one fills the
			// field and runs the search at once, while an empty one leaves the blank form.
			Bundle extras = getIntent().getExtras();
			if (!extras.getString("search").equals("")) {
				masterSearchText.setText(extras.getString("search"));
				masterSearchButton.performClick();
			}
		
	    }
	    
		private void initHeader() {
			LinearLayout titlell = (LinearLayout)findViewById(R.id.titleLinearLayout01);
			LinearLayout titlell2 = (LinearLayout)findViewById(R.id.titleLinearLayout02);
			// The resource flag "1" switches the title bar to the gradient background.
			if (res.getString(R.string.headerback).equals("1")) {
				titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
				titlell2.setBackgroundColor(res.getColor(R.color.background));
			} 
			
			navbarHeading = (TextView)findViewById(R.id.eptoptitle);
			navbarHeading.setText(res.getString(R.string.mastersearchheader));
			navbarHeading.setTypeface(storeData.tf);
			// Long headings are shrunk to 18 so they fit the bar; a 21-character title is shrunk,
			// a 20-character one is not.
			if (navbarHeading.getText().length() > 20) {
				navbarHeading.setTextSize(18);
			}
			
			navbarBack = (Button)findViewById(R.id.epback);
			navbarBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ViewsGroup.group.back();
				}
				
			});
		}
		
		private void initActivity() {
			commServices.usageTracker(res.getString(R.string.htmlserver)+"masterSearch.html");
			masterSearchButton = (Button)findViewById(R.id.masterSearchButton);
			masterSearchText = (EditText)findViewById(R.id.masterSearchText);
			masterSearchResultTeaser = (TextView)findViewById(R.id.masterSearchResultTeaser);
			masterSearchIntro = (LinearLayout)findViewById(R.id.mastersearchintro);
			
			
			
			masterSearchListView = (ListView)findViewById(R.id.masterSearchListView);
			commServices.mlog("init", "a1");
			
		    // The keyboard's search action goes through the button's click path, so both routes
		    // share the length check and request code.
		    masterSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
		        @Override
		        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		            boolean handled = false;
		            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            	masterSearchButton.performClick();
		                handled = true;
		            }
		            return handled;
		        }
		    });
			
			
			masterSearchButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					// Queries shorter than three characters only show the warning dialog with id 0
					// (DIALOG_SEARCH) and no request is sent.
					if (masterSearchText.getText().length() < 3) {
						showDialog(0);
					} else
					
					{
						// The keyboard is hidden so the results list is not covered.
						InputMethodManager imm = (InputMethodManager)getSystemService(
							      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(masterSearchText.getWindowToken(), 0);
						pdialog = new ProgressDialog(context);
			            pdialog.setMessage(res.getString(R.string.waitText));
			            pdialog.show();
			            
			            // The search text is URL-encoded, so spaces or '&' in it stay part of the
			            // searchtext value.
			            sendurl = res.getString(R.string.server)+"ompaStoreView.php?"
								+"action=mastersearch&"
								+"searchtext="
								+URLEncoder.encode(masterSearchText.getText().toString());
			            
			            commServices.usageTracker(res.getString(R.string.htmlserver)+"masterSearch.html?searchtext="
			            		+masterSearchText.getText().toString());
			            
			            		
	
						
			    		// The network call runs off the main thread; the reply is handled in
			    		// update under the task tag "mastersearch".
			    		Thread tThread = new Thread(new Runnable() {
			          	   
			    			  @Override
			    			  public void run() {
			    				  
					 			   commServices.callServer(sendurl,"mastersearch",commServices.ob_mastersearch);
					
			    			  }

			    		  });
			    		
			    		tThread.start();
						
						
					}
					
				}
				
			});
			
			
		}
		
		/**
		 * Handles replies by task tag: "mastersearch" builds the grouped result lists, "article"
		 * and "item" load one detail record, and "IOException" reports a failed connection.
		 */
		@Override
		public void update(JSONArray json,String task) {
			int i;
			JSONObject rec;
			commServices.mlog("MasterSearch update", task);
			
			if (task.equals("mastersearch")) {
				
				try {
					// A reply whose first record has a Message containing "no records found" ends
					// the search with message 99. If the first record has no Message, or the array
					// is empty, the exception is ignored and parsing goes on; an empty reply gives
					// hits = 0 and a list with no rows.
					rec = json.getJSONObject(0);
					
					if (rec.getString("Message").contains("no records found")) {
						tHandler.sendEmptyMessage(99);
						return;
					}
		
				
				} catch (JSONException e) {
					
				}
		
				hits = json.length();
				// searchResults is sized to the full reply, so a record that throws in the loop
				// below leaves a null slot, which the header loop skips.
				storeData.searchResults = new SearchResult[json.length()];
				storeData.searchResultList = new LinkedList<SearchResult>();
				storeData.filteredSearchResultList = new LinkedList<SearchResult>();
				
				itemcount = 0;
				faqcount = 0;
				newscount = 0;
				advicecount = 0;
				othercount = 0;
				for( i=0; i<json.length(); i++) {
					
					try {
						rec = json.getJSONObject(i);
						
						storeData.searchResults[i]= 
								new SearchResult(
										rec.getString("DataType"),
										rec.getString("DataType2"),
										rec.getString("ID"),
										rec.getString("Text"),
										rec.getString("Text2"));
						
						// Only "item" is matched exactly; the four listed FAQ spellings are
						// matched, news and advice ignore case, and any other value counts as
						// other. These rules must stay in line with the header labels in getView.
						if (rec.getString("DataType2").equals("item")) {
							itemcount = itemcount + 1;
						} else if (rec.getString("DataType2").equals("Faqs") | 
								rec.getString("DataType2").equals("faqs") | 
								rec.getString("DataType2").equals("Faq") | 
								rec.getString("DataType2").equals("faq")) {
							faqcount = faqcount + 1;
						} else if (rec.getString("DataType2").toLowerCase().equals("news")) {
							newscount = newscount + 1;
						} else if (rec.getString("DataType2").toLowerCase().equals("advice")) {
							advicecount = advicecount + 1;
						} else {
							othercount = othercount + 1;
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				
				// A header is added whenever DataType2 differs from the record before, so groups
				// are only merged if the server sends them together: item, item, news, item gives
				// two item headers.
				String datatype = "";    // build the full list with a header per data type

				
				for (i=0;i<json.length();i++) {
					if (storeData.searchResults[i] == null) continue;
					
					if (!storeData.searchResults[i].getDataType2().equals(datatype)) {
						datatype =  storeData.searchResults[i].getDataType2();
						storeData.searchResultList.add(new SearchResult("Header",datatype,"",datatype,""));
						// Only headers go into the filtered list here, which is what the list
						// shows at first.
						storeData.filteredSearchResultList.add(new SearchResult("Header",datatype,"",datatype,""));
					}
							
					storeData.searchResultList.add(storeData.searchResults[i]);
				}
				
				
				tHandler.sendEmptyMessage(0);
			} else if (task.equals("article")) {
				for( i=0; i<json.length(); i++) {
					
					try {
						rec = json.getJSONObject(i);
						
						// Each record replaces currentAdvice and posts message 2, so in a reply
						// with several records the last one parsed is the one kept.
						if (storeData.adviceCategoriesMap == null) {
							storeData.adviceCategoriesMap = new HashMap<>();
						}
						
						storeData.currentAdvice = new Advice(
								rec.getString("ID"),
								rec.getString("Header"),
								rec.getString("Image"),
								rec.getString("Teaser"),
								rec.getString("Content"),
								rec.getString("Category"),
								rec.getString("Type"));
						
						tHandler.sendEmptyMessage(2);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				

			
			}  else if (task.equals("item")) {
				// Works like the article branch: each record replaces currentItem and posts
				// message 1. A missing key or a non-integer GroupPriority or GroupSortOrder skips
				// that record.
				for( i=0; i<json.length(); i++) {
					
					try {
						rec = json.getJSONObject(i);
						storeData.currentItem = 
								new Item(
										rec.getString("ItemNumber"),
										rec.getString("ItemText1"),
										rec.getString("ItemText2"),
										rec.getString("ItemDescription"),
										rec.getString("Price"),
										rec.getString("ItemImage"), 
										rec.getString("PDFLink"),
										rec.getString("MediaLink"),
										rec.getString("ExternalLink"),
										rec.getString("ExternalLinkImage"),
										rec.getString("ItemInfo1"),
										rec.getString("ItemInfo2"),
										rec.getString("ItemInfo3"),
										rec.getString("Filter1"),
										rec.getString("Filter2"),
										0,
										0,
										rec.getString("Grouping"),
										rec.getInt("GroupPriority"),
										rec.getInt("GroupSortOrder"),
										rec.getString("GroupImage"),
										rec.getString("FromDate"),
										rec.getString("ToDate"),
										rec.getString("NormalPrice"),
										rec.getString("BubbleText"),
										rec.getString("BubbleImage"),
										0);
						
						tHandler.sendEmptyMessage(1);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	
			
			} else if (task.equals("IOException")) {
				// The "IOException" tag is turned into the no-contact toast.
				tHandler.sendEmptyMessage(9);
		
			}
		}
		
		static final int DIALOG_SEARCH = 0; 
		Dialog dialog = null;
		/**
		 * Builds dialogs requested through showDialog; only DIALOG_SEARCH gives the short-query
		 * warning, and any other id returns null.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
	    	
		        switch(id) {
		        case DIALOG_SEARCH:
		            AlertDialog.Builder builder = 
		            	new AlertDialog.Builder(this);
		            builder.setTitle(res.getString(R.string.warning));
		            builder.setMessage(res.getString(R.string.searchwarning));
		            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.dismiss();
		                }
		            });
		            
		            dialog=builder.create();
		            break;
		
		        default:
		            dialog = null;
		        }
		        return dialog;
	   
		}
		
	    /**
	     * Draws header and result rows from one list and owns the click logic that opens or closes
	     * a group or fetches a hit's detail.
	     */
	    class SearchResultListAdaptor extends ArrayAdapter<SearchResult> implements SectionIndexer
	    {
	        Activity context; 
	        Resources res;
	        LinkedList<SearchResult> items;
	        LinkedList<SearchResult> tmpitems;
	     
	        public SearchResultListAdaptor(
	                Activity context, LinkedList<SearchResult> items) {
	            super(context,R.layout.advicerow, items);
	            this.context = context;
	            this.items = items;
	        }
	      
	        
	        @Override
	        public int getPositionForSection(int section) {
	            return 0;
	        }
	    
	        @Override
	        public int getSectionForPosition(int position) {
	            return 0;
	        }
	    
	        @Override
	        public Object[] getSections() {
	            return null;
	        }
	    
	        
	        @Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
			  	
	        	// Resources are read from commServices.bigContext on each call, not from the
	        	// activity.
	        	res = commServices.bigContext.getResources();
	        	 
	            LayoutInflater inflater = context.getLayoutInflater();
	 
	            View row;
	            // A new row is inflated on each call, using the header or the result layout
	            // depending on DataType.
	            if (items.get(position).getDataType().equals("Header")) {
	            	row = inflater.inflate(R.layout.searchresultheader, null);
	            	row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_gradient));
	            } else {
	            	row = inflater.inflate(R.layout.searchresultrow, null);
	            }
	           
		        TextView label1 = (TextView) row.findViewById(R.id.searchresultheader);
		        TextView label2 = (TextView) row.findViewById(R.id.searchresulthits);
		        TextView view = (TextView) row.findViewById(R.id.searchresultmarker);
		        ImageView plussminus = (ImageView) row.findViewById(R.id.searchresultplussminus);

		        View.OnClickListener searchresultclick = new View.OnClickListener() {
		        	@Override
		        	public void onClick(View v) {
		        		commServices.mlog("position", Integer.toString(position));
		        		if (items.get(position).getDataType().equals("Header")) {
		        			// Closed, tap news: news opens. Open on news, tap news: it closes and
		        			// currentDatatype becomes empty. Open on news, tap item: item opens
		        			// instead, since only one group is open at a time.
		        			if (detailshow ) {    // detail view shown
		        				if (items.get(position).getDataType2().equals(currentDatatype)) {  // same header clicked again: close it
		        					currentDatatype = "";
		        					detailshow = false;
		        				} else {
		        					currentDatatype = items.get(position).getDataType2();
		        				}
			        		} else {              //details not shown; show current
		        				currentDatatype = items.get(position).getDataType2();
		        				detailshow = true;
		        			}
			        		
		        			commServices.mlog("current datatype", currentDatatype);
			        		// Rebuilt from the full list: every header plus the records of the
			        		// open group. With currentDatatype empty, only headers match, unless a
			        		// record itself has an empty DataType2.
			        		storeData.filteredSearchResultList = new LinkedList<SearchResult>();
			        		
			        		for(SearchResult sr : storeData.searchResultList) {
			        			if (sr.getDataType2().equals(currentDatatype) | sr.getDataType().equals("Header")) {
			        				commServices.mlog("add", sr.getText1());
			        				storeData.filteredSearchResultList.add(sr);
			        			}
			        				
			        		}
			        		
			        		// A new adapter is set, so the rows are redrawn with the new plus and
			        		// minus icons.
			        		searchResultListAdaptor = new SearchResultListAdaptor(MasterSearch.this,storeData.filteredSearchResultList);
							// Setting the list adapter for the ListView
							masterSearchListView.setAdapter(searchResultListAdaptor);
			        	} else {
			        		// call server to get details from article or item
			        		 
			        		
			        		if (items.get(position).getDataType().equals("article")) {  // if article
			        			sendurl = res.getString(R.string.server)+"ompaStoreView.php?"
			        					+"action=articlesprid&"
				 						+"type="
				 						+items.get(position).getDataType2()+"&"
				 						+"id="
				 						+items.get(position).getID();
			        			// The task tag sent with the request picks the branch of update
			        			// that handles the reply.
			        			task = "article";
			        		} else {                                            // if item
			        			sendurl = res.getString(R.string.server)+"ompaStoreView.php?"
			        					+"action=itemprid&"
				 						+"type="
				 						+items.get(position).getDataType2()+"&"
				 						+"id="
				 						+items.get(position).getID();
			        			task = "item";
			        		}
			        		
		 					
		 					pdialog = new ProgressDialog(context);
		 		            pdialog.setMessage(res.getString(R.string.waitText));
		 		            pdialog.show();
		 		            
		 		            
		 		            
		 		    		Thread tThread = new Thread(new Runnable() {
		 		          	   
		 		    			  @Override
		 		    			  public void run() {
		 		    				   
		 		    						commServices.callServer(sendurl,task,commServices.ob_mastersearch);
		 		    			  }

		 		    		  });
		 		    		
		 		    		tThread.start();
		 		    		
		        		}
		        		// This return only leaves the click handler; the detail screen opens
		        		// later, when the reply arrives.
		        		return;
		        	}
		        };
		        
	            row.setOnClickListener(searchresultclick); 
	            
	    	
	            // Header labels use the counters from the last search and the same type rules as
	            // update.
	            if (items.get(position).getDataType().equals("Header")) {

	            	
	            	if (items.get(position).getDataType2().equals("item")) {
	        			label1.setText(res.getText(R.string.items));
	        			label2.setText(", "+itemcount+" "+res.getText(R.string.hits));
	            	} else if (items.get(position).getDataType2().equals("Faqs") | 
	    					items.get(position).getDataType2().toLowerCase().equals("faq") | 
	    					items.get(position).getDataType2().toLowerCase().equals("faqs") ) {
	        			label1.setText(res.getText(R.string.faqs));
	        			label2.setText(", "+faqcount+" "+res.getText(R.string.hits));
	            	} else if (items.get(position).getDataType2().toLowerCase().equals("news")) {
	        			label1.setText(res.getText(R.string.news));
	        			label2.setText(", "+newscount+" "+res.getText(R.string.hits));
	            	} else if (items.get(position).getDataType2().toLowerCase().equals("advice")) {
	        			label1.setText(res.getText(R.string.advice));
	        			label2.setText(", "+advicecount+" "+res.getText(R.string.hits));
	            	} else {
	        			// Header records are built with an empty Text2, so an unknown type shows
	        			// ", unknown hits" and label1 keeps the layout's default text.
	        			label2.setText(", "+items.get(position).getText2()+"unknown hits");

	            	}
	            	
	            	boolean hitselected = (detailshow);
	            	// Only the header of the open group shows the minus icon; every other header,
	            	// and all headers when none is open, shows plus.
	            	if (items.get(position).getDataType2().equals(currentDatatype) & hitselected) {
	            		plussminus.setImageDrawable(res.getDrawable(R.drawable.masterminus));
	            	} else {
	            		plussminus.setImageDrawable(res.getDrawable(R.drawable.masterpluss));
	            	}
	       
	            	
	            } else {
	            	// Result rows show only Text1.
	            	label1.setText(items.get(position).getText1());
	            }
	            
	            return row;
	        }
	    } 

	    @Override
	    public void onBackPressed() {
	    	// The device back key does the same as the title bar's back button, letting the
	    	// hosting ViewsGroup decide where to return.
	    	ViewsGroup.group.back();
	    }
}
