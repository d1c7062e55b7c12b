// Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7 cannot be
// resolved here, see README): the platform Activity, with the one member the app calls.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
