/*
 * Builds the dark-themed Android interface entirely in code: a fixed ARGB palette, font weights
 * mapped to cached typefaces, dp conversion, and factories for text, layouts, cards, buttons,
 * icons, avatars and list rows. Almost every factory sizes through dp and sets type through texto
 * and fuente, so density handling and font choice stay in one place. The color helpers alfa, luz,
 * claro and sobre derive tints, glows and readable text colors from a single base color. The
 * typeface cache is static and shared by every caller, and each factory needs only a Context, with
 * no required order between calls.
 */
package dev.melvanor.acceso;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.util.Locale;

/**
 * Caja de herramientas de interfaz nativa, oscura y sobria. De acá salen la tipografía, los colores,
 * las tarjetas, los botones y los pequeños elementos visuales para las pantallas Android.
 */
final class Ui {

    /**
     * The private constructor keeps this a static-only holder that is never instantiated.
     */
    private Ui() {
    }

    static final int FONDO = 0xFF14171A;      // Fondo de la app.
    static final int SUPERFICIE = 0xFF1C2024; // Tarjetas y paneles, un tono por encima del fondo.
    static final int SUPERFICIE_2 = 0xFF262B31; // Un tono más.
    static final int LINEA = 0xFF2C3248;
    static final int ACENTO = 0xFF5A6BF0;      // Color de acento.
    static final int NARANJA_NEON = 0xFFFF8A2A; // Naranja eléctrico.
    static final int BIEN = 0xFF6FD3A0;
    static final int ATENCION = 0xFFF2B65A;
    static final int PELIGRO = 0xFFFF8A7A;
    static final int TEXTO = 0xFFF2F3EF;
    static final int TEXTO_2 = 0xFFB3B8B4;
    static final int TEXTO_3 = 0xFF7D837F;
    static final int SOBRE_ACENTO = 0xFFFFFFFF;

    // Pesos de fuente. Cada uno mapea a un archivo de fuente distinto.
    static final int REGULAR = 400;
    static final int MEDIA = 500;
    static final int SEMI = 600;
    static final int NEGRITA = 700;
    static final int DISPLAY = 800;
    /**
     * These weights act as lower bounds in fuente rather than exact matches, so 850 to 899 selects
     * index 5 and anything from 900 up selects the mono file.
     */
    static final int DISPLAY_FUERTE = 850;
    static final int MONO = 900;

    /**
     * Holds one slot per index that fuente can compute, 0 through 6, filled lazily on first use
     * and kept for the life of the process.
     */
    private static final Typeface[] CACHE = new Typeface[7];

    /**
     * Converts dp to whole pixels by rounding; for example, 22 dp at density 2.75 gives 60.5,
     * which rounds to 61.
     */
    static int dp(Context c, float v) {
        DisplayMetrics m = c.getResources().getDisplayMetrics();
        return Math.round(v * m.density);
    }

    static Typeface fuente(Context c, int peso) {
        // Cada rango de peso usa su propio archivo de fuente; se cachea por índice.
        int indice = peso >= MONO ? 6 : peso >= DISPLAY_FUERTE ? 5 : peso >= DISPLAY ? 4 : peso >= NEGRITA ? 3 : peso >= SEMI ? 2 : peso >= MEDIA ? 1 : 0;
        if (CACHE[indice] == null) {
            // The array order must match the index order above, because the index chosen from the
            // weight is used directly as the position in this array.
            int[] recursos = {R.font.intertight_regular, R.font.intertight_media, R.font.intertight_semi,
                    R.font.intertight_negrita, R.font.archivo_ancho_semi, R.font.archivo_ancho_negrita,
                    R.font.jetbrains_media};
            try {
                CACHE[indice] = ResourcesCompat.getFont(c, recursos[indice]);
            } catch (Exception omitido) {
                // A failed font load falls back to the platform default so that text still
                // renders.
                CACHE[indice] = Typeface.DEFAULT;
            }
            if (CACHE[indice] == null) {
                // Covers a load that returns null without throwing: indices 2 and up get the bold
                // default so heavier text still looks heavier.
                CACHE[indice] = indice >= 2 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            }
        }
        return CACHE[indice];
    }

    static TextView texto(Context c, CharSequence t, float sp, int peso, int color) {
        TextView v = new TextView(c);
        v.setText(t);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        v.setTypeface(fuente(c, peso));
        v.setTextColor(color);
        v.setIncludeFontPadding(false);
        // Disabling font padding and using a 1.18 multiplier keeps line height consistent across
        // the different font files.
        v.setLineSpacing(0f, 1.18f);
        return v;
    }

    static TextView titulo(Context c, CharSequence t) {
        TextView v = texto(c, t, 27f, DISPLAY, TEXTO);
        v.setLetterSpacing(0.005f);
        // Overrides the spacing set in texto with a tighter 1.08 multiplier, since large display
        // text needs less leading.
        v.setLineSpacing(0f, 1.08f);
        return v;
    }

    static TextView parrafo(Context c, CharSequence t) {
        return texto(c, t, 15f, REGULAR, TEXTO_2);
    }

    static TextView seccion(Context c, String t) {
        return rotulo(c, t, ACENTO);
    }

    // Rótulo de sección: mono, en mayúsculas con espaciado amplio.
    static TextView rotulo(Context c, String t, int color) {
        // Uppercases with an explicit locale so the result does not depend on the device language;
        // t must not be null.
        TextView v = texto(c, t.toUpperCase(Locale.forLanguageTag("es-AR")), 12f, MONO, color);
        v.setLetterSpacing(0.22f);
        return v;
    }

    // Línea fina con el acento en el centro.
    static View veta(Context c) {
        View v = new View(c);
        // With five evenly spaced stops, the accent sits only at the middle stop and fades to the
        // line color toward both ends.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{LINEA, LINEA, ACENTO, LINEA, LINEA});
        v.setBackground(g);
        // Math.max keeps the line at least one pixel tall even if rounding at a low density would
        // give zero.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 1f))));
        return v;
    }

    // Resplandor radial del color dado, para que el icono parezca encendido.
    static GradientDrawable brillo(int color) {
        GradientDrawable g = new GradientDrawable();
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The alpha falls from 0.42 at the center to 0.12 and then to fully transparent at the
        // edge.
        g.setColors(new int[]{alfa(color, 0.42f), alfa(color, 0.12f), Color.TRANSPARENT});
        // This radius is only a starting value, and both callers in this file replace it with a
        // radius in pixels that fits their size.
        g.setGradientRadius(1f);
        g.setGradientCenter(0.5f, 0.5f);
        g.setShape(GradientDrawable.OVAL);
        g.setUseLevel(false);
        return g;
    }

    // Versión luminosa de un color para el trazo del icono: más saturación y brillo.
    static int luz(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation is raised 15% and then clamped to the range 0.55 to 1, so 0.3 becomes 0.55
        // and 0.9 becomes 1.
        hsv[1] = Math.min(1f, Math.max(0.55f, hsv[1] * 1.15f)); // un toque más de saturación
        // Brightness is raised to at least 0.92 and never lowered.
        hsv[2] = Math.max(0.92f, hsv[2]);                       // y muy luminoso
        return Color.HSVToColor(hsv);
    }

    // Tarjeta-icono estilo "sticker neón": pastilla oscura redondeada, borde tenue del propio color,
    // resplandor radial y el icono dibujado en una versión luminosa del color, todo por capas nativas.
    static FrameLayout tileNeon(Context c, int drawable, int color, int ladoDp) {
        int neon = luz(color);
        FrameLayout tile = new FrameLayout(c);
        // For a 48 dp tile, the corner radius is 14.4 dp, with a faint fill and a stronger stroke,
        // both tinted from the glow color.
        tile.setBackground(borde(alfa(neon, 0.12f), alfa(neon, 0.38f), Math.max(1, dp(c, 1f)), dp(c, ladoDp * 0.30f)));
        View resplandor = new View(c);
        GradientDrawable g = brillo(neon);
        // The glow radius is 0.55 of the side, so for 48 dp it is 26.4 dp, which lets the glow
        // reach a little past the tile edge until the clipping below cuts it off.
        g.setGradientRadius(dp(c, ladoDp * 0.55f));
        resplandor.setBackground(g);
        tile.addView(resplandor, new FrameLayout.LayoutParams(dp(c, ladoDp), dp(c, ladoDp), Gravity.CENTER));
        ImageView icono = new ImageView(c);
        icono.setImageResource(drawable);
        icono.setColorFilter(neon);
        // The icon takes half the side, so a 48 dp tile holds a 24 dp icon.
        int s = Math.round(ladoDp * 0.50f);
        tile.addView(icono, new FrameLayout.LayoutParams(dp(c, s), dp(c, s), Gravity.CENTER));
        tile.setLayoutParams(new LinearLayout.LayoutParams(dp(c, ladoDp), dp(c, ladoDp)));
        // Clipping to the background outline trims both the glow and the icon to the rounded
        // corners.
        tile.setClipToOutline(true);
        return tile;
    }

    // Icono sobre un halo radial suave de su mismo color, con capas nativas de Android.
    static FrameLayout iconoNeon(Context c, int drawable, int color, int ladoDp) {
        FrameLayout halo = new FrameLayout(c);
        View resplandor = new View(c);
        GradientDrawable g = brillo(color);
        g.setGradientRadius(dp(c, ladoDp * 1.4f));
        resplandor.setBackground(g);
        // The glow layer and the container are three times the icon side, and the 1.4x radius lets
        // the glow fade out before it reaches the container edge.
        halo.addView(resplandor, new FrameLayout.LayoutParams(dp(c, ladoDp * 3), dp(c, ladoDp * 3), Gravity.CENTER));
        ImageView icono = new ImageView(c);
        icono.setImageResource(drawable);
        icono.setColorFilter(color);
        halo.addView(icono, new FrameLayout.LayoutParams(dp(c, ladoDp), dp(c, ladoDp), Gravity.CENTER));
        halo.setLayoutParams(new LinearLayout.LayoutParams(dp(c, ladoDp * 3), dp(c, ladoDp * 3)));
        return halo;
    }

    static GradientDrawable redondo(int color, float radio) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radio);
        return d;
    }

    static GradientDrawable borde(int relleno, int trazo, int anchoPx, float radio) {
        GradientDrawable d = redondo(relleno, radio);
        d.setStroke(anchoPx, trazo);
        return d;
    }

    static int alfa(int color, float a) {
        // Keeps the RGB bits and replaces the alpha byte. For example, a = 0.42 gives round(107.1)
        // = 107, so a must be between 0 and 1 to fill the top byte.
        return (color & 0x00FFFFFF) | (Math.round(a * 255) << 24);
    }

    static boolean claro(int color) {
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        // Weights the channels by perceived brightness, without linearizing them, and compares the
        // result with 0.6. White scores 1.0 and counts as light, while pure green scores 0.7152
        // and also counts as light.
        return 0.2126 * r + 0.7152 * g + 0.0722 * b > 0.6;
    }

    static int sobre(int color) {
        // Light backgrounds get near-black text and dark ones get white, so text stays readable on
        // any fill color.
        return claro(color) ? 0xFF111413 : SOBRE_ACENTO;
    }

    // --- Layout ---

    static LinearLayout columna(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    static LinearLayout fila(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    static LinearLayout.LayoutParams ancho(Context c, int margenSuperiorDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(c, margenSuperiorDp);
        return p;
    }

    static LinearLayout.LayoutParams estirar() {
        // A width of 0 with weight 1 makes the view take the space its siblings leave in a
        // horizontal row.
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    static View espacio(Context c, int altoDp) {
        View v = new View(c);
        // A width of one pixel is enough because only the height matters inside a vertical column.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, altoDp)));
        return v;
    }

    static View separador(Context c) {
        return separador(c, 0);
    }

    static View separador(Context c, int margenSuperiorDp) {
        View v = new View(c);
        v.setBackgroundColor(LINEA);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.max(1, dp(c, 1)));
        p.topMargin = dp(c, margenSuperiorDp);
        v.setLayoutParams(p);
        return v;
    }

    // --- Superficies ---

    static MaterialCardView tarjeta(Context c) {
        return tarjeta(c, SUPERFICIE);
    }

    static MaterialCardView tarjeta(Context c, int color) {
        MaterialCardView v = new MaterialCardView(c);
        v.setCardBackgroundColor(color);
        v.setRadius(dp(c, 22));
        v.setCardElevation(0f);
        // Only the default surface color gets a border. Any other color gets zero stroke width,
        // although the stroke color is still set.
        v.setStrokeWidth(color == SUPERFICIE ? dp(c, 1) : 0);
        v.setStrokeColor(LINEA);
        v.setUseCompatPadding(false);
        return v;
    }

    /**
     * Returns the inner padded column rather than the card, so callers add their content to the
     * column.
     */
    static LinearLayout cajaEn(Context c, MaterialCardView v, int paddingDp) {
        LinearLayout l = columna(c);
        int p = dp(c, paddingDp);
        l.setPadding(p, p, p, p);
        v.addView(l, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return l;
    }

    // --- Botones ---

    private static MaterialButton base(Context c, String t, int relleno, int texto, int trazo) {
        MaterialButton b = new MaterialButton(c);
        b.setText(t);
        b.setAllCaps(false);
        b.setTypeface(fuente(c, SEMI));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        b.setLetterSpacing(0);
        b.setBackgroundTintList(ColorStateList.valueOf(relleno));
        // The disabled-state entry must come first because a state list uses the first matching
        // entry, and the empty set matches every state, including disabled.
        b.setTextColor(new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{}
        }, new int[]{alfa(texto, 0.45f), texto}));
        b.setIconTint(ColorStateList.valueOf(texto));
        b.setRippleColor(ColorStateList.valueOf(alfa(texto, 0.14f)));
        b.setCornerRadius(dp(c, 28));
        b.setMinHeight(dp(c, 56)); // Altura mínima cómoda al tacto.
        // Removing the Material insets makes the 56 dp minimum the actual visible height of the
        // button.
        b.setInsetTop(0);
        b.setInsetBottom(0);
        b.setElevation(0f);
        // Removing the state list animator stops the button from rising on press, keeping it flat
        // like the cards.
        b.setStateListAnimator(null);
        // A stroke of 0 means no border, so a stroke requested with a fully transparent color is
        // skipped too.
        if (trazo != 0) {
            b.setStrokeColor(ColorStateList.valueOf(trazo));
            b.setStrokeWidth(dp(c, 1));
        }
        b.setPadding(dp(c, 20), 0, dp(c, 20), 0);
        b.setSingleLine(true);
        // Long labels stay on one line and are cut with an ellipsis at the end instead of
        // wrapping.
        b.setEllipsize(TextUtils.TruncateAt.END);
        return b;
    }

    static MaterialButton primario(Context c, String t) {
        return base(c, t, ACENTO, SOBRE_ACENTO, 0);
    }

    static MaterialButton deColor(Context c, String t, int color) {
        // The label color comes from sobre, so a light fill gets dark text and a dark fill gets
        // white text.
        return base(c, t, color, sobre(color), 0);
    }

    // Secundario: fondo transparente con trazo.
    static MaterialButton secundario(Context c, String t) {
        return base(c, t, Color.TRANSPARENT, TEXTO, LINEA);
    }

    static MaterialButton secundario(Context c, String t, int color, int trazo) {
        return base(c, t, Color.TRANSPARENT, color, trazo);
    }

    static MaterialButton enlace(Context c, String t) {
        MaterialButton b = base(c, t, Color.TRANSPARENT, ACENTO, 0);
        // The link variant uses a shorter 44 dp height and narrower padding than the other
        // buttons.
        b.setMinHeight(dp(c, 44));
        b.setPadding(dp(c, 12), 0, dp(c, 12), 0);
        return b;
    }

    /**
     * Works on a button already built by one of the factories above and returns that same button,
     * so calls can be chained.
     */
    static MaterialButton conIcono(MaterialButton b, int drawable) {
        b.setIconResource(drawable);
        b.setIconSize(dp(b.getContext(), 20));
        b.setIconPadding(dp(b.getContext(), 8));
        b.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        return b;
    }

    // --- Elementos pequeños ---

    static ImageButton iconoBoton(Context c, int drawable, String desc) {
        ImageButton b = new ImageButton(c);
        b.setImageResource(drawable);
        b.setColorFilter(TEXTO);
        b.setContentDescription(desc);
        TypedValue tv = new TypedValue();
        // Resolves the theme's borderless ripple, so the touch feedback spreads beyond the
        // button's bounds.
        c.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        b.setBackgroundResource(tv.resourceId);
        b.setScaleType(ImageView.ScaleType.CENTER);
        // The button cannot take focus and its focus highlight is turned off.
        b.setFocusable(false);
        b.setDefaultFocusHighlightEnabled(false);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));
        return b;
    }

    static ImageView icono(Context c, int drawable, int color, int ladoDp) {
        ImageView v = new ImageView(c);
        v.setImageResource(drawable);
        v.setColorFilter(color);
        v.setLayoutParams(new LinearLayout.LayoutParams(dp(c, ladoDp), dp(c, ladoDp)));
        return v;
    }

    static TextView pastilla(Context c, String t, int color) {
        TextView v = texto(c, t, 12f, SEMI, color);
        // A radius far larger than half the height makes both ends of the pill fully round at
        // these small sizes.
        v.setBackground(redondo(alfa(color, 0.16f), dp(c, 99)));
        v.setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5));
        v.setSingleLine(true);
        return v;
    }

    static TextView pastillaSobre(Context c, String t, int color) {
        int txt = sobre(color);
        TextView v = texto(c, t, 12f, SEMI, txt);
        // Text and background both come from sobre(color), so the chip reads well when placed on a
        // surface filled with that color.
        v.setBackground(redondo(alfa(txt, 0.18f), dp(c, 99)));
        v.setPadding(dp(c, 10), dp(c, 5), dp(c, 10), dp(c, 5));
        v.setSingleLine(true);
        return v;
    }

    // Logo sobre fondo blanco redondeado con margen interno; sin imagen legible, la inicial del nombre
    // sobre el color dado.
    static View avatar(Context c, String nombre, int color, File imagen, int ladoDp) {
        int tamano = dp(c, ladoDp);
        // Falls back to the initial when the file is null, does not exist, or cannot be decoded,
        // which happens when decodeFile returns null.
        if (imagen != null && imagen.exists()) {
            Bitmap logo = BitmapFactory.decodeFile(imagen.getAbsolutePath());
            if (logo != null) {
                ImageView v = new ImageView(c);
                v.setImageBitmap(Imagenes.sinMargen(logo));
                v.setScaleType(ImageView.ScaleType.FIT_CENTER);
                v.setBackground(redondo(Color.WHITE, dp(c, 14)));
                int m = dp(c, 6);
                v.setPadding(m, m, m, m);
                // The white rounded background and clipping frame the logo inside a 6 dp inner
                // margin.
                v.setClipToOutline(true);
                v.setLayoutParams(new LinearLayout.LayoutParams(tamano, tamano));
                return v;
            }
        }
        // A null or blank name shows a middle dot, and otherwise the first character after
        // trimming is used, so " ana" becomes "A".
        String inicial = nombre == null || nombre.trim().isEmpty()
                ? "·"
                : nombre.trim().substring(0, 1).toUpperCase(Locale.ROOT);
        // The initial's text size scales with the side, so a 48 dp avatar uses 20.16 sp.
        TextView v = texto(c, inicial, ladoDp * 0.42f, NEGRITA, sobre(color));
        v.setGravity(Gravity.CENTER);
        v.setBackground(redondo(color, dp(c, 14)));
        v.setLayoutParams(new LinearLayout.LayoutParams(tamano, tamano));
        return v;
    }

    static LinearLayout renglon(Context c, int drawable, int color, String titulo, CharSequence sub, View derecha, View.OnClickListener alTocar) {
        LinearLayout r = fila(c);
        r.setPadding(dp(c, 16), dp(c, 14), dp(c, 16), dp(c, 14));
        r.setMinimumHeight(dp(c, 64));
        // A drawable of 0 means no icon plate, and the text column then starts at the row's left
        // padding.
        if (drawable != 0) {
            FrameLayout plato = new FrameLayout(c);
            plato.setBackground(redondo(alfa(color, 0.14f), dp(c, 12)));
            ImageView v = new ImageView(c);
            v.setImageResource(drawable);
            v.setColorFilter(color);
            plato.addView(v, new FrameLayout.LayoutParams(dp(c, 22), dp(c, 22), Gravity.CENTER));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(c, 40), dp(c, 40));
            p.rightMargin = dp(c, 14);
            r.addView(plato, p);
        }
        LinearLayout centro = columna(c);
        centro.addView(texto(c, titulo, 16f, SEMI, TEXTO));
        // A null or empty subtitle adds no view, so the title stays vertically centered in the
        // row.
        if (sub != null && sub.length() > 0) {
            TextView s = texto(c, sub, 14f, REGULAR, TEXTO_2);
            s.setPadding(0, dp(c, 4), 0, 0);
            centro.addView(s);
        }
        // The center column takes the leftover width, which pushes the optional trailing view to
        // the right edge.
        r.addView(centro, estirar());
        if (derecha != null) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            p.leftMargin = dp(c, 12);
            r.addView(derecha, p);
        }
        if (alTocar != null) {
            r.setOnClickListener(alTocar);
            TypedValue tv = new TypedValue();
            c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
            // The ripple is added as a foreground only when the row is clickable, and the row
            // background is left untouched.
            r.setForeground(c.getDrawable(tv.resourceId));
        }
        return r;
    }

    static ImageView chevron(Context c) {
        return icono(c, R.drawable.ic_chevron, TEXTO_3, 22);
    }

    static MaterialCardView tarjetaAviso(Context c, int drawable, int color, String titulo, String cuerpo, MaterialButton boton) {
        MaterialCardView tarjeta = tarjeta(c, alfa(color, 0.10f));
        // Replaces the zero stroke width that tarjeta gives any non-default color with a 1 dp
        // border tinted from the warning color.
        tarjeta.setStrokeWidth(dp(c, 1));
        tarjeta.setStrokeColor(alfa(color, 0.28f));
        LinearLayout caja = cajaEn(c, tarjeta, 16);
        LinearLayout fila = fila(c);
        // Top gravity keeps the icon aligned with the title when the body text wraps to several
        // lines.
        fila.setGravity(Gravity.TOP);
        ImageView icono = icono(c, drawable, color, 22);
        // The cast works because icono always sets LinearLayout.LayoutParams, and the margin is
        // changed on that same object before the icon is added.
        LinearLayout.LayoutParams pi = (LinearLayout.LayoutParams) icono.getLayoutParams();
        pi.rightMargin = dp(c, 12);
        fila.addView(icono);
        LinearLayout textos = columna(c);
        textos.addView(texto(c, titulo, 15f, SEMI, TEXTO));
        if (cuerpo != null) {
            TextView b = texto(c, cuerpo, 14f, REGULAR, TEXTO_2);
            b.setPadding(0, dp(c, 4), 0, 0);
            textos.addView(b);
        }
        fila.addView(textos, estirar());
        caja.addView(fila);
        if (boton != null) {
            // The optional button sits below the text at full width with a 14 dp gap above it.
            caja.addView(boton, ancho(c, 14));
        }
        return tarjeta;
    }
}
