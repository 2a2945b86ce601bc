/*
 * Shows one job posting read-only. onCreate applies the optional header styling and wires the back
 * button to ViewsGroup.group. It then reports a job.html address, built from the htmlserver
 * resource and the job's position and place, to commServices.usageTracker, and fills the text
 * views from storeData.currentJob.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Detail screen for storeData.currentJob, which must be set before this activity starts, since every field
 * is read from it in onCreate.
 */
public class JobDetail extends Activity {
    TextView jobDetailShort,jobDetailLong,jobDetailExpiery,jobDetailHeader1,jobDetailHeader2,jobDetailRequirements;
    CommServices commServices = CommServices.getSingletonObject();
    StoreData storeData = StoreData.getSingletonObject();
    Button navbarBack,apply;
    TextView navbarHeading;
    Resources res;
    String sendurl;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jobdetail);
        
        res = getResources();
        
        LinearLayout titlell=(LinearLayout)findViewById(R.id.titleLinearLayout01);
        LinearLayout titlell2=(LinearLayout)findViewById(R.id.titleLinearLayout02);

        // Only the exact resource value "1" switches to the gradient header and background colour.
        if ((res.getString(R.string.headerback)).equals("1")){
      	  titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
      	  titlell2.setBackgroundColor(res.getColor(R.color.background));
        }
        navbarHeading=(TextView)findViewById(R.id.eptoptitle);
        navbarHeading.setText("Stillingsbeskrivelse");
        
        navbarBack=(Button)findViewById(R.id.epback);
        navbarBack.setOnClickListener(new View.OnClickListener() {
    	  @Override
    	  public void onClick(View v){
    		  // Back goes to the containing ViewsGroup instead of finishing this activity.
    		  ViewsGroup.group.back();
    	  }
        });
        
        //usagetracker
        commServices.usageTracker(res.getString(R.string.htmlserver)+ "job.html?job=" +  storeData.currentJob.getPosition() + "&place=" + storeData.currentJob.getPlace());
        
        //Header
        jobDetailHeader1=(TextView)findViewById(R.id.jobdetailheader1);
        // The header joins position and place, e.g. "Cashier" and "Oslo" give "Cashier - Oslo".
        jobDetailHeader1.setText(storeData.currentJob.getPosition() + " - " + storeData.currentJob.getPlace());
        
        jobDetailShort =(TextView)findViewById(R.id.jobdetailshortdescription);
        jobDetailShort.setText(storeData.currentJob.getShortDescription());
        
        jobDetailLong  =(TextView)findViewById(R.id.jobdetaillongdescription);
        // The long description is treated as HTML markup, and the movement method lets this
        // TextView scroll its own text.
        jobDetailLong.setText(Html.fromHtml(storeData.currentJob.getLongDescription()));
        jobDetailLong.setMovementMethod(new ScrollingMovementMethod());
        
        jobDetailExpiery =(TextView)findViewById(R.id.jobdetailplace);
        // substring(0, 10) needs at least ten characters; a shorter expiry value throws
        // StringIndexOutOfBoundsException, and a null one throws NullPointerException.
        jobDetailExpiery.setText("Søknadsfrist : " + storeData.currentJob.getExpieryDate().substring(0, 10));
        
        jobDetailRequirements =(TextView)findViewById(R.id.jobdetailrequirements);
        jobDetailRequirements.setText(storeData.currentJob.getRequirements());
        
    }
}
