/*
 * Saves a camera capture to a file and records its name and path in StoreData. onPictureTaken
 * names the file from the current time and creates a folder under external storage, named from the
 * app string resource plus "bilder". It then writes the bytes and shows a toast for success or
 * failure.
 */
package com.dordevex.libs.storelib;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHandler implements Camera.PictureCallback {

  /**
   * Used only to show the result toasts.
   */
  private final Context context;

  StoreData storeData = StoreData.getSingletonObject();
  CommServices commServices = CommServices.getSingletonObject();
  
  public PhotoHandler(Context context) {
    this.context = context;
  }

  @Override
  public void onPictureTaken(byte[] data, Camera camera) {
	commServices.mlog("onpicturetaken","1");
	//current date
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    String date = dateFormat.format(new Date());
    // The name and path are stored before writing, so they hold the new values even when the write
    // fails.
    storeData.currentPhotoFile =   "Picture_" + date + ".jpg";
    
    File sdCard = Environment.getExternalStorageDirectory();
    // storeData.res must already be set, since the folder name is read from it.
    File dir = new File (sdCard.getAbsolutePath() + "/"+storeData.res.getString(R.string.app)+"bilder");
    // The mkdirs result is not checked; a folder that could not be made shows up as the write
    // exception below.
    dir.mkdirs();
    commServices.mlog("photohandler","dir path : "+dir.getAbsolutePath().toString());
    
    File pictureFile = new File(dir, storeData.currentPhotoFile);
    commServices.mlog("photohandler","pictureFile path : "+pictureFile.getAbsolutePath().toString());
    
    storeData.currentPhotoPath=pictureFile.getAbsolutePath().toString();

    try {
      FileOutputStream fos = new FileOutputStream(pictureFile);
      fos.write(data);
      fos.close();
      Toast.makeText(context, "Nytt bilde lagret :"+storeData.currentPhotoFile, Toast.LENGTH_LONG).show();
    }
    catch (Exception error) {
      Log.d("File", "File" + storeData.currentPhotoPath + "not saved: "
        + error.getMessage());
      Toast.makeText(context, "Klarte ikke å lagre bilde.", Toast.LENGTH_LONG).show();

    }
	commServices.mlog("onpicturetaken","2");

  }

}
