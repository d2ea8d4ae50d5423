/* Stand-in for the support library's ViewCompat (served only as an AAR): the redraw this app asks for. */
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
