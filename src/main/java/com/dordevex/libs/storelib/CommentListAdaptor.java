/*
 * Turns each Comment into a commentrow view showing the author, the date formatted by
 * storeData.niceDate, the text and the likes. A tap on the like icon or its count adds a like on
 * the server from a worker thread. The report button asks for confirmation first and then files a
 * report. Both replies go to commServices.ob_commentview under the tasks "likethis" and
 * "filereport".
 */
package com.dordevex.libs.storelib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

/**
 * Adapter over the shared comment list. Likes and reports go to the server, and the "likethis"
 * reply makes CommentView reload the list.
 */
public class CommentListAdaptor extends ArrayAdapter<Comment> {
	StoreData storeData = StoreData.getSingletonObject();
	CommServices commServices = CommServices.getSingletonObject();
	Context context;
	LinkedList<Comment> items;
	public CommentListAdaptor(Context context, LinkedList<Comment> items) {
		super(context, R.layout.commentrow, items);
		this.context = context;
		// items is the same list handed to super, so position indexes the rows that getCount
		// counts.
		this.items = items;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row keeps its old texts and listeners, so every field and listener below is
		// set again for this position.
		if (rowView == null) {
			LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = li.inflate(R.layout.commentrow, null);
		}
		final Comment comment = items.get(position);
		((TextView)rowView.findViewById(R.id.commentrowname)).setText(comment.getName() + ", " + storeData.niceDate(comment.getCreated()));
		((TextView)rowView.findViewById(R.id.commentrowtext)).setText(comment.getComment());
		TextView likes = (TextView)rowView.findViewById(R.id.commentrowlikes);
		// With 3 likes the label reads "3 " plus the likesthis text. With 0 it shows likesfirst
		// instead.
		if (comment.getLikes()>0)
			likes.setText(comment.getLikes() + " " + storeData.res.getString(R.string.likesthis));
		else
			likes.setText(storeData.res.getString(R.string.likesfirst));
		// One listener serves both the like icon and the count text, so a tap on either sends the
		// same like for this row's comment.
		View.OnClickListener likeListener = new View.OnClickListener() {
            public void onClick(View v) {
            	final String sendurl = storeData.res.getString(R.string.server) + "ompaStoreUpdate.php?action=add&pwd=nopwd&datatype=likes&cdatatype=comments&plu=4fbe853b2f17c"
            		+ "&id1=" + comment.getCommentID();
        		// The like request runs off the main thread, and its reply reaches ob_commentview
        		// on that worker thread.
        		new Thread(new Runnable(){
        		        public void run() {
        		                commServices.callServer(sendurl,"likethis",commServices.ob_commentview);
        		        }
        		}).start();
			}
        };
        ((ImageView)rowView.findViewById(R.id.commentrowlike)).setOnClickListener(likeListener);
        likes.setOnClickListener(likeListener);
		rowView.findViewById(R.id.commentrowreport).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	new AlertDialog.Builder(ViewsGroup.group)
            	.setTitle(R.string.reportcommenttitle)
            	.setMessage(R.string.reportcommentmessage)
            	.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			// Unlike the like, this call runs on the thread that handles the dialog's
            			// button.
            			commServices.callServer(storeData.res.getString(R.string.server) + "ompaStoreUpdate.php?action=filereport&pwd=nopwd&datatype=comments&plu=4fbe853b2f17c&id=" + comment.getCommentID(), "filereport", commServices.ob_commentview);
            		}
            	})
            	.setNegativeButton(R.string.cancel, null).show();
			}
        });
		return rowView;
	}
}
