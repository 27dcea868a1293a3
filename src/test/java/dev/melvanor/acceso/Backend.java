package dev.melvanor.acceso;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * The tests' local backend: one server on 127.0.0.1, onto which every https host of the code is
 * mapped as the first part of the path ("GET api.lugares.example/v1/presente/cerca").
 */
final class Backend {
    private static final String PUERTO = "backend.puerto";
    private static Backend actual;

    /** What the code asked for: method, host + path, query and body. */
    static final class Pedido {
        final String metodo, ruta, query, cuerpo;
        Pedido(String metodo, String ruta, String query, String cuerpo) {
            this.metodo = metodo; this.ruta = ruta; this.query = query == null ? "" : query; this.cuerpo = cuerpo;
        }
        JSONObject json() throws Exception { return new JSONObject(cuerpo); }
    }

    private final HttpServer server;
    private final Map<String, Deque<Object[]>> respuestas = new HashMap<>();
    final List<Pedido> pedidos = new ArrayList<>();

    private Backend() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    /** A fresh backend with no replies; the previous one stops. */
    static synchronized Backend nuevo() throws Exception {
        if (actual != null) actual.server.stop(0);
        actual = new Backend();
        System.setProperty(PUERTO, String.valueOf(actual.server.getAddress().getPort()));
        if (System.getProperty("backend.instalado") == null) {
            System.setProperty("backend.instalado", "si");
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws java.io.IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PUERTO),
                            "/" + u.getHost() + u.getFile()).openConnection();
                }
            });
        }
        return actual;
    }

    /** Replies to "METHOD host/path" in turn; the last one stays. A null body is a network
     *  failure mid-reply. */
    Backend responder(String ruta, int codigo, String cuerpo) {
        return bytes(ruta, codigo, cuerpo == null ? null : cuerpo.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    synchronized Backend bytes(String ruta, int codigo, byte[] cuerpo) {
        respuestas.computeIfAbsent(ruta, k -> new ArrayDeque<>()).add(new Object[]{codigo, cuerpo});
        return this;
    }

    /** No server at all: every connection is refused. */
    void apagar() { server.stop(0); }

    Backend ok(String ruta, String cuerpo) { return responder(ruta, 200, cuerpo); }

    synchronized List<Pedido> a(String ruta) {
        List<Pedido> out = new ArrayList<>();
        for (Pedido p : pedidos) if (ruta.equals(p.metodo + " " + p.ruta)) out.add(p);
        return out;
    }

    private void atender(HttpExchange x) throws java.io.IOException {
        ByteArrayOutputStream cuerpo = new ByteArrayOutputStream();
        try (InputStream in = x.getRequestBody()) { in.transferTo(cuerpo); }
        String ruta = x.getRequestURI().getPath().substring(1);
        Object[] r;
        synchronized (this) {
            pedidos.add(new Pedido(x.getRequestMethod(), ruta, x.getRequestURI().getRawQuery(),
                    cuerpo.toString(StandardCharsets.UTF_8)));
            Deque<Object[]> cola = respuestas.get(x.getRequestMethod() + " " + ruta);
            r = cola == null ? new Object[]{404, new byte[]{'{', '}'}} : cola.size() > 1 ? cola.poll() : cola.peek();
        }
        // A network failure: the reply breaks off after its first byte. (A connection dropped
        // before any reply would be retried by HttpURLConnection.)
        if (r[1] == null) { x.sendResponseHeaders(200, 64); x.getResponseBody().write('{'); x.close(); return; }
        byte[] b = (byte[]) r[1];
        x.sendResponseHeaders((Integer) r[0], b.length == 0 ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }

    /** Every text on screen under {@code v}, in order. */
    static List<String> textos(android.view.View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof android.widget.TextView) out.add(((android.widget.TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                out.addAll(textos(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The first view under {@code v} that shows this text, or null. */
    static android.view.View conTexto(android.view.View v, String texto) {
        if (v instanceof android.widget.TextView && texto.equals(((android.widget.TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View h = conTexto(((android.view.ViewGroup) v).getChildAt(i), texto);
                if (h != null) return h;
            }
        return null;
    }

    /** Stores the phone's credentials as Credenciales reads them. */
    static void credenciales(android.content.Context c, String json) {
        c.getSharedPreferences("credenciales", 0).edit().putString("lista", json.replace('\'', '"')).commit();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void esperar(BooleanSupplier listo) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (listo.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("no llegó a tiempo");
    }
}
