// Stands for Xamarin.Forms' PageRenderer Java peer (crc643f46942d9dd1fff9.PageRenderer): a plain
// FrameLayout with the constructors the app's renderers call.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PageRenderer extends FrameLayout {
    /**
     * Unlike the Xamarin peer, no constructor here calls TypeManager.Activate.
     */
    public PageRenderer(Context context) {
        super(context);
    }

    public PageRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
