/*
 * Shows the store's item groups as one scrolling list, each category's header row followed by that
 * category's groups, along with a search bar, a scan button and optional gift and shopping list
 * buttons. onCreate builds itemGroupList from storeData.categoryList and storeData.itemGroups. The
 * same list backs CategoryListAdaptor, so a clicked position indexes straight into itemGroupList.
 * Every navigation starts a child activity through ViewsGroup.group's local activity manager and
 * passes its decor view to replaceView, instead of calling startActivity on this activity. Back
 * navigation is also handed to ViewsGroup.group.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dordevex.barcodescanner.ProductScan;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

public class ItemSearchMix extends Activity{
	
	/**
	 * Given to categoryListAdaptor as its backing list, so a ListView position and a position in
	 * this list always name the same entry.
	 */
	private LinkedList<ItemGroup> itemGroupList = new LinkedList<ItemGroup>();
	private ListView list;
	private CategoryListAdaptor categoryListAdaptor;
	StoreData storeData = StoreData.getSingletonObject();
	CommServices commServices = CommServices.getSingletonObject();
	Dialog dialog=null;
	/**
	 * The search button calls showDialog(0), which equals this id, so onCreateDialog builds the
	 * short-search warning.
	 */
	static final int DIALOG_SEARCH = 0;
	Button itemSearchButton,navbarBack;
	TextView navbarHeading;
	EditText itemSearchText;
	TextView itemListHeader;
	Context context;
	Resources res;
	ImageView search,wishlist,shoppinglist;
	LinearLayout searchbar;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
       
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itemsearch);
        
        commServices.mlog("on create", "itemsearchmix");
        context=this;
	      res = getResources();
	      
	      LinearLayout titlell=(LinearLayout)findViewById(R.id.titleLinearLayout01);
	      LinearLayout titlell2=(LinearLayout)findViewById(R.id.titleLinearLayout02);

	      // Only the exact resource value "1" applies the gradient and background colour; any
	      // other value keeps the layout's defaults.
	      if ((res.getString(R.string.headerback)).equals("1")){
	    	  titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
	    	  titlell2.setBackgroundColor(res.getColor(R.color.background));
	      }
	      
        navbarHeading=(TextView)findViewById(R.id.eptoptitle);
		   navbarHeading.setText(res.getString(R.string.itemsearchheader));
		   navbarHeading.setTypeface(storeData.tf);
        
        navbarBack=(Button)findViewById(R.id.epback);
        navbarBack.setOnClickListener(new View.OnClickListener() {
	    	  @Override
	    	  public void onClick(View v){
	    		  // Back is delegated to the containing ViewsGroup rather than finishing this
	    		  // activity.
	    		  ViewsGroup.group.back();
	    	  }
	      });
        
        list = (ListView) findViewById(R.id.itemSearchListView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	  @Override
      	  public void onItemClick(AdapterView<?> parent, View view,
      	    int position, long id) {
      	  		        	
      	  		   Intent iItems=new Intent(context,ItemList.class);

      	  		   // This lookup relies on the adapter showing this same list in the same order.
      	  		   ItemGroup selectedItemGroup=itemGroupList.get(position);
      	  		   
      	  		   //send activity heading - params to itemlist activity
      	  		   
	    		   iItems.putExtra("Heading", selectedItemGroup.getItemGroupName());
	    		   // param1 names the kind of query and param2 carries its value; the text search
	    		   // below uses the same keys with "textsearch".
	    		   iItems.putExtra("param1", "itemgroup");
	    		   iItems.putExtra("param2", selectedItemGroup.getItemGroup());
	    		   
	    		// Category browsing and text search both start under the id "itemlist", so they
	    		// share one slot in the local activity manager.
	    		View groupView = ViewsGroup.group.getLocalActivityManager()
					.startActivity("itemlist",iItems.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
					.getDecorView();
	    		ViewsGroup.group.replaceView(groupView);
	    		   
      	  		    	
      	  }
      	});
        
        list.setFastScrollEnabled(true);
        
        itemSearchText=(EditText)findViewById(R.id.itemSearchText);
        
        itemSearchButton=(Button)findViewById(R.id.itemSearchButton);
        itemSearchButton.setOnClickListener(new View.OnClickListener() { 	
      	  @Override
      	  public void onClick(View v) {
      				// Fewer than three characters shows the warning and starts nothing, e.g. "ab"
      				// (length 2) is rejected while "abc" is searched.
      				if (itemSearchText.getText().length()<3){
      		       		showDialog(0);
      		       	}else{
      		       		// searchbar is assigned later in onCreate, but this listener only runs on
      		       		// a click, after onCreate has returned.
      		       		searchbar.setVisibility(View.GONE);
	      				Intent iItems=new Intent(context,ItemList.class);
	      				InputMethodManager imm = (InputMethodManager)getSystemService(
	      	   			      Context.INPUT_METHOD_SERVICE);
	      				imm.hideSoftInputFromWindow(itemSearchText.getWindowToken(), 0);
	      				
	      	    		   iItems.putExtra("Heading", "Søk : "+itemSearchText.getText().toString());
	      	    		   iItems.putExtra("param1", "textsearch");
	      	    		   // The heading shows the raw text, while param2 carries it URL-encoded,
	      	    		   // e.g. "red wine" becomes "red+wine".
	      	    		   iItems.putExtra("param2", URLEncoder.encode(itemSearchText.getText().toString()));
	      				
	      	    		View groupView = ViewsGroup.group.getLocalActivityManager()
						.startActivity("itemlist",iItems.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
						.getDecorView();
	      	    		ViewsGroup.group.replaceView(groupView);
	      	    		
      				}  
      	  }

      	});
        
        // Searchbar
     	searchbar = (LinearLayout)findViewById(R.id.itemsearchSearchbar);
     	search=(ImageView)findViewById(R.id.itemsearchsearch);
     	search.setOnClickListener(new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
     			// Each tap flips the bar between VISIBLE and GONE; a successful search also sets
     			// it to GONE.
     			if (searchbar.getVisibility() == View.VISIBLE) {
     			      searchbar.setVisibility(View.GONE);
     			} else {
     				searchbar.setVisibility(View.VISIBLE);	
     			}

     		}
     	 }); 
     	
     //wishlist
        if (res.getString(R.string.GiftlistActive).equals("1")){
        	  // Looked up and wired only when GiftlistActive is "1"; otherwise the wishlist field
        	  // stays null and the view keeps its layout visibility.
        	  wishlist=(ImageView)findViewById(R.id.itemsearchgift);
          	wishlist.setOnClickListener(new View.OnClickListener() {
      			@Override
      			public void onClick(View v) {
      				Intent iWishList=new Intent(context,WishList.class);
      				   // Gift and shopping lists both open WishList; only the listtype extra and
      				   // the manager id ("giftlist" or "shoppinglist") differ.
      				   iWishList.putExtra("listtype", "giftlist");
      				   View groupView = ViewsGroup.group.getLocalActivityManager()
     					.startActivity("giftlist",iWishList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
     					.getDecorView();
      				   ViewsGroup.group.replaceView(groupView);
      			}
          	 });
          	wishlist.setVisibility(View.VISIBLE);
        }
        
        //Shoppinglist
       if (res.getString(R.string.ShoppinglistActive).equals("1")){
     	  shoppinglist=(ImageView)findViewById(R.id.itemsearchcart);
     	 shoppinglist.setOnClickListener(new View.OnClickListener() {
     			@Override
     			public void onClick(View v) {
     				Intent iWishList=new Intent(context,WishList.class);
     				   iWishList.putExtra("listtype", "shoppinglist");
     				   View groupView = ViewsGroup.group.getLocalActivityManager()
    					.startActivity("shoppinglist",iWishList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    					.getDecorView();
     				   ViewsGroup.group.replaceView(groupView);

     			}
     	 }); 
     	shoppinglist.setVisibility(View.VISIBLE);
       }
     
        
        //Populates itemGroupList
        for (String catLoop : storeData.categoryList){
        	// CatGroup hack to get categories
        	ItemGroup itemGroup=new ItemGroup("CatGroup", catLoop, catLoop, 0);
        	// getView draws an entry as a header when getItemGroup() returns "CatGroup". If a
        	// category name appears twice in categoryList, its header and its groups are added
        	// twice.
        	itemGroupList.add(itemGroup);
        	
        	// Groups follow their category's header, in storeData.categoryList order. A group whose
        	// category is not in that list never appears.
        	for (ItemGroup itemgrouploop: storeData.itemGroups){
                if (itemgrouploop.getCategory().equals(catLoop)){
                	itemGroupList.add(itemgrouploop);
                }
            }
        }
        
	  categoryListAdaptor = new CategoryListAdaptor(this, itemGroupList);
	  list.setAdapter(categoryListAdaptor);
	  
	//product scan 
			   final Intent iProductScan=new Intent(context,ProductScan.class);
			      // iProductScan is built once and reused on every click; addFlags sets the same
			      // bit each time, so repeated clicks change nothing.
			      findViewById(R.id.itemsearchscan).setOnClickListener(new View.OnClickListener() {
				      	@Override
				      	public void onClick(View v) {
				      		
				      		View groupView = ViewsGroup.group.getLocalActivityManager()
								.startActivity("productscan",iProductScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
								.getDecorView();
				      		ViewsGroup.group.replaceView(groupView);
				      		
				      	}
				  	});
    }
    
/**
 * Skipping super.onBackPressed keeps this activity from finishing, and ViewsGroup decides what
 * back does.
 */
@Override
public void onBackPressed() {
        //don't call super.onBackPressed
	ViewsGroup.group.back();
	return;
    }
    
    /**
     * Draws header and group rows from the flattened list and implements SectionIndexer for the
     * fast scroller enabled on the list. Its sections are the entries of storeData.categoryList.
     */
    class CategoryListAdaptor extends ArrayAdapter<ItemGroup> implements SectionIndexer {
    	HashMap<String, Integer> categoryIndexer;
        Activity context;
        LinkedList<ItemGroup> items;
        /**
         * Section index i means storeData.categoryList[i]. That is the same order the list was built in,
         * so getPositionForSection lands on that category's header.
         */
        String[] sections = storeData.categoryList;

        public CategoryListAdaptor(Activity context, LinkedList<ItemGroup> items) {
            super(context, R.layout.itemgrouprow, items);
            this.context = context;
            this.items = items;
            categoryIndexer = new HashMap<String, Integer>();
            String currentC = "";
            
            // Records the first position of each run of equal categories. For example, row
            // categories A,A,A,B,B give {A=0, B=3}. A category that shows up again later is
            // overwritten with the later start, and a category equal to "" at position 0 is not
            // recorded, because currentC starts as "".
            for (int i = 0; i<items.size();i++){
            	
            	if (!(items.get(i).getCategory().equals(currentC))) {
            		categoryIndexer.put(items.get(i).getCategory(), i);
            		currentC = items.get(i).getCategory();
            	}
            		
            }
        }
        
        
  
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();
            View row;
            
            // Header rows use categoryrow with the store typeface, and group rows use itemgrouprow
            // showing the group name. A new row is inflated on every call.
            if (items.get(position).getItemGroup().equals("CatGroup")) {
            	TextView label;
            	row=inflater.inflate(R.layout.categoryrow, null);
            	
            	label = (TextView)row.findViewById(R.id.categoryrowtext);
            	label.setText(items.get(position).getCategory());
            	label.setTypeface(storeData.tf);
            	row.setOnClickListener(null);
   			 	row.setOnLongClickListener(null);
            	
            }
            else {
    	        TextView label;
    	        row=inflater.inflate(R.layout.itemgrouprow, null);
    	  
    	        label=(TextView)row.findViewById(R.id.itemgrouprowtext);
    	        label.setText(items.get(position).getItemGroupName());
            }
 
            return row;
        }
        
        @Override
        public int getPositionForSection(int section) {
            // Maps a section index to the start row of that category, e.g. with sections [A, B]
            // and the map {A=0, B=3}, section 1 returns 3.
            return categoryIndexer.get(sections[section]);
        }
  
        @Override
        public int getSectionForPosition(int position) {
            // Reverse lookup by linear search over sections; a row whose category is not in
            // categoryList yields -1.
            return java.util.Arrays.asList(sections).indexOf(items.get(position).getCategory());
        }
  
        @Override
        public Object[] getSections() {
            return null;
        }
    }
    
    //Dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
   	    
    	// The activity caches the dialog built here for each id, so this builder runs only on the
    	// first showDialog(DIALOG_SEARCH).
    	switch(id) {
   	    case DIALOG_SEARCH: 
   	    	//intitiate dialog here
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
   	    }
   	    return dialog;
   	  }
    

}
