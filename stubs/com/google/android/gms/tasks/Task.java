// Stand-in for Play services' Task (Google's services are absent here): a result that is already
// settled, whose listeners run on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T resultado;
    private final Exception error;

    private Task(T resultado, Exception error) { this.resultado = resultado; this.error = error; }

    public static <T> Task<T> listo(T resultado) { return new Task<>(resultado, null); }

    public static <T> Task<T> fallido(Exception error) { return new Task<>(null, error); }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        if (error == null) enElPrincipal(() -> l.onSuccess(resultado));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        if (error != null) enElPrincipal(() -> l.onFailure(error));
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) {
        enElPrincipal(() -> l.onComplete(this));
        return this;
    }

    private static void enElPrincipal(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
