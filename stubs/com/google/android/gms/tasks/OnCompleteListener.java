// Stand-in for Play services' tasks (Google's services are absent here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> tarea);
}
