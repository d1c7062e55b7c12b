// Stand-in for the support library's Toolbar (com.android.support:appcompat-v7 cannot be
// resolved here, see README): the platform Toolbar, inflated from the layout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    /**
     * Only the layout constructor; the support Toolbar also has (Context) and a style constructor.
     */
    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
