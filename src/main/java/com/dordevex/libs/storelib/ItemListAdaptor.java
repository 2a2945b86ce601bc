/*
 * Binds each Item of a list to a row view for a ListView, picking an offer layout or a plain
 * layout by the item's group priority and filling texts, price, offer bubble, link markers and a
 * WebView thumbnail. Taps on the row and taps on the image's HTML link both end in actionClick.
 * actionClick stores the chosen item in the shared StoreData singleton and swaps in an ItemDetail
 * view through ViewsGroup. Row styling comes from string resources read through CommServices'
 * bigContext, and section lookups go through a map from string keys to list positions.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.HashMap;
import java.util.LinkedList;

class ItemListAdaptor extends ArrayAdapter<Item> implements SectionIndexer {
    
    Resources res;
    
    /**
     * Shared singletons: StoreData supplies categories, scale and display width and receives the
     * selection, while CommServices supplies logging and the context whose resources style the
     * rows.
     */
    StoreData storeData = StoreData.getSingletonObject();
    CommServices commServices = CommServices.getSingletonObject();
    
    Activity context;
    LinkedList<Item> items;
    
    /**
     * Section labels are the category array StoreData holds when the adapter is built, and
     * getSections hands this same array to the list.
     */
    String[] sections = storeData.categoryList;
    HashMap<String, Integer> categoryIndexer;
    
    
    public ItemListAdaptor(Activity context, LinkedList<Item> items) {
        super(context, R.layout.itemrow, items);
        this.context = context;
        this.items = items;
    }
    
    public View getView2(int position, View convertView, ViewGroup parent) {
        
        return convertView;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // Resources are fetched again on every call from CommServices' bigContext, so row styling
        // follows that context rather than the Activity given to the constructor.
        res = commServices.bigContext.getResources();
        
        LayoutInflater inflater = context.getLayoutInflater();
        
        View row;

	commServices.mlog("t","1");
	
	commServices.mlog("priority", Integer.toString(items.get(position).getGroupPriority()));

	
        // A group priority above zero marks an offer: it selects the offerrow1 layout here and
        // turns on the offer widgets further down, while zero or below uses itemrow.
        if (items.get(position).getGroupPriority()>0)
        	row = inflater.inflate(R.layout.offerrow1, null);
        else
                row = inflater.inflate(R.layout.itemrow, null);
        
        
        
        // The string resource acts as a flag: only the exact value "1" gives a plain white row,
        // and anything else uses the list-line drawable.
        if (res.getString(R.string.itemWhiteBackground).equals("1"))
        	row.setBackgroundColor(Color.WHITE);
        else
            row.setBackgroundDrawable(res.getDrawable(R.drawable.listline_container));
        
        row.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                commServices.mlog("rowclick","position " + position);
                
                actionClick(position);
                
                
            }
        });
        
        // The wish count is only written and shown when it is non-zero; for zero the view keeps
        // whatever visibility the layout gives it.
        TextView wished = (TextView) row.findViewById(R.id.itemrowwished);
        if (items.get(position).getWished()!=0) {
            wished.setText(Integer.toString(items.get(position).getWished()));
            wished.setVisibility(View.VISIBLE);
        }
        
        
        TextView label1 = (TextView)row.findViewById(R.id.itemrowtext1);
        label1.setText(items.get(position).getItemText1());
        
        TextView label2 = (TextView)row.findViewById(R.id.itemrowtext2);
        label2.setText(items.get(position).getItemText2());
        
        TextView pricelabel = (TextView)row.findViewById(R.id.itemrowprice);
        pricelabel.setText(items.get(position).getPrice());

        pricelabel.setBackgroundDrawable(res.getDrawable(R.drawable.pricebox_container));
        
		WebView prodimage = (WebView)row.findViewById(R.id.itemrowimage);

		
		WebSettings settings = prodimage.getSettings();
		settings.setJavaScriptEnabled(false);
		settings.setBuiltInZoomControls(false);
		prodimage.setVerticalScrollBarEnabled(false);
		prodimage.setHorizontalScrollBarEnabled(false);
		prodimage.setBackgroundColor(Color.TRANSPARENT);
		
		// Integer arithmetic that multiplies first and then divides by ten: with a scale of 100
		// and an adjust value of 8, the WebView starts at 100*8/10 = 80.
		int imageScale = storeData.scale*Integer.parseInt(res.getString(R.string.itemListScaleAdjust))/10;
		prodimage.setInitialScale(imageScale);

		
		// In order to make the links work: the image link carries "position:<n>;"
		WebViewClient client = new WebViewClient() {
			@Override     
			public boolean shouldOverrideUrlLoading(WebView view, String url) {        
                              commServices.mlog("url",url);
                              // The position is cut out between "position:" and the next
                              // semicolon; for "position:12;" the digits start at index 9 and the
                              // semicolon is at index 11, so "12" is parsed. Returning true stops
                              // the WebView from loading the link itself.
                              actionClick(Integer.parseInt(url.substring(url.indexOf("position:")+9, url.indexOf(";", url.indexOf("position:")+9))));
				return true;    
			} 
		};  
		
		prodimage.setWebViewClient(client); 
		
		///Offer handling

		ImageView offermarker = (ImageView)row.findViewById(R.id.offermarker);
		ImageView bubbleimage = (ImageView)row.findViewById(R.id.offerbubbleimage);
		TextView bubbletext = (TextView)row.findViewById(R.id.offerbubbletext);
	    TextView normalprice = (TextView)row.findViewById(R.id.offernormalprice);
		
		// Offer rows show the marker, bubble and bubble text, and the normal price appears only
		// when it is non-empty; setFillAfter keeps the bubble text at the animation's final
		// rotation.
		if (items.get(position).getGroupPriority()>0) {
            
	    offermarker.setVisibility(View.VISIBLE);
		bubbleimage.setVisibility(View.VISIBLE);
		bubbletext.setVisibility(View.VISIBLE);
		if (items.get(position).getNormalPrice().length()>0)
			normalprice.setVisibility(View.VISIBLE);
		bubbletext.setText(items.get(position).getBubbleText());
		normalprice.setText(items.get(position).getNormalPrice());
		
		RotateAnimation ranim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.offerrotate);
	    ranim.setFillAfter(true);
		bubbletext.setAnimation(ranim);	
            
	    if (storeData.res.getString(R.string.offerrowFont).length() > 0) {
            	pricelabel.setTypeface(Typeface.createFromAsset(context.getAssets(), res.getString(R.string.offerrowFont)));
            }
	}
	else {
		// Non-offer rows hide every offer widget explicitly, and the price typeface comes from the
		// item-row font instead, if one is named.
		offermarker.setVisibility(View.GONE);
		bubbleimage.setVisibility(View.GONE);
		bubbletext.setVisibility(View.GONE);
		normalprice.setVisibility(View.GONE);
		
		if (storeData.res.getString(R.string.itemrowFont).length() > 0) {
			pricelabel.setTypeface(Typeface.createFromAsset(context.getAssets(), res.getString(R.string.itemrowFont)));
		}
	}
 
		String styling; 
		
		// A display width of exactly 320 picks the BIG image styling, and every other width uses
		// the normal styling.
		if (storeData.displaywidth==320)
			styling = res.getString(R.string.itemListImageStylingBIG);
		else 
			styling = res.getString(R.string.itemListImageStyling);
		
		
		String imgtmp;

		
		imgtmp = res.getString(R.string.htmlserver)+"noimage.png";
		
        if (items.get(position).getImageLink().length() > 5) {
            	imgtmp = "http://" + items.get(position).getImageLink() + storeData.res.getString(R.string.itemListImageextension);
        }			

		commServices.mlog("imgtmp", imgtmp);		

		String imgvar = "<img " + styling + " src='" + imgtmp+"'/>";

		// The image is wrapped in an anchor whose href carries this row's position, which the
		// client above parses back out on tap; zero margin and padding let the image fill the
		// WebView.
		prodimage.loadData("<body style='margin:0;padding:0' ><a href='position:" + position + ";'>" +imgvar+"</a></body>", "text/html", "UTF-8");
		
		
		//PDF and other links
		ImageView pdflink = (ImageView) row.findViewById(R.id.pdflink);
        // Link markers appear only for links longer than one character; null or one-character
        // links leave the layout's visibility as it is.
        if (items.get(position).getPDFLink()!=null && items.get(position).getPDFLink().length()>1) {
			pdflink.setVisibility(View.VISIBLE);
		}
		ImageView medialink = (ImageView) row.findViewById(R.id.medialink);
		if (items.get(position).getMediaLink()!=null && items.get(position).getMediaLink().length()>1) {
			medialink.setVisibility(View.VISIBLE);
		}

        return row;
    }
    
    
    
    
    
/// Sections
    
    public int getPositionForSection(int section) {
	    // Maps a section index to its name in sections and then to the position stored for that
	    // name, so the name has to be a key of categoryIndexer.
	    return categoryIndexer.get(sections[section]).intValue();
	    
	}

	public int getSectionForPosition(int position) {
	    
	    // The item's number, not its category, is the key looked up in the same map.
	    return categoryIndexer.get(items.get(position).getItemNumber()).intValue();
	}

	public Object[] getSections() {
	    return sections;
	}  
	
	/**
	 * Records the tapped position and item in StoreData before starting ItemDetail, so the row
	 * click and the image link leave the same shared state. The detail is started under the fixed
	 * id "itemdetail" with CLEAR_TOP, and its decor view replaces the current one in ViewsGroup.
	 */
	private void actionClick(int position) {
        
        commServices.mlog("rowclick","position " + position);
        storeData.listSelection = position;
        storeData.currentItem = items.get(position);
        
        Intent iItemDetail = new Intent(context, ItemDetail.class);
        
        View view2 = ViewsGroup.group.getLocalActivityManager()
        .startActivity("itemdetail", iItemDetail.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
        
        ViewsGroup.group.replaceView(view2);
        
    }
}
