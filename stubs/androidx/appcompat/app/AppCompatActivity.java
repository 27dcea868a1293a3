// Stand-in for AndroidX AppCompat (served only as an AAR): a plain platform Activity.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;

public class AppCompatActivity extends Activity implements LifecycleOwner {
}
