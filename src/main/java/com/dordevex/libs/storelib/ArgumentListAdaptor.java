/*
 * Builds one row view per Argument and wires each row's report and like controls. Rows are
 * recycled through a ViewHolder stored as the view tag, and the listeners are rebound on each
 * getView call so they act on the current position. Reporting stores the chosen Argument in the
 * shared StoreData and sends a message to commServices.ob_argumentlist. Liking calls the server on
 * a new thread with the task likethis.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

public class ArgumentListAdaptor extends ArrayAdapter<Argument> {
	StoreData storeData = StoreData.getSingletonObject();
	CommServices commServices = CommServices.getSingletonObject();
	Activity context;
	/**
	 * The same list handed to ArrayAdapter; getCount and getView read it directly.
	 */
	LinkedList<Argument> items;
	public ArgumentListAdaptor(Activity context, LinkedList<Argument> items) {
		super(context, R.layout.argumentrow, items);
		this.context = context;
		this.items = items;
	}
	@Override
	public int getCount(){
		return items.size();
	}
	@Override
	public long getItemId(int position)
	{
		return 0;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A non-null convertView is a scrolled-off row being reused, so its child views are taken
		// from the tag instead of being looked up again.
		View rowView = convertView;
		commServices.mlog("pos 1",Integer.toString(position));
		ViewHolder holder;
		if (rowView == null) {
			commServices.mlog("pos null",Integer.toString(position));
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = li.inflate(R.layout.argumentrow, null);
			holder = new ViewHolder();
			holder.argumentname = (TextView)rowView.findViewById(R.id.argumentrowname);
			holder.argumentheader = (TextView)rowView.findViewById(R.id.argumentrowheader);
			holder.argumentcontent = (TextView)rowView.findViewById(R.id.argumentrowcontent);		
			holder.argumentreport = (TextView)rowView.findViewById(R.id.argumentrowreport);	
			holder.argumentlike = (ImageView)rowView.findViewById(R.id.argumentrowlike);	
			holder.argumentlikes = (TextView)rowView.findViewById(R.id.argumentrowlikes);		
			rowView.setTag(holder);
        } else {
			commServices.mlog("pos exist",Integer.toString(position));
        	holder=(ViewHolder)rowView.getTag();
        }		
		holder.vhposition = position;
		// Listeners are replaced on every call because a recycled row now shows a different
		// position. Each closure captures the position it was created for.
		holder.argumentreport.setOnClickListener(new View.OnClickListener() {     
            public void onClick(View v) {
            	commServices.mlog("Click",Integer.toString(position));
            	commServices.mlog("id",Integer.toString(v.getId()));
            	commServices.mlog("id",Integer.toString(R.id.argumentrowreport));
            	// The id check filters out clicks from any view other than the report link.
            	if (v.getId()==R.id.argumentrowreport){
            		storeData.currentArgument = items.get(position);
            		commServices.sendMessage("report position " + position,commServices.ob_argumentlist);
            	}
			}
        });	
		View.OnClickListener likeListener = new View.OnClickListener() {     
            public void onClick(View v) {
            	// The like request names the argument by id; the likethis task then makes the list
            	// activity refetch.
            	String sendurl = storeData.res.getString(R.string.server) + "ompaStoreUpdate.php?action=add&pwd=nopwd&datatype=likes&cdatatype=arguments&plu=YOUR_PLU_ID" 
            		+ "&id1=" + items.get(position).getArgumentID();
        		Thread tThread = new Thread(new Runnable(){
        		        public void run() {
        		                commServices.callServer(sendurl,"likethis",commServices.ob_argumentlist);
        		        }
        		});
        		tThread.start(); 	
			}
        };
        // The icon and the count text share one listener, so tapping either sends the same like.
        holder.argumentlike.setOnClickListener(likeListener);
        holder.argumentlikes.setOnClickListener(likeListener);
		holder.argumentname.setText(items.get(position).getName() + ", " + storeData.niceDate(items.get(position).getCreated()));
		holder.argumentheader.setText(items.get(position).getHeader());
		holder.argumentcontent.setText("\" " + items.get(position).getContent());
		// An empty argRowFont resource leaves the default font; otherwise the resource names an
		// asset font file.
		if (storeData.res.getString(R.string.argRowFont).length()>0)
			holder.argumentcontent.setTypeface(Typeface.createFromAsset(context.getAssets(), storeData.res.getString(R.string.argRowFont)));
		// With 4 likes the text is "4 " plus the likesthis string; at 0 the likesfirst string is
		// shown instead.
		if (items.get(position).getLikes()>0)
			holder.argumentlikes.setText(items.get(position).getLikes() + " " + storeData.res.getString(R.string.likesthis));	
		else
			holder.argumentlikes.setText(storeData.res.getString(R.string.likesfirst));	
		return rowView;
	}
	/**
	 * Caches a row's child views, so getView looks them up once per inflated row.
	 */
	static class ViewHolder {
		CommServices commServices = CommServices.getSingletonObject();
		public int vhposition;
		public TextView argumentname;
		public TextView argumentheader;
		public TextView argumentcontent;
		public WebView img;
		public TextView argumentreport;
		public ImageView argumentlike;
		public TextView argumentlikes;
    }
}
