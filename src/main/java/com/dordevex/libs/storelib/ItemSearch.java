/*
 * Shows a two-level browser of the store catalogue. Opened with param1 "0", it lists every
 * category in StoreData; otherwise it lists the item groups whose category equals param2. The
 * inner CategoryListAdaptor renders these rows. On tap it opens ItemList for the tapped group at
 * level "1", and at any other level it opens another ItemSearch at level "1" for the tapped
 * category. A toggled search bar starts ItemList in text-search mode, and header icons open the
 * gift list, shopping list and barcode scanner. Every screen change, including back, goes through
 * the shared ViewsGroup group, which starts the activity and swaps in its decor view.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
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

import com.dordevex.barcodescanner.ProductScan;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;

public class ItemSearch extends Activity {
    
    
	Context context;
    
    private ListView list;
    Resources res;
    
    LinearLayout searchbar;
    
    /**
     * Rows for the adapter, filled once in onCreate: new ItemGroup rows built from the categories
     * at level "0", or the matching ItemGroup objects taken from StoreData at other levels.
     */
    private LinkedList<ItemGroup> itemGroupList = new LinkedList<ItemGroup>();
    
    String categoryLevel = ""; //0= category, 1 = group
    String currentCategory = "";
    
    TextView navbarHeading;
    Button navbarBack;
    TextView itemListHeader;	
    
    EditText itemSearchText;
    Button itemSearchButton;
    
    StoreData storeData = StoreData.getSingletonObject();
    CommServices commServices = CommServices.getSingletonObject();
    
    ImageView search;
    ImageView wishlist;
    ImageView shoppinglist;
    
    private CategoryListAdaptor categoryListAdaptor;
    
    /**
     * Holds the last dialog built by onCreateDialog; DIALOG_SEARCH is the only id that produces
     * one.
     */
    Dialog dialog = null;
    static final int DIALOG_SEARCH = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.itemsearch);

	    commServices.mlog("on create", "itemsearch");
        
		context = this;
		
		res = getResources();
		
		LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
		// Only the value "1" of headerback applies the gradient header and background colour;
		// otherwise both layouts keep their own backgrounds.
		if (res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
	    
	    
        // The launching intent must carry extras with param1 and param2. Here "0" means the
        // category level, and any other value is treated as the group level when the rows are
        // filled below.
        categoryLevel = this.getIntent().getExtras().getString("param1");
        currentCategory = this.getIntent().getExtras().getString("param2");
        
        navbarHeading = (TextView) findViewById(R.id.eptoptitle);
        // At the category level the heading is the fixed resource text; deeper levels show the
        // Heading extra set by the row that was tapped.
        if (categoryLevel.equals("0"))
            navbarHeading.setText(res.getString(R.string.itemsearchheader));
        else
            navbarHeading.setText(this.getIntent().getExtras().getString("Heading"));
        
	navbarHeading.setTypeface(storeData.tf);
        // Headings longer than 20 characters shrink to 18sp so they fit the bar, and shorter ones
        // keep the layout's size.
        if (navbarHeading.getText().length()>20) {
            navbarHeading.setTextSize(18f);
        }

        
        
        navbarBack = (Button) findViewById(R.id.epback);
        // The nav-bar back button and the hardware back key both call ViewsGroup.group.back, so
        // both leave this screen the same way.
        navbarBack.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                ViewsGroup.group.back();
                
            }
        });
        
        
        list = (ListView) findViewById(R.id.itemSearchListView);
        
        list.setFastScrollEnabled(true);
        
        itemSearchText = (EditText) findViewById(R.id.itemSearchText);
        itemSearchButton = (Button) findViewById(R.id.itemSearchButton);
        
        itemSearchButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                // Queries shorter than three characters only raise the warning dialog; otherwise
                // the search bar is hidden, the keyboard dismissed and ItemList started.
                if (itemSearchText.getText().length() < 3)
                    showDialog(DIALOG_SEARCH);
                else {
                    searchbar.setVisibility(View.GONE);
                    
                    Intent iItems = new Intent(context, ItemList.class);
                    
                    // Hide Soft Keyboard
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(itemSearchText.getWindowToken(), 0);
                    
                    // The heading shown on the result page is the fixed prefix followed by the
                    // query, and the same query text is passed URL-encoded, as the links pass it,
                    // as param2 with the "textsearch" mode.
                    iItems.putExtra("Heading", "S\u00F8k : " + itemSearchText.getText().toString());
                    iItems.putExtra("param1", "textsearch");
                    iItems.putExtra("param2", URLEncoder.encode(itemSearchText.getText().toString()));
                    // The id "itemlist" is also used when a group row is tapped, so a text search
                    // and a group's item list occupy the same slot in the local activity manager.
                    View view2 = ViewsGroup.group.getLocalActivityManager()
                    .startActivity("itemlist", iItems.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                    
                    ViewsGroup.group.replaceView(view2);
                }
                
            }
        });
        
        
        
        // The search button's listener above reads searchbar only when clicked, so assigning it
        // here, after the listener is set, is enough.
        searchbar = (LinearLayout) findViewById(R.id.itemsearchSearchbar);
        
        
        search = (ImageView) findViewById(R.id.itemsearchsearch);
        
        search.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // The search icon toggles the bar between VISIBLE and GONE.
                if (searchbar.getVisibility() == View.VISIBLE)
                    searchbar.setVisibility(View.GONE);
                else
                    searchbar.setVisibility(View.VISIBLE);
            }
        });
        
        wishlist = (ImageView) findViewById(R.id.itemsearchgift);
        // The gift and shopping list icons get a listener and become visible only when their flag
        // resource is exactly "1". Both open WishList, told apart by the listtype extra and
        // started under different ids.
        if (res.getString(R.string.GiftlistActive).equals("1")) {
            wishlist.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    Intent iWishList = new Intent(context, WishList.class);
                    iWishList.putExtra("listtype", "giftlist");
                    
                    View view2 = ViewsGroup.group.getLocalActivityManager()
                    .startActivity("giftlist", iWishList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                    
                    ViewsGroup.group.replaceView(view2);
                    
                }
            });
            wishlist.setVisibility(View.VISIBLE);
        }
        else {
            wishlist.setVisibility(View.GONE);
        }
        
        shoppinglist = (ImageView) findViewById(R.id.itemsearchcart);
        if (res.getString(R.string.ShoppinglistActive).equals("1")) {
            shoppinglist.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    Intent iWishList = new Intent(context, WishList.class);
                    iWishList.putExtra("listtype", "shoppinglist");
                    
                    View view2 = ViewsGroup.group.getLocalActivityManager()
                    .startActivity("shoppinglist", iWishList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                    
                    ViewsGroup.group.replaceView(view2);
                }
            });
            shoppinglist.setVisibility(View.VISIBLE);
        }
        else {
            shoppinglist.setVisibility(View.GONE);
        }
        
        
        
        
        
        
        // At the category level each StoreData category becomes an ItemGroup built from
        // categoryLevel, the category name, the category value and 0. At other levels the existing
        // groups whose category equals currentCategory are kept, in StoreData order.
        if (categoryLevel.equals("0")) {
            for (Category c: storeData.categories) {
                commServices.mlog("category",c.getCategory());
                commServices.mlog("categoryName",c.getCategoryName());
                ItemGroup cat = new ItemGroup(categoryLevel, c.getCategoryName(), c.getCategory(), 0);
                itemGroupList.add(cat);
                
            }
        }
        else {
            for (ItemGroup ig: storeData.itemGroups) {
                if (ig.getCategory().equals(currentCategory))
                    itemGroupList.add(ig);
                
            }
        }
        
        
        
        
        // The adapter builds its category index from the list as it stands at construction, so the
        // list must be complete before this line.
        categoryListAdaptor = new CategoryListAdaptor(this, itemGroupList);
        
        list.setAdapter(categoryListAdaptor);
        
        // The scanner intent is built once and reused by every click on the scan icon.
        final Intent iProductScan = new Intent(context, ProductScan.class);
        
        findViewById(R.id.itemsearchscan).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View arg0) {
                View view2 = ViewsGroup.group.getLocalActivityManager()
                .startActivity("productscan", iProductScan.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                
                ViewsGroup.group.replaceView(view2);
                
            }
        });
        
        
        
        
        
        
    }
    
    
    /**
     * Back is handed to the shared group rather than to the default Activity handling.
     */
    public void onBackPressed() {
        ViewsGroup.group.back();
        
        return;
    }
    
    
    /**
     * Activity calls this the first time showDialog is used with an id and reuses the returned
     * dialog afterwards; the warning's OK button only dismisses it.
     */
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        
        switch(id) {
            case DIALOG_SEARCH:
                
                builder = new AlertDialog.Builder(this);
                builder.setTitle(res.getString(R.string.warning));
                builder.setMessage(res.getString(R.string.searchwarning));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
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
    
    
    /**
     * Adapts the ItemGroup rows, picking a category or item-group layout per row and sending taps
     * one level deeper; it reads the outer activity's res, categoryLevel and StoreData.
     */
    class CategoryListAdaptor extends ArrayAdapter<ItemGroup> implements SectionIndexer {
        
        Activity context;
        LinkedList<ItemGroup> items;
        
        String[] sections = storeData.categoryList;
        HashMap<String, Integer> categoryIndexer;
        
        
        public CategoryListAdaptor(Activity context, LinkedList<ItemGroup> items) {
            super(context, R.layout.itemgrouprow, items);
            this.context = context;
            this.items = items;
            
            // Records the start position of each run of equal categories. For categories A, A, B,
            // A the map ends as A→3 and B→2, because a category that reappears overwrites its
            // earlier start.
            categoryIndexer = new HashMap<String, Integer>();
            String currentC = "";
            for (int i=0; i < items.size(); i++) {
                if (!items.get(i).getCategory().equals(currentC)) {
                    categoryIndexer.put(items.get(i).getCategory(), i);
                    currentC = items.get(i).getCategory();
                }
            }
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            LayoutInflater inflater = context.getLayoutInflater();
            
            
            View row;
            
            // Rows whose item group is "0" use the category layout and CategoryFont, and any other
            // value uses the item-group layout and ItemGroupFont.
            if (items.get(position).getItemGroup().equals("0")) { //No group, use category instead
                row = inflater.inflate(R.layout.categoryrow, null);
                LinearLayout layout1 = (LinearLayout) row.findViewById(R.id.categoryrowll);
                row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_container));
                TextView label = (TextView)row.findViewById(R.id.categoryrowtext);
                label.setText(items.get(position).getItemGroupName());
                
                if (res.getString(R.string.CategoryFont).length() > 0) {
                    // The typeface is created from the asset on every bind and stored in
                    // StoreData, replacing the shared value each time.
                    storeData.categorytf = Typeface.createFromAsset(getAssets(), res.getString(R.string.CategoryFont));
                    label.setTypeface(storeData.categorytf);
                }
            }
            else {
                row = inflater.inflate(R.layout.itemgrouprow, null);
                LinearLayout layout1 = (LinearLayout) row.findViewById(R.id.itemgrouprowll);
                row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_container));
                TextView label = (TextView)row.findViewById(R.id.itemgrouprowtext);
                label.setText(items.get(position).getItemGroupName());
                
                if (res.getString(R.string.ItemGroupFont).length() > 0) {
                    storeData.itemgrouptf = Typeface.createFromAsset(getAssets(), res.getString(R.string.ItemGroupFont));
                    label.setTypeface(storeData.itemgrouptf);
                }
                
            }
            
            
            
            row.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    commServices.mlog("rowclick","click");
                    
                    // At level "1" a tap opens ItemList in itemgroup mode for the tapped group. At
                    // any other level it opens ItemSearch again with param1 "1" and the row's
                    // category, so the next screen lists that category's groups.
                    if (categoryLevel.equals("1")) {
                        
                        Intent iItems = new Intent(context, ItemList.class);
                        
                        ItemGroup selectedItemGroup = items.get(position);
                        
                        
                        iItems.putExtra("Heading", selectedItemGroup.getItemGroupName());
                        iItems.putExtra("param1", "itemgroup");
                        iItems.putExtra("param2", selectedItemGroup.getItemGroup());
                        
                        View view2 = ViewsGroup.group.getLocalActivityManager()
                        .startActivity("itemlist", iItems.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                        
                        ViewsGroup.group.replaceView(view2);
                    }
                    else {
                        Intent iGroups = new Intent(context, ItemSearch.class);
                        
                        ItemGroup selectedItemGroup = items.get(position);
                        
                        iGroups.putExtra("Heading", selectedItemGroup.getItemGroupName());
                        iGroups.putExtra("param1", "1");
                        iGroups.putExtra("param2", selectedItemGroup.getCategory());
                        
                        View view2 = ViewsGroup.group.getLocalActivityManager()
                        .startActivity("grouplist", iGroups.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
                        
                        ViewsGroup.group.replaceView(view2);
                        
                    }
                    
                }
            });
            
            return row;
        }
        
        public int getPositionForSection(int section) {
            // sections[section] must be a key recorded by the constructor; the stored Integer is
            // unboxed to the row position.
            return categoryIndexer.get(sections[section]);
        }
        
        public int getSectionForPosition(int position) {
            // Returns the index of the row's category in sections, or -1 when that category is not
            // among them.
            return java.util.Arrays.asList(sections).indexOf(items.get(position).getCategory());
        }
        
        public Object[] getSections() {
            return null;
        }
        
        
        
        
    }
    
    
    
}
