/*
 * Groups the views of one item row in package-private fields, with no methods; callers fill and
 * read them directly.
 */
package com.dordevex.libs.storelib;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class ItemViewHolder {
	 TextView text1;
   WebView prodimage;
   TextView wished;
   ImageView offermarker;
   TextView text2;
   TextView pricelabel;
   TextView normalprice;
   ImageView bubbleimage;
   TextView bubbletext;
   ImageView pdflink;
   ImageView medialink;
}
