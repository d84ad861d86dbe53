// Stands for Mono for Android's mono.android.IGCUserPeer: the interface every Java peer implements
// so the managed side can keep Java objects reachable.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
