package com.dordevex.libs.storelib;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that only shows the t1 layout and has no other behaviour.
 */
public class t1 extends Activity {

    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t1);
    }

}
