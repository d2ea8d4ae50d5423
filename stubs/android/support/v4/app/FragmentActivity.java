/*
 * Stand-in for the support library's FragmentActivity (served only as an AAR): the custom
 * non-configuration instance that a subclass retains across a configuration change.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Returns the custom object as it is, unlike the library's FragmentActivity, which bundles
        // it with the retained fragment state.
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
