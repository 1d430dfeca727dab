// Stand-in for the support library's app-compat activity: a plain Activity whose toolbar becomes
// the framework action bar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // Never null here, unlike the support library's.
        return new ActionBar(getActionBar());
    }
}
