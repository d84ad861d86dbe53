// Stands for Xamarin.Forms' EntryRenderer Java peer (crc643f46942d9dd1fff9.EntryRenderer): a plain
// EditText with the constructors the app's renderers call.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EntryRenderer extends EditText {
    /**
     * Unlike the Xamarin peer, no constructor here calls TypeManager.Activate.
     */
    public EntryRenderer(Context context) {
        super(context);
    }

    public EntryRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntryRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
