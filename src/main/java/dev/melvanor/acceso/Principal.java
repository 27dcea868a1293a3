package dev.melvanor.acceso;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** La pantalla de entrada: el mapa con los lugares guardados y, para el dueño, el mostrador. */
public class Principal extends AppCompatActivity {

    private static final int PERMISOS = 1;
    private MapaVivo mapa;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Fallos.instalar(this);
        Mapa.codigoPrueba(this);
        MapaVivo.iniciar(this);

        JSONArray guardados = Mapa.guardados(this);
        List<MapaVivo.Pin> pines = new ArrayList<>();
        for (int i = 0; i < guardados.length(); i++) {
            JSONObject g = guardados.optJSONObject(i);
            if (g == null || Double.isNaN(g.optDouble("lat")) || Double.isNaN(g.optDouble("lon"))) continue;
            pines.add(new MapaVivo.Pin(g.optString("marca"), g.optDouble("lat"), g.optDouble("lon"),
                    pin(this, colorDe(g)), true, i));
        }
        // Centrado en el primer lugar guardado; sin ninguno, en Buenos Aires.
        MapaVivo.Pin primero = pines.isEmpty() ? null : pines.get(0);
        mapa = new MapaVivo(this, BuildConfig.MAPA_ESTILO, primero == null ? -34.6037 : primero.lat,
                primero == null ? -58.3816 : primero.lon, 12, Ui.FONDO, Ui.dp(this, 8));
        mapa.ponerPines(pines);

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Ui.FONDO);
        raiz.addView(mapa.vista(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (Credenciales.deMostrador(this) != null) {
            android.widget.Button mostrador = Ui.primario(this, "Mostrador");
            mostrador.setOnClickListener(v -> startActivity(new Intent(this, Mostrador.class)));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            lp.setMargins(Ui.dp(this, 20), 0, Ui.dp(this, 20), Ui.dp(this, 28));
            raiz.addView(mostrador, lp);
        }
        setContentView(raiz);

        if (BuildConfig.ACTUALIZA_SOLA) Novedades.programar(this);
        if (BuildConfig.AVISO_LLEGADA) {
            List<String> pedir = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 33) pedir.add(Manifest.permission.POST_NOTIFICATIONS);
            if (!Llegadas.ubicacionEnPrimerPlano(this)) pedir.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!pedir.isEmpty()) requestPermissions(pedir.toArray(new String[0]), PERMISOS);
            Llegadas.registrar(this);
        }
        EsperaNumero.arrancarSiHace(this);
    }

    /** Con la ubicación precisa concedida, falta la de segundo plano; con todo, las geocercas. */
    @Override public void onRequestPermissionsResult(int codigo, String[] permisos, int[] resultados) {
        super.onRequestPermissionsResult(codigo, permisos, resultados);
        if (Build.VERSION.SDK_INT >= 29 && Llegadas.ubicacionEnPrimerPlano(this) && !Llegadas.permisos(this))
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISOS);
        Llegadas.registrar(this);
    }

    @Override protected void onResume() { super.onResume(); mapa.alReanudar(); }

    @Override protected void onPause() { mapa.alPausar(); super.onPause(); }

    @Override protected void onDestroy() { mapa.alDestruir(); super.onDestroy(); }

    @Override public void onLowMemory() { super.onLowMemory(); mapa.pocaMemoria(); }

    /** El acento del lugar, o el de la app. */
    private static int colorDe(JSONObject g) {
        JSONObject c = g.optJSONObject("colores");
        try { return Color.parseColor(c.optString("acento")); }
        catch (Exception e) { return Ui.ACENTO; }
    }

    /** Un círculo lleno del color del lugar, con borde blanco. */
    private static Bitmap pin(Context c, int color) {
        int lado = Ui.dp(c, 28);
        Bitmap b = Bitmap.createBitmap(lado, lado, Bitmap.Config.ARGB_8888);
        Canvas lienzo = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        lienzo.drawCircle(lado / 2f, lado / 2f, lado / 2f, p);
        p.setColor(color);
        lienzo.drawCircle(lado / 2f, lado / 2f, lado / 2f - Ui.dp(c, 3), p);
        return b;
    }

    /** Abre un chat de WhatsApp con {@code numero} y el mensaje ya escrito. */
    static void whatsapp(Context c, String numero, String texto) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + numero.replaceAll("\\D", "")
                + "?text=" + Uri.encode(texto)));
        if (!(c instanceof android.app.Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { c.startActivity(i); } catch (android.content.ActivityNotFoundException ignorada) {}
    }
}
