/*
 * Builds a vertical layout with a comment button above a list of comments, and talks to the store
 * server to load and add them. fetchComments starts a worker thread that asks for the comment
 * list, passing "comments" as the task name. update switches on the task name, fills the shared
 * storeData.comments list and posts to tHandler, which rebinds the list adapter on the thread that
 * created the view. The button opens an add dialog that checks the name and text, saves the name
 * and sends the comment on another thread; the "addcomment" task then reloads the list with the
 * datatype and id1 kept from the last fetchComments call.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// Container for comments - server calls and listview 
public class CommentView extends LinearLayout implements Observer{

	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	
	CommentListAdaptor commentListAdaptor;
	ListView commentLV;
	LayoutInflater layoutInflater;
	Activity parent;
	String sendurl;
	Handler tHandler;
	
	/**
	 * Preference file name and keys; of these, the add dialog writes only USER_NAME.
	 */
	private static String USER_KEY="UserPref";
	private static String ENTITY_ID="entityID";
	private static String USER_ID="userID";
	private static String USER_NAME="userName";
	private static String USER_EMAIL="userEmail";
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	LinearLayout cbutton;
	TextView buttonText;
	
	static final int DIALOG_ADDCOMMENT	= 100;
	static final int DIALOG_REMOVECOMMENT = 101;
	
	/**
	 * Set by fetchComments and reused by the add URL and by the reload after an add or a like;
	 * both are null until fetchComments has run.
	 */
	String datatype;
	String id1;
	
	
	public CommentView(final Context context) {
		super(context);
		
		// The context must be an Activity, or this cast throws ClassCastException; the Activity
		// owns the dialogs and the preferences.
		this.parent = (Activity)context;
		// Requests below pass this field as the receiver, so their replies go to the most recently
		// constructed CommentView.
		commServices.ob_commentview = this;
		
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		
		commentLV = new ListView(context);
		commentLV.setDividerHeight(0);
		commentLV.setDivider(storeData.res.getDrawable(R.drawable.transparent_color));
		
		// A Handler built without a Looper argument binds to the constructing thread, so update
		// reaches the ListView only through messages handled on that thread.
		tHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				commServices.mlog("thandler msg", Integer.toString(msg.what));
				// A message of 0 means storeData.comments was rebuilt, and a new adapter over it
				// replaces the old one; 9 and 99 leave the screen as it is.
				if(msg.what==0){
					
			    	commServices.mlog("debt", "1");
			    		commentListAdaptor = new CommentListAdaptor(context, storeData.comments);
			    		commServices.mlog("debt", "2");
			    		commentLV.setAdapter(commentListAdaptor);
			    		commServices.mlog("debt", "3");
							    		
			    } else if(msg.what == 9) {
			    	
			    } else if(msg.what == 99) {
			    	
			    }
				
			}
		};
		
		initControls();
		
		
	}
	
	private void initControls()  {
		
		setOrientation(LinearLayout.VERTICAL);
		// Inflated without a parent, then added as the first child so the button sits above the
		// list.
		cbutton = (LinearLayout)layoutInflater.inflate(R.layout.commentbutton, null);
		
		addView(cbutton);
		addView(commentLV);
		
		// findViewById searches this layout's children, so it finds the text only because cbutton
		// was added above.
		buttonText = (TextView) findViewById(R.id.commentbuttontext);
		buttonText.setText("Kommentera");
		
		cbutton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				commServices.mlog("cbutton", "click");	
				 
				// onCreateDialog also stores the new dialog in the dialog field, and the dialog's
				// own buttons dismiss whatever that field holds.
				dialog = onCreateDialog(DIALOG_ADDCOMMENT);
				dialog.show();
				
				commServices.mlog("cbutton", "click2");	
			}
		});


		}
	
	
	
    Dialog dialog = null;
	
	public void fetchComments(String datatype, String id1, String id2){
		this.datatype = datatype;
		this.id1 = id1;
		 // With datatype "image" and id1 "42" this gives the server prefix followed by
		 // ompaStoreView.php?action=comments&datatype=image&id1=42; id2 is not part of the URL.
		 sendurl = storeData.res.getString(R.string.server) +
		"ompaStoreView.php" +
		"?action=comments" +
		"&datatype=" + datatype +
		"&id1=" + id1;
		 
		Thread tThread = new Thread(new Runnable() {
	        public void run() {
	        	commServices.callServer(sendurl, "comments", commServices.ob_commentview);
	        }
	    });
	   
	   	
	   	tThread.start();
	  }
	
	
	public void update(JSONArray json, String task){
		commServices.mlog("commentview update", task);
		if(task.equals("comments")){
		
			//The server answers with a message object when there are no comments
			try {
				// An empty array makes getJSONObject(0) throw, and so does a first record without
				// "Message". Both cases are logged and parsing goes on, so an empty array ends as
				// an empty list. A "no records found" reply keeps the previous storeData.comments.
				if(json.getJSONObject(0).getString("Message").contains("no records found")) {
					tHandler.sendEmptyMessage(99);
					return;
				} 
			} catch(JSONException e){
				commServices.mlog("imagedetail update json(0)", e.toString());
			}
			
				// Replaced before parsing, so the shared list holds only this reply's records.
				storeData.comments = new LinkedList<Comment>();
				
			
				// define JSON data and object
				for(int i = 0; i < json.length(); i++){
					// A record that lacks any field or has a non-integer Likes is logged and
					// skipped; the other records are still added.
					try {
						JSONObject rec = json.getJSONObject(i); 
				
						
						commServices.mlog("row"+i,rec.getString("ID1"));
						
						storeData.comments.add(new Comment(
								rec.getString("CommentID"),
								rec.getString("Datatype"),
								rec.getString("ID1"),
								rec.getString("ID2"),
								rec.getString("Name"),
								rec.getString("Created"),
								rec.getString("email"),
								rec.getString("Header"),
								rec.getString("Comment"),
								rec.getString("Reports"),
								rec.getInt("Likes")));
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e("main update", e.toString());
						}
					
				}
				tHandler.sendEmptyMessage(0);	
				
	} else if(task.equals("addcomment")){
		
		// Reloads with the values kept from the last fetchComments so the new comment shows up;
		// "likethis" below does the same.
		fetchComments(this.datatype, this.id1, "");
	} else if(task.equals("IOException")){
		tHandler.sendEmptyMessage(9);
	} else if(task.equals("likethis")){
		
	fetchComments(this.datatype, this.id1, "");
		
	}
		
	}
	
	// Creates dialogs depending on the input
	protected Dialog onCreateDialog(int id) {
	    
	    AlertDialog.Builder builder;
		// Returns the dialog for id and also stores it in the dialog field; an unknown id yields
		// null.
		switch(id) {
	 
	 		//Dialog to add a comment
	        case DIALOG_ADDCOMMENT:
	    
	  		       dialog = new Dialog(parent);
	  		       dialog.setTitle(storeData.res.getText(R.string.addcommentleadtext));
	                dialog.setContentView(R.layout.commentadd);
	 		
		        	Button commentaddOK = (Button) dialog.findViewById(R.id.commentaddOK);
		        	final EditText commentText = (EditText) dialog.findViewById(R.id.commentaddComment);
		        	final EditText commentName = (EditText) dialog.findViewById(R.id.commentaddName);
		        	Button commentCancel = (Button) dialog.findViewById(R.id.commentaddCancel);
		        	
		        	// Prefills the name unless storeData.username holds "None".
		        	if(!storeData.username.equals("None")){
			        	commentName.setText(storeData.username);
		        	}
		        	
		        	commentCancel.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		        	
		        	//Button in dialog, checks the name and text against the minimum lengths
		        	commentaddOK.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							
							// Each minimum comes from a string resource, and a value of 0 or less
							// turns that check off. With MinimumName "3" and the name "Al", length
							// 2 < 3, so the toast shows and the dialog stays open. The name is
							// checked before the text, so only one message shows at a time.
							if((Integer.parseInt(storeData.res.getString(R.string.MinimumName)) > 0) & (commentName.getText().toString().length() < Integer.parseInt(storeData.res.getString(R.string.MinimumName)))){
								String tmpValidateName = storeData.res.getString(R.string.name) + 
								" " + storeData.res.getString(R.string.mustbeminimum) + 
								" " + Integer.parseInt(storeData.res.getString(R.string.MinimumName)) +
								" " + storeData.res.getString(R.string.characters);
	
								Toast.makeText(parent, tmpValidateName, Toast.LENGTH_LONG).show();
							} else if((Integer.parseInt(storeData.res.getString(R.string.MinimumDescription)) > 0) & (commentText.getText().toString().length() < Integer.parseInt(storeData.res.getString(R.string.MinimumDescription)))){
								String tmpValidateDesc = storeData.res.getString(R.string.description) + 
								" " + storeData.res.getString(R.string.mustbeminimum) + 
								" " + storeData.res.getString(R.string.MinimumDescription) +
								" " + storeData.res.getString(R.string.characters);
								Toast.makeText(parent, tmpValidateDesc, Toast.LENGTH_LONG).show();
								
							}
							
							  else { 
								  // clear() removes every key in the UserPref file before the name
								  // is written, so after commit only USER_NAME remains.
								  prefs = parent.getSharedPreferences(CommentView.USER_KEY, Context.MODE_PRIVATE);
								  editor = prefs.edit();
								  editor.clear();
								  editor.putString(CommentView.USER_NAME, commentName.getText().toString());
								  
								  editor.commit();
								  
								  
								  storeData.username = commentName.getText().toString();
								// Name and comment are URL-encoded because they are free text;
								// datatype and id1 go in as stored by fetchComments.
								sendurl = storeData.res.getString(R.string.server) +
								  "ompaStoreUpdate.php" +
								  "?action=add" +
								  "&pwd=nopwd" +
								  "&datatype=comments" +
								  "&cdatatype=" + datatype +
								  "&plu=4fbe853b2f17c" +
								  "&id1=" + id1 +
								  "&header=" +
								  "&name=" + URLEncoder.encode(commentName.getText().toString()) +
								  "&comment=" + URLEncoder.encode(commentText.getText().toString());
								    
								  // Like fetchComments, this runs on a worker thread. The reply
								  // arrives as the "addcomment" task.
								  final String addurl = sendurl;
								  new Thread(new Runnable() {
									  public void run() {
										  commServices.callServer(addurl, "addcomment", commServices.ob_commentview);
									  }
								  }).start();
								  // Dismisses right away without waiting for the server reply.
								  dialog.dismiss();
							  }
								  
							  	
							
						}
					});
	        	
	 
	         break;
	         
	//Dealing with removing a comment
        case DIALOG_REMOVECOMMENT:
            // Builds an AlertDialog that has only a title and no buttons.
            builder = new AlertDialog.Builder(parent);
	    	
	    	builder.setTitle("test");	        	        	
	        
	        dialog = builder.create();
            
	     break;
	    
        default:
            dialog = null;
            break;
        }

	    return dialog;
	}
	
	
	
}
