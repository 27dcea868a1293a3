// Stand-in for AndroidX Core (served only as an AAR): hands on to the platform call.
package androidx.core.content.res;

import android.content.Context;
import android.graphics.Typeface;

public final class ResourcesCompat {
    private ResourcesCompat() {}

    public static Typeface getFont(Context c, int id) {
        return c.getResources().getFont(id);
    }
}
