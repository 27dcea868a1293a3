// Stand-in for AndroidX Core (served only as an AAR): hands on to the platform listener.
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener l) {
        v.setOnApplyWindowInsetsListener(l == null ? null
                : (vista, ins) -> l.onApplyWindowInsets(vista, new WindowInsetsCompat(ins)).plataforma);
    }
}
