// Stand-in for AndroidX Core (served only as an AAR): wraps the platform WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    final WindowInsets plataforma;

    WindowInsetsCompat(WindowInsets plataforma) { this.plataforma = plataforma; }

    public Insets getInsets(int tipos) {
        return Insets.of(plataforma.getInsets(tipos));
    }

    public static final class Type {
        private Type() {}

        public static int systemBars() { return WindowInsets.Type.systemBars(); }
    }
}
