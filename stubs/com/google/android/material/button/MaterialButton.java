// Stand-in for Material Components' MaterialButton (served only as an AAR whose resources don't
// link here): a platform Button that draws the fill, corner radius, stroke and icon set on it.
package com.google.android.material.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.Button;

public class MaterialButton extends Button {
    public static final int ICON_GRAVITY_TEXT_START = 2;

    private final GradientDrawable fondo = new GradientDrawable();
    private ColorStateList trazo = ColorStateList.valueOf(0);
    private int anchoTrazo, arriba, abajo, tamanoIcono;
    private Drawable icono;
    private ColorStateList tinteIcono;

    public MaterialButton(Context c) {
        super(c);
        setBackground(fondo);
    }

    @Override public void setBackgroundTintList(ColorStateList tinte) { fondo.setColor(tinte); }

    public void setCornerRadius(int px) { fondo.setCornerRadius(px); }

    public void setStrokeColor(ColorStateList color) { trazo = color; fondo.setStroke(anchoTrazo, trazo); }

    public void setStrokeWidth(int px) { anchoTrazo = px; fondo.setStroke(anchoTrazo, trazo); }

    /** The stand-in draws no ripple. */
    public void setRippleColor(ColorStateList color) {}

    public void setInsetTop(int px) { arriba = px; setBackground(new InsetDrawable(fondo, 0, arriba, 0, abajo)); }

    public void setInsetBottom(int px) { abajo = px; setBackground(new InsetDrawable(fondo, 0, arriba, 0, abajo)); }

    public void setIconResource(int id) { icono = getContext().getDrawable(id).mutate(); pintarIcono(); }

    public void setIconTint(ColorStateList tinte) { tinteIcono = tinte; pintarIcono(); }

    public void setIconSize(int px) { tamanoIcono = px; pintarIcono(); }

    public void setIconPadding(int px) { setCompoundDrawablePadding(px); }

    /** The icon always sits at the start of the text. */
    public void setIconGravity(int gravedad) {}

    private void pintarIcono() {
        if (icono == null) return;
        if (tinteIcono != null) icono.setTintList(tinteIcono);
        int lado = tamanoIcono > 0 ? tamanoIcono : icono.getIntrinsicWidth();
        icono.setBounds(0, 0, lado, lado);
        setCompoundDrawablesRelative(icono, null, null, null);
    }
}
