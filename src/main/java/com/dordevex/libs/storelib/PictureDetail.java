/*
 * Lets the user take a camera photo or pick a gallery image, enter email, name, description and
 * place, and upload both the picture and a record describing it. The camera or gallery result
 * comes in through onActivityResult, or through update with the task "activityresult", and grabPic
 * then shows a preview and sets the shared photo path and file name in storeData. On upload, the
 * image is downscaled into a temporary JPEG and sent on one thread while the record URL goes out
 * on another. Replies come back to update, which posts messages to tHandler so the user interface
 * changes on the main thread. A location lookup started in onCreate fills the place field through
 * the same handler.
 */
package com.dordevex.libs.storelib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureDetail extends Activity implements Observer{

	CommServices commServices = CommServices.getSingletonObject();
	StoreData storeData = StoreData.getSingletonObject();
	Resources res;
	Handler tHandler;
	TextView navbarHeading;
	TextView itemListHeader;
	Button navbarBack;
	LinearLayout gallerypic, takepic, uploadpic;
	Bitmap tmpBitmap;
	ImageView currentImage,newImage, saveImage;
	EditText picemail, picname, picplace, picheader;
	Context context;
	Bundle extras;
	Activity parent;
	ProgressDialog pdialog;
	File pictureFile;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	
	/**
	 * The upload counts as finished only when both recordUpdated and imageUploaded are true; the
	 * click handler resets both before each attempt, and update sets them as the server replies
	 * arrive in any order.
	 */
	boolean recordUpdated = false, imageUploaded = false, noGPS = false;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in grabPic.
	 */
	private static final int TAKE_PICTURE = 0;
	private Uri imageUri;
	private static final int GALLERY_PICTURE = 1;
	
	/**
	 * Keys in the private "UserPref" preferences file; only the email and name keys are written in
	 * this class.
	 */
	private static String USER_KEY = "UserPref";
	private static String ENTITY_ID = "entityID";
	private static String USER_ID = "userID";
	private static String USER_NAME = "userName";
	private static String USER_EMAIL = "userEmail";
	
	LocationManager mLoc;
	Location loc;
	LocationListener locationListener;
	String locprov;
	
	WebView existingImage;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.picturedetail);
        
        res = getResources();
        context = this;
        // getParent() must return a hosting activity, because its class name is read at once below
        // and again when starting the camera or gallery.
        parent = getParent();
        
        extras = getIntent().getExtras();
        
        // Registers this instance so that the later callServer call can pass it as the receiver
        // for replies.
        commServices.ob_picturedetail = this;
        commServices.mlog("parent",parent.getLocalClassName());
        
        initHeader();
        initControls();

        // Created before getLocation(), because nullLocation inside it sends a message to
        // tHandler. Built on the main thread, so handleMessage runs there even when update is
        // called from a worker thread.
        tHandler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		if(msg.what == 0){
        			// Whichever reply arrives second finds both flags true and closes the dialog;
        			// the first reply to send 0 does nothing.
        			if(recordUpdated & imageUploaded){
        				pdialog.cancel();
        				Toast.makeText(getApplicationContext(), R.string.pictureuploadconfirm, Toast.LENGTH_SHORT).show();
        				ViewsGroup.group.back();
        			}
        		}
        		else if (msg.what == 1){
        			pdialog.cancel();
        			Toast.makeText(getApplicationContext(), R.string.pictureuploadfailed, Toast.LENGTH_SHORT).show();
        		}
	    		else if(msg.what == 6){
                    commServices.mlog("accuracy", Double.toString(loc.getAccuracy()) + " meters");
                    
    	            Geocoder gCoder = new Geocoder(context);	
					List<Address> address = null;
					try {
						address = gCoder.getFromLocation(loc.getLatitude(),loc.getLongitude(),1);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if(address != null){
						if (address.size() > 0) {
	                
							commServices.mlog("counrty", "country: " + address.get(0).getCountryName());
							commServices.mlog("address", "address: " + address.get(0).getAddressLine(0));
							commServices.mlog("address", "postalcode: " + address.get(0).getPostalCode());
							commServices.mlog("address", "address: " + address.get(0).getAddressLine(1));
							String tmpadr = address.get(0).getAddressLine(0) + "," + address.get(0).getAddressLine(1); 
							picplace.setText(tmpadr);
						}
					}
        		}
        		else if(msg.what == 7 | msg.what == 9){
        		}
        		else{
        		}
        	}
        };
        getLocation();
        
        commServices.usageTracker(res.getString(R.string.htmlserver) + "picturetaker.html");
    }
    
    private void initHeader(){
		LinearLayout titlell = (LinearLayout)findViewById(R.id.titleLinearLayout01);
		LinearLayout titlell2 = (LinearLayout)findViewById(R.id.titleLinearLayout02);
		// Switches the header to the gradient and background colour only when the headerback
		// resource is exactly "1".
		if(res.getString(R.string.headerback).equals("1")){
			titlell.setBackgroundDrawable(res.getDrawable(R.drawable.header_gradient));
			titlell2.setBackgroundColor(res.getColor(R.color.background));
		}

	    navbarHeading = (TextView)findViewById(R.id.eptoptitle);
   	    navbarHeading.setText("Ta bilde");
	    navbarHeading.setTypeface(storeData.tf);
	    
	    navbarBack = (Button)findViewById(R.id.epback);
	    navbarBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ViewsGroup.group.back();
			}
	    });
    }
    
    private void initControls(){
    	currentImage = (ImageView)findViewById(R.id.picturedetailnewimage);
    	
    	newImage = (ImageView)findViewById(R.id.picturedetailnew);
    	saveImage = (ImageView)findViewById(R.id.picturedetailsave);
    	
    	takepic = (LinearLayout)findViewById(R.id.picturedetailtakepic);
    	gallerypic = (LinearLayout)findViewById(R.id.picturedetailgallerypic);
    	uploadpic = (LinearLayout)findViewById(R.id.picturedetailuploadpic);
    	
    	picname = (EditText)findViewById(R.id.picturedetailname);
    	picplace = (EditText)findViewById(R.id.picturedetailplace);
    	picheader = (EditText)findViewById(R.id.picturedetailheader);
    	picemail = (EditText)findViewById(R.id.picturedetailemail);
    	
    	// "None" acts as the sentinel for an unknown user, so only real stored values prefill the
    	// fields.
    	if(!storeData.username.equals("None")){
    		picname.setText(storeData.username);
    	}
    	if(!storeData.useremail.equals("None")){
    		picemail.setText(storeData.useremail);
    	}
    	
    	takepic.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				takePhoto();	
			}
    	});
    	gallerypic.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // When hosted in a TabContainer, the chooser is started from the parent, so its
                // result is delivered to that parent activity and not to this onActivityResult.
                if(parent.getLocalClassName().contains("TabContainer")){		//load gallery
                	parent.startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_PICTURE);	
                }else{
                	startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLERY_PICTURE);
                }
			}
    	});
    	
    	// Replaced below by uploadClickListener, since a view keeps only the last listener set.
    	uploadpic.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			}
    	});
    	newImage.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// After PictureTaker returns, onResume reloads the preview from
				// storeData.currentPhotoPath.
				Intent iCameraPreview = new Intent(context, PictureTaker.class);
			    startActivity(iCameraPreview);
			}
    	});
    	
    	OnClickListener uploadClickListener = new OnClickListener(){
    		@Override
			public void onClick(View v) {
    			commServices.mlog("uploadimage","klik");
    			// Both a target file name and a local path are needed: the path is read for
    			// decoding, and the name is used for the server copy and the record's image URL.
    			if(storeData.currentPhotoFile.length() >= 1 && storeData.currentPhotoPath.length() >= 1){
    				
    				if(Integer.parseInt(storeData.res.getString(R.string.Minimumemail)) > 0 && !picemail.getText().toString().matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+")){
    					Toast.makeText(context, storeData.res.getString(R.string.invalidemail), Toast.LENGTH_LONG).show();
    				}else{
    					// Each later check runs only when the earlier ones pass, so the user sees
    					// one message at a time, in the order email, name, description, place.
    					if((Integer.parseInt(storeData.res.getString(R.string.MinimumName))>0)&(picname.getText().toString().length() < Integer.parseInt(storeData.res.getString(R.string.MinimumName)))){
							String tmpValidateName = storeData.res.getString(R.string.name) + " " + storeData.res.getString(R.string.mustbeminimum) + " " + Integer.parseInt(storeData.res.getString(R.string.MinimumName)) + " " + storeData.res.getString(R.string.characters);
							Toast.makeText(context, tmpValidateName , Toast.LENGTH_LONG).show();
						}else{
							if((Integer.parseInt(storeData.res.getString(R.string.MinimumDescription))>0)&(picheader.getText().toString().length() < Integer.parseInt(storeData.res.getString(R.string.MinimumDescription)))){
								String tmpValidateDesc = storeData.res.getString(R.string.description) + " " + storeData.res.getString(R.string.mustbeminimum) + " " + storeData.res.getString(R.string.MinimumDescription) + " " + storeData.res.getString(R.string.characters);
								Toast.makeText(context, tmpValidateDesc , Toast.LENGTH_LONG).show();
							}else{
								if((Integer.parseInt(storeData.res.getString(R.string.MinimumPlace))>0)&(picplace.getText().toString().length() < Integer.parseInt(storeData.res.getString(R.string.MinimumPlace)))){
									String tmpValidatePlace = storeData.res.getString(R.string.place) + " " + storeData.res.getString(R.string.mustbeminimum) + " " + storeData.res.getString(R.string.MinimumPlace) + " " + storeData.res.getString(R.string.characters);
									Toast.makeText(context, tmpValidatePlace , Toast.LENGTH_LONG).show();
								}else{
    				// Owned by the parent because this activity runs inside it; the dialog is
    				// cancelled in tHandler on success or failure.
    				pdialog = new ProgressDialog(parent);
            		pdialog.setMessage(storeData.res.getString(R.string.uploadingpicture));
            		pdialog.show();
            		
            		prefs = getSharedPreferences(USER_KEY, Context.MODE_PRIVATE);
            		editor = prefs.edit();
    			    // clear() wipes every key in the file before email and name are written, so no
    			    // other values stored under UserPref survive this commit.
    			    editor.clear();
    			    editor.putString(USER_EMAIL, picemail.getText().toString());
    			    editor.putString(USER_NAME, picname.getText().toString());
    			    editor.commit();
            		
    			    storeData.useremail = picemail.getText().toString();
    			    storeData.username = picname.getText().toString();
    			    
    			    recordUpdated = false;
                	imageUploaded = false;
                	
                	File cPhoto = new File(storeData.currentPhotoPath);
    				long cPhotosize = cPhoto.length();
    				commServices.mlog("photosize",Long.toString(cPhotosize));
    				// The scale factor depends on file size in bytes. For example, a
    				// 2,000,000-byte photo lies in the range above 1,500,000 up to 5,000,000, so
    				// inSampleSize is 8 and it decodes at one eighth of its width and height. A
    				// file of 100,000 bytes or less stays at 1.
    				BitmapFactory.Options options = new BitmapFactory.Options();
    				options.inSampleSize = 1;
    				// scale down larger files more before upload
    				if(cPhotosize <= 400000 & cPhotosize > 100000){
    					options.inSampleSize = 2;
    				}else if(cPhotosize <= 1500000 & cPhotosize > 400000){
    					options.inSampleSize = 4;
    				}else if(cPhotosize <= 5000000 & cPhotosize > 1500000){
    					options.inSampleSize = 8;
    				}else if(cPhotosize <= 12000000 & cPhotosize > 5000000){
    					options.inSampleSize = 16;
    				}else if(cPhotosize > 12000000){
    					options.inSampleSize = 32;
    				}
    				commServices.mlog("photo inSamplesize",Integer.toString(options.inSampleSize));
    				// Replaces the preview bitmap held in tmpBitmap; this scaled bitmap is the one
    				// recycled when the "imageuploadedOK" reply arrives.
    				tmpBitmap = BitmapFactory.decodeFile(storeData.currentPhotoPath,options);
    				commServices.mlog("tmpBitmap size",Integer.toString(tmpBitmap.getHeight()));
                	
                	File sdCard = Environment.getExternalStorageDirectory();
                	// The folder name is the app resource plus "bilder" under external storage,
                	// and mkdirs creates it if missing. The scaled image always overwrites the
                	// same file name.
                	File dir = new File (sdCard.getAbsolutePath() + "/" + storeData.res.getString(R.string.app) + "bilder");
                	dir.mkdirs();
                	String fileName = "tmpscaleimg.jpg";
                	pictureFile = new File(dir, fileName);
                	commServices.mlog("saveimage","pictureFile path : " + pictureFile.getAbsolutePath().toString());
                	
                	FileOutputStream fos;
            		try 
            		{
            			fos = new FileOutputStream(pictureFile);
            			ByteArrayOutputStream baos = new ByteArrayOutputStream();
            			// Quality 100 keeps all the detail of the already downscaled bitmap; the
            			// size reduction comes only from inSampleSize.
            			tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                        fos.write(baos.toByteArray());
                                        fos.close();
            		}
            		catch (Exception error) 
            		{
            			Log.d("File", "File not saved: " + error.getMessage());
            			Toast.makeText(context, "Klarte ikke å lagre bilde." , Toast.LENGTH_LONG).show();
            		}
            		
            		// Uploads the scaled temporary file, but under storeData.currentPhotoFile as
            		// its name, the same name the record URL points to.
            		new Thread(new Runnable(){
                    	public void run() {
                    		commServices.uploadImage(pictureFile.getAbsolutePath().toString(),storeData.currentPhotoFile);
                    	}
                    }).start();
            		
            		//uploading record
                	// Without a fix yet, the record gets the 0.0/0.0 location.
                	nullLocation();
                	// Every free-text field is URL-encoded. loc is non-null here because
                	// nullLocation runs just before, so the coordinates are either the last fix or
                	// 0.0/0.0.
                	final String sendurl = res.getString(R.string.server) + "ompaStoreUpdate.php?action=add&pwd=nopwd&datatype=images&plu=" + 
                	storeData.res.getString(R.string.updatepass) + "&ipath=" + 
                	storeData.res.getString(R.string.imageserver) + storeData.res.getString(R.string.format) + "/" + storeData.currentPhotoFile + "&content=" + 
                	URLEncoder.encode(picheader.getText().toString()) + "&place=" + 
                	URLEncoder.encode(picplace.getText().toString()) + "&name=" + 
                	URLEncoder.encode(picname.getText().toString()) + "&longitude=" + 
                	loc.getLongitude() + "&latitude=" + 
                	loc.getLatitude() + "&email=" + 
                	URLEncoder.encode(picemail.getText().toString());
                	
                	//new thread to run sendRecord
                	new Thread(new Runnable(){
                    	public void run() {
                    		// The task name "updateimage" matches the branch in update that reads
                    		// the server's reply message.
                    		commServices.callServer(sendurl,"updateimage",commServices.ob_picturedetail);
                    	}
                    }).start();
								}
							}
						}
    				}
    			}else{
    				Toast.makeText(context, storeData.res.getString(R.string.nopictureselected), Toast.LENGTH_LONG).show();
    			}
			}
    	};
    	
    	uploadpic.setOnClickListener(uploadClickListener);
    	saveImage.setOnClickListener(uploadClickListener);
    }
    
    @Override
    public void update(JSONArray json, String task) {
    	commServices.mlog("PictureDetail update",task);
    	if(task.equals("updateimage")){
    		try {
    			JSONObject rec = json.getJSONObject(0);
    			// Success or failure is read from the text of the first object's Message field. A
    			// message containing neither phrase, or a JSON error, sends nothing, so the
    			// progress dialog stays open.
    			if(rec.getString("Message").contains("1 record(s) updated")){
    				recordUpdated = true;
    				tHandler.sendEmptyMessage(0);
    			}else if(rec.getString("Message").contains("0 record(s) updated")){
    				tHandler.sendEmptyMessage(1);
    			}

			} catch (JSONException e) {}	
    	}
    	if(task.equals("imageuploadedOK")){
    		// Frees the scaled bitmap and deletes the temporary JPEG before marking the image as
    		// uploaded.
    		tmpBitmap.recycle();
    		pictureFile.delete();
    		imageUploaded = true;
			tHandler.sendEmptyMessage(0);
    	}
    	// Carries requestCode and resultCode as JSON, so a result received outside this activity
    	// can still be handled by grabPic.
    	if(task.equals("activityresult")){
    		try {
    			JSONObject rec = json.getJSONObject(0);
    			commServices.mlog("resultCode", "code " + rec.getInt("resultCode"));
    			commServices.mlog("requestCode", "code " + rec.getInt("requestCode"));
    			
    			grabPic(rec.getInt("requestCode"),rec.getInt("resultCode"));
			} catch (JSONException e) {
				Log.e("PictureDetail update",e.toString());
			}
    	}
    }
    
    @Override
    public void onResume(){
		// Reloads the preview each time the screen returns, e.g. after PictureTaker, using
		// whatever currentPhotoPath now holds.
		grabImage();
		super.onResume();
	}
    
    /**
     * Decodes at one eighth scale for the preview and recycles the previous bitmap first. An empty
     * path leaves the current preview as it is.
     */
    private void grabImage(){
		if(storeData.currentPhotoPath.length() >= 1){
			if(tmpBitmap != null){
				tmpBitmap.recycle();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;
			tmpBitmap = BitmapFactory.decodeFile(storeData.currentPhotoPath,options);
			currentImage.setImageBitmap(tmpBitmap);
		}
    }
    
    @Override
    public void onBackPressed(){	//to override back-button
    	// Navigation is handed to the view group instead of finishing this activity.
    	ViewsGroup.group.back();
    }
    
    public void takePhoto() {
        final Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // Date and 24-hour time to the second, as PhotoHandler names its pictures; two photos
        // taken in the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    String date = dateFormat.format(new Date());
	    // The camera saves to the root of external storage under this name, and currentPhotoPath
	    // is set before the camera starts, so the upload has a path even if this activity is
	    // recreated.
	    storeData.currentPhotoFile = "Picture_" + date + ".jpg";

	    File photo = new File(Environment.getExternalStorageDirectory(), storeData.currentPhotoFile);
	    storeData.currentPhotoPath = photo.getAbsolutePath().toString();
	    // EXTRA_OUTPUT makes the camera write the full-size image to this file; imageUri is kept
	    // for notifyChange once the camera returns.
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
	    imageUri = Uri.fromFile(photo);
	    
	     //Starts new Activity
	    if(parent.getLocalClassName().contains("TabContainer")){
	    	commServices.mlog("takephoto","parent");
	    	parent.startActivityForResult(intent, TAKE_PICTURE);
	    }else {
	    	commServices.mlog("takephoto","this");
	    	startActivityForResult(intent, TAKE_PICTURE);
		}
	}
    
    private void grabPic(int requestCode, int resultCode){
    	commServices.mlog("PD Grabpic","requestcode " + requestCode);
    	switch (requestCode) {
        	case TAKE_PICTURE:
        		if (resultCode == Activity.RESULT_OK) {
	                // Tells content observers that the new file at imageUri has changed.
	                getContentResolver().notifyChange(imageUri, null);
	                getContentResolver();
	                Bitmap bitmap;
	                try {
	                    System.gc();
	                    
	                    BitmapFactory.Options options = new BitmapFactory.Options();
	                    options.inSampleSize = 4;
	                    
	                    // One quarter scale keeps the preview bitmap small; decoding errors show
	                    // the upload-failed message.
	                    bitmap = BitmapFactory.decodeFile(storeData.currentPhotoPath, options);	//here image is loaded
	
	                    currentImage.setImageBitmap(bitmap);
	                } 
	                catch (Exception e) {
	                    Toast.makeText(this, R.string.pictureuploadfailed, Toast.LENGTH_SHORT).show();
	                }
	            } else
	            	// No picture was taken, so the path of the file the camera would have written
	            	// is dropped.
	            	storeData.currentPhotoPath = "";
        		break;
        	case GALLERY_PICTURE:
        		if (resultCode == Activity.RESULT_OK) {
        			commServices.mlog("selectedimage",storeData.selectedImage.toString());
	                
	                String[] filePathColumn = { MediaStore.Images.Media.DATA };
					// Turns the content URI saved in onActivityResult into a file-system path
					// through the MediaStore DATA column; it relies on storeData.selectedImage
					// already being set.
					Cursor cursor = getContentResolver().query(storeData.selectedImage,filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					storeData.currentPhotoPath = cursor.getString(columnIndex);		//for upload
					commServices.mlog("currentphotopath gallery",storeData.currentPhotoPath);
					cursor.close();
					
					
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	        	    String date = dateFormat.format(new Date());
	        	    // Gallery images get a new timestamped name, so the server copy never reuses
	        	    // the gallery file's own name.
	        	    storeData.currentPhotoFile = "Picture_" + date + ".jpg";		//for saving
	        	    commServices.mlog("currentphotofile gallery",storeData.currentPhotoFile);
					
					System.gc();
	                
	                // Gallery images are decoded at a quarter of their size, like the camera path.
	                BitmapFactory.Options options = new BitmapFactory.Options();
	                options.inSampleSize = 4;
	                Bitmap bitmap = BitmapFactory.decodeFile(storeData.currentPhotoPath, options);
	                
	                currentImage.setImageBitmap(bitmap);
	            }
        		break;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	commServices.mlog("PD on Aresult","requestcode " + requestCode + " resultcode " + resultCode);
    	
    	if(data == null){
    		commServices.mlog("PD on Aresult","data == null");
    	}
    	
        // The selected URI is stored before grabPic runs, because the gallery branch of grabPic
        // reads it.
        if(resultCode == Activity.RESULT_OK & requestCode == GALLERY_PICTURE){
        	storeData.selectedImage = data.getData();
        	commServices.mlog("selectedimage",storeData.selectedImage.toString());
        }
        
        // Called for every result, including cancelled ones; grabPic acts on RESULT_OK, and a
        // cancelled camera only drops the photo path.
        grabPic(requestCode,resultCode);
    }
    
    private void getLocation(){
    	// The callback may run after onCreate returns; it stores the fix and asks the handler to
    	// reverse-geocode it.
    	MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
            @Override
            public void gotLocation(Location location){
                    loc = location;
                    if(loc != null){
                    	tHandler.sendEmptyMessage(6);
                    }
            }
    	};
    	MyLocation myLocation = new MyLocation();
    	// When MyLocation reports that it cannot start, loc falls back to 0.0/0.0 at once and
    	// noGPS records that no provider was available.
    	if (!myLocation.getLocation(this, locationResult))
        {
    		loc = null;
    		nullLocation();
    		noGPS = true;
        }
    }
    
    private void nullLocation(){
    	// Does nothing when a real fix already exists, so calling it before an upload keeps any
    	// location that has arrived.
    	if(loc == null){
	        loc = new Location(locprov);
	        loc.setLatitude(0.0);
	        loc.setLongitude(0.0);
	        
	        tHandler.sendEmptyMessage(7);
    	}
    }

    /**
     * Turns a decimal-degree string into degrees, minutes and seconds text by keeping only the
     * integer parts. For example, "10.5" gives fraction .5 × 60 = 30.0 minutes, then .0 × 60 = 0.0
     * seconds, so the result is "10° 30' 0''". An input without a dot fails the array access and
     * returns null.
     */
    private String DoubleToDeg(String locLng){
		String retStringLoc = null;
		
		try{
			String[] firLocArr = locLng.replace(".", ";").split(";");
	    	Float deg = new Float("." + firLocArr[1]);
	    	Float Cnvtddeg = deg * 60;
	    	String[] secLocArr = new Float(Cnvtddeg.floatValue()).toString().replace(".", ";").split(";");
	    	Float min = new Float("." + secLocArr[1]);
	    	Float Cnvtdmin = min * 60;
	    	String[] tirLocArr = new Float(Cnvtdmin.floatValue()).toString().replace(".", ";").split(";");

	    	retStringLoc = firLocArr[0] + "\u00B0 " + secLocArr[0] + "' " + tirLocArr[0] + "''";
		}catch(Exception e){
			
		}
    	return retStringLoc;
	 }
}
