/*
 * Sets up a screen for an image grid. On creation it loads the imagegridview layout, stores itself
 * in the shared CommServices singleton, shows a wait dialog and looks up the grid view. Its
 * Observer update callback ignores every call.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;

public class ImageGridActivity extends Activity implements Observer {
  // declare some generic variables
  // for text modification
    TextView navbarHeading;
  //for button configuration
  Button navbarBack;
  Context context;
  GridView imageGridView;
  Handler tHandler;
  ProgressDialog pdialog;
  Resources res;
  CommServices commServices = CommServices.getSingletonObject();
  StoreData storeData = StoreData.getSingletonObject();

  ExtendedImageAdaptor extendedImageAdaptor;
  String sendurl;

  @Override
  public void onCreate (Bundle savedInstancestate) {
    super.onCreate(savedInstancestate);
    setContentView(R.layout.imagegridview);
    commServices.mlog("initiate imagegridview", "onCreate");
    res= getResources();
    context = this;
    // Other code that holds the CommServices singleton can reach this screen through this field.
    commServices.ob_imagegridview = this;

    // The dialog is tied to getParent(), the activity hosting this one, not to this activity.
    pdialog = new ProgressDialog(getParent());
    pdialog.setMessage(res.getString(R.string.waitText));
    pdialog.show();

    imageGridView = (GridView)findViewById(R.id.imageGridView1);
  }
  @Override
  public void update (JSONArray storeArray, String modifier) {
    // no updates are handled here
  }
}
