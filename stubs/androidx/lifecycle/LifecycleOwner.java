// Stand-in for AndroidX Lifecycle (served only as an AAR): the owner type that CameraX binds to.
package androidx.lifecycle;

public interface LifecycleOwner {
}
