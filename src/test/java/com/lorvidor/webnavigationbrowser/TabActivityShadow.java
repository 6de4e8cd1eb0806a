/*
 * A Robolectric shadow that puts TabActivity's own getTabHost back in place of Robolectric's
 * replacement.
 */
package com.lorvidor.webnavigationbrowser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Lets TabActivity.getTabHost run for real; Robolectric's own shadow returns a new, empty TabHost. */
@Implements(TabActivity.class)
public class TabActivityShadow extends ShadowActivityGroup {
    /**
     * Robolectric injects the real TabActivity that this shadow stands for.
     */
    @RealObject
    private TabActivity real;

    @Implementation
    protected TabHost getTabHost() {
        // The reflector calls the framework method directly, bypassing this shadow, so the call
        // does not come back here.
        return reflector(Real.class, real).getTabHost();
    }

    @ForType(TabActivity.class)
    interface Real {
        @Direct
        TabHost getTabHost();
    }
}
