/*
 * Gives image tiles rounded corners and a shadow, both sized in density-independent units.
 */
package unnamed;

import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

public final class ViewHelper {
    /** The tiles' API 21 look: rounded corners clipped to the view's bounds and a shadow. */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyLollipopStyle(ImageView imageView) {
        final float density = imageView.getResources().getDisplayMetrics().density;
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline is computed from the view's current size on each call, so the 6 dp
                // radius (12 px at density 2) follows resizing.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 6 * density);
            }
        });
        imageView.setClipToOutline(true);
        // This is 8 dp of elevation, which is 16 px at density 2.
        imageView.setElevation(8 * density);
    }
}
