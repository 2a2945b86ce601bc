/*
 * Shows either the gift list or the shopping list from StoreData, chosen by the "listtype" extra,
 * with send, delete-all and sync actions. onCreate registers this activity as
 * commServices.ob_wishlist so server replies come back through update: "refreshList" rebuilds the
 * adapter from StoreData, and "deleteall" clears the lists when the server reports updated
 * records. Delete-all asks for confirmation, sends the request and goes back at once without
 * waiting for the reply. Send opens WishListSend inside ViewsGroup.group, and sync shows a dialog
 * that offers to share a code by mail.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

public class WishList extends Activity implements Observer {
	/**
	 * Holds a reference to one of StoreData's lists rather than a copy, so clearing it also
	 * empties that stored list.
	 */
	LinkedList<Item> localList;
	private ItemListAdaptor itemListAdaptor;
	String listtype;
	StoreData storeData = StoreData.getSingletonObject();
    CommServices commServices = CommServices.getSingletonObject();
    TextView navbarHeading;
    TextView navbarBack;
    TextView wishheader;
	Resources res;
	ListView wishlistview;
    Context context;
    ImageView sendwishlist,deletewishlist,synchwishlist;
    /**
     * Dialog ids passed to showDialog; onCreateDialog switches on them.
     */
    final static int DIALOG_DELETE = 0;
    final static int DIALOG_SYNCH = 1;
    /**
     * Shared by both dialog cases; onCreateDialog returns whatever it last assigned here.
     */
    Dialog dialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wishlist);
		context = this;
        res = getResources();
		commServices.ob_wishlist=this;
		// listtype must be "giftlist" or "shoppinglist"; any other value leaves localList null,
		// and the isEmpty check below then throws.
		listtype=getIntent().getExtras().getString("listtype");
		if (listtype.equals("giftlist")) {
			localList=storeData.wishList;
		} else if (listtype.equals("shoppinglist")) {
			localList=storeData.shoppingList;
		}
        LinearLayout titlell= (LinearLayout) findViewById(R.id.titleLinearLayout01);
        LinearLayout titlell2= (LinearLayout) findViewById(R.id.titleLinearLayout02);
		if (res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
        // wishheader and navbarHeading point to the same TextView, so the typeface set here and
        // the title text set later land on one view.
        wishheader=(TextView)findViewById(R.id.eptoptitle);
        navbarHeading=(TextView)findViewById(R.id.eptoptitle);
        navbarHeading.setTypeface(storeData.tf);
        navbarBack=(Button)findViewById(R.id.epback);
        navbarBack.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		ViewsGroup.group.back();
        	}
        });
		wishlistview=(ListView) findViewById(R.id.WishListView);
		// An empty list only gets a toast and no adapter, so the ListView stays blank until a
		// refreshList update sets one.
		if (localList.isEmpty()) {
			Toast.makeText(getApplicationContext(), res.getString(R.string.wishnoitems), Toast.LENGTH_LONG).show();
		} else {
			itemListAdaptor = new ItemListAdaptor(this,localList);
			wishlistview.setAdapter(itemListAdaptor);
		}
		sendwishlist=(ImageView) findViewById(R.id.wishlistsendimage);
		sendwishlist.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		Intent iWishListSend = new Intent(context,WishListSend.class);
				// The send screen is started through the group's LocalActivityManager and its
				// decor view is swapped into the group, so it appears inside the group rather than
				// as a separate activity.
				View wishlistsend = ViewsGroup.group.getLocalActivityManager().
                startActivity("wishlistsend", iWishListSend.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).
                                                        getDecorView();
				ViewsGroup.group.replaceView(wishlistsend);        		
        	}
        });
		deletewishlist=(ImageView) findViewById(R.id.wishlistdeleteimage);
		deletewishlist.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		showDialog(DIALOG_DELETE);	           		
        	}
        });
		synchwishlist=(ImageView) findViewById(R.id.wishlistsynchimage);
		synchwishlist.setOnClickListener(new View.OnClickListener(){   
        	public void onClick(View v) 
        	{
        		showDialog(DIALOG_SYNCH);	           		
        	}
        });
		// The sync icon shows only when the list type's SynchActive resource is exactly "1"; the
		// send icon is hidden for shopping lists.
		if (listtype.equals("giftlist")) {
			wishheader.setText(res.getString(R.string.mywishlist));
			if (res.getString(R.string.GiftlistSynchActive).equals("1")) {
				synchwishlist.setVisibility(View.VISIBLE);
			} else {
				synchwishlist.setVisibility(View.GONE);
			}
		} else if (listtype.equals("shoppinglist")) {
			wishheader.setText(res.getString(R.string.myshoppinglist));
			sendwishlist.setVisibility(View.GONE);
			if (res.getString(R.string.ShoppinglistSynchActive).equals("1")) {
				synchwishlist.setVisibility(View.VISIBLE);
			} else {
				synchwishlist.setVisibility(View.GONE);
			}
		}
		// Records the visit as a page address carrying the list type as a query parameter.
		commServices.usageTracker(res.getString(R.string.htmlserver)+"wishlist.html?listtype="+listtype);
 	 }
	
	public void onBackPressed() {
        ViewsGroup.group.back();
	}
    
	public void update(JSONArray json, String task) {
		// Re-reads the reference from StoreData, which picks up a list object replaced since
		// onCreate, and always sets a fresh adapter, even when none was set before.
		if (task.equals("refreshList")) {
			if (listtype.equals("giftlist")) {
				localList = storeData.wishList;
			} else if (listtype.equals("shoppinglist")) {
				localList = storeData.shoppingList;
			}
			itemListAdaptor = new ItemListAdaptor(this,localList);
			wishlistview.setAdapter(itemListAdaptor);
		} else if (task.equals("deleteall")) {
			try {
				// Success is recognized only by the first object's "Message" text containing
				// "record(s) updated"; any other reply leaves both lists untouched. An empty array
				// or a missing key raises JSONException, which is only logged.
				if (json.getJSONObject(0).getString("Message").contains("record(s) updated")) {
					// When localList and the StoreData list are the same object the later clear
					// has nothing left to remove; clearing both also covers a localList that
					// points to a different list.
					localList.clear();
					if (listtype.equals("giftlist")) {
						storeData.wishList.clear();
						Toast.makeText(getApplicationContext(), res.getString(R.string.wishlistdeleted), Toast.LENGTH_SHORT).show();
					} else if (listtype.equals("shoppinglist")) {
						storeData.shoppingList.clear();
						Toast.makeText(getApplicationContext(), res.getString(R.string.shoppinglistdeleted), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				Log.e("StartPage update", e.toString());
			}
		}
	}	
	
	/**
	 * Activity calls this only the first time an id is shown and reuses the dialog afterwards, so
	 * the texts chosen from listtype are fixed at first display.
	 */
	protected Dialog onCreateDialog(int id) {
	    switch(id) {
	    case DIALOG_DELETE:
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	 		builder.setTitle(res.getString(R.string.warning));
	 		builder.setMessage(res.getString(R.string.wishdeleteallwarning));
	 		builder.setPositiveButton(res.getString(R.string.ok), new DialogInterface.OnClickListener() {
	 		     public void onClick(DialogInterface dialog, int id) {
		 		 	// Built when OK is tapped, so it carries the wishUserID current at that
		 		 	// moment; the reply goes to commServices.ob_wishlist, which onCreate set to
		 		 	// this activity.
		 		 	String sendurl = res.getString(R.string.server)+"ompaUserListUpdate.php?action=deleteall"+
		 			 "&format="+res.getString(R.string.format)+
		 			 "&userid="+storeData.wishUserID+"&listtype="+listtype;
		 			commServices.callServer(sendurl,"deleteall",commServices.ob_wishlist);
		 		 	// Leaves this screen right after the request is sent, before the server has
		 		 	// answered.
		 		 	ViewsGroup.group.back();
		 		 	dialog.dismiss();
	 		     }
	 		});
	 		builder.setNegativeButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
	 		     public void onClick(DialogInterface dialog, int id) {
	 		 		 dialog.dismiss();
	 		     }
	 		 });
	 		dialog= builder.create();
	    break;
	    case DIALOG_SYNCH:
	        // Built on the ViewsGroup.group activity rather than this one, so the dialog belongs
	        // to the hosting group's window.
	        dialog = new Dialog(ViewsGroup.group);
	 		dialog.setContentView(R.layout.wishsynch);
	 		Button wishsynchOK = (Button) dialog.findViewById(R.id.wishsynchOK);
	 		TextView wishsynchexplain = (TextView) dialog.findViewById(R.id.wishsynchexplain);
	 		TextView wishsynchmycode = (TextView) dialog.findViewById(R.id.wishsynchmycode);
	 		EditText text = (EditText) dialog.findViewById(R.id.wishsynchyourcode );
	 		Button wishsynchCancel = (Button) dialog.findViewById(R.id.wishsynchCancel);
	 		Button wishsynchSend = (Button) dialog.findViewById(R.id.wishsynchsend);
	 		if (listtype.equals("giftlist")) {
	        	dialog.setTitle("Synkronisering");
	 			wishsynchexplain.setText(res.getString(R.string.wishsynch));
	 		} else if (listtype.equals("shoppinglist")) {
	        	dialog.setTitle("Deling");
	 			wishsynchexplain.setText(res.getString(R.string.shoppingsynch));
	 		}
	 		// The code shown here and the code put into the mail below are the same fixed text.
	 		wishsynchmycode.setText("Synkroniseringskoden for din enhet er :  4hikj");
	 		wishsynchSend.setOnClickListener(new ImageView.OnClickListener() {
	 			 public void onClick(View v){
	 				// Shares the code through any app that accepts ACTION_SEND with an HTML body;
	 				// the chooser lets the user pick one, and if no app matches, a toast appears
	 				// instead.
	 				Intent i = new Intent(Intent.ACTION_SEND);
	 				i.setType("text/html");
	 				i.putExtra(Intent.EXTRA_SUBJECT, "");
					i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body>"+res.getString(R.string.wishsynchcodemailbody)+" : 4hikj</body></html>"));
	 				try {
	 					startActivity(Intent.createChooser(i, res.getString(R.string.tipafriend)));
	 			    } catch (android.content.ActivityNotFoundException ex) {
	 			        Toast.makeText(WishList.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
	 			    }
	 				// dismissDialog keeps the built dialog for reuse; only removeDialog would make
	 				// onCreateDialog run again.
	 				dismissDialog(DIALOG_SYNCH);
	 			 }
	 		});
	 		wishsynchCancel.setOnClickListener(new ImageView.OnClickListener() {
	 			 public void onClick(View v){
	 				dismissDialog(DIALOG_SYNCH);
	 			 }
	 		});
	 		wishsynchOK.setOnClickListener(new ImageView.OnClickListener() {
	 			 public void onClick(View v){
	 				dismissDialog(DIALOG_SYNCH);
	 			 }
	 		});
	    break;
	    default:
	        dialog = null;
	    }
	    return dialog;
	}
	      
}
