// Stand-in for Material Components' MaterialCardView (served only as an AAR whose resources don't
// link here): a FrameLayout that draws the fill, corner radius and stroke set on it.
package com.google.android.material.card;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

public class MaterialCardView extends FrameLayout {
    private final GradientDrawable fondo = new GradientDrawable();
    private int anchoTrazo, colorTrazo;

    public MaterialCardView(Context c) {
        super(c);
        setBackground(fondo);
        setClipToOutline(true);
    }

    public void setCardBackgroundColor(int color) { fondo.setColor(color); }

    public void setRadius(float px) { fondo.setCornerRadius(px); }

    public void setCardElevation(float px) { setElevation(px); }

    public void setStrokeWidth(int px) { anchoTrazo = px; fondo.setStroke(anchoTrazo, colorTrazo); }

    public void setStrokeColor(int color) { colorTrazo = color; fondo.setStroke(anchoTrazo, colorTrazo); }

    /** The stand-in never adds shadow padding. */
    public void setUseCompatPadding(boolean si) {}
}
