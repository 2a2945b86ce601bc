package com.dordevex.libs.storelib;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** An activity that a LocalActivityManager started sees its group as its parent, as on a phone. */
@Implements(Activity.class)
public class EmbeddedActivityShadow extends ShadowActivity {
    @Implementation
    protected Activity getParent() {
        // Returns the real mParent field, so an embedded activity reaches its group through
        // getParent().
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
