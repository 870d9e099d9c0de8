package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lets a destroyed page drop what its views hold: images, backgrounds and the child views.
 */
public class ViewRecycler {

    /**
     * Walks the tree depth first, clearing each image and background, then empties each group.
     */
    public static void recycle(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        view.setBackgroundDrawable(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recycle(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }
}
