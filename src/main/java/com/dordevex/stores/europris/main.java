/*
 * A launch activity shows the splash wrapper and then hands off at once to ViewsGroup, with the
 * text extra "normalStart". It then finishes itself.
 */
package com.dordevex.stores.europris;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.dordevex.libs.storelib.ViewsGroup;

public class main extends Activity {
    boolean start = true;
    LinearLayout LLnormal, LLsplash;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        Log.i("initiate main", "onCreate");
        LLnormal = (LinearLayout) findViewById(R.id.LLwrapper);
        LLsplash = (LinearLayout) findViewById(R.id.LLwrapper2);
        // The normal wrapper is hidden so that only the splash shows before the hand-off.
        LLnormal.setVisibility(View.GONE);
        LLsplash.setVisibility(View.VISIBLE);
        Intent sp = new Intent(main.this, ViewsGroup.class);
        sp.putExtra(Intent.EXTRA_TEXT, "normalStart");
        startActivity(sp);
        // Finishing removes this activity from the back stack, so pressing Back in ViewsGroup does
        // not return here.
        finish();
    }
}
