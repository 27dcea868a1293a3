// Stand-in for AndroidX Core (served only as an AAR): hands on to the platform call.
package androidx.core.content;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ContextCompat {
    private ContextCompat() {}

    public static Executor getMainExecutor(Context c) {
        return c.getMainExecutor();
    }
}
