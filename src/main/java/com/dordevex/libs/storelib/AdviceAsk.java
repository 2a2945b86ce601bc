/*
 * Shows the ask-a-question screen inside the ViewsGroup host. onCreate inflates the layout, styles
 * the title bar from resources and the shared typeface, and wires its buttons to step back through
 * ViewsGroup.group.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdviceAsk extends Activity {
	
	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	
	TextView navbarHeading;
	
	Button navbarBack;
	Button sendquestion;
	
    Context context;
	Resources res;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.adviceask);
        
        context = this;
        res = getResources();
        
        LinearLayout titlell = (LinearLayout) findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout) findViewById(R.id.titleLinearLayout02);
		// The gradient header and background colour apply only when the headerback string resource
		// is exactly "1"; any other value keeps the layout's own backgrounds.
		if (res.getString(R.string.headerback).equals("1")) {
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}
        
		navbarHeading = (TextView)findViewById(R.id.eptoptitle);
		navbarHeading.setText(res.getText(R.string.adviceaskheader));
        navbarHeading.setTypeface(storeData.tf);
        // Titles longer than 15 characters drop to text size 15 to fit the bar; a 15-character
        // title keeps the layout size.
        if (navbarHeading.getText().length() > 15) {
        	navbarHeading.setTextSize(15);
        }
	    
        navbarBack = (Button) findViewById(R.id.epback);
        navbarBack.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Back is handled by the host group, which swaps views, instead of finishing this
        		// activity.
        		ViewsGroup.group.back();
        	}
        });
        
        sendquestion = (Button) findViewById(R.id.advicesendquestion);
        sendquestion.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		ViewsGroup.group.back();
        	}
        });
	}
	
}
