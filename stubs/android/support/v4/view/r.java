/* Stand-in for the support library's view helper under the renamed name the code calls: c asks for a redraw. */
package android.support.v4.view;

import android.view.View;

public class r {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
