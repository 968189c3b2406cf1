/*
 * Stand-in for the observer interface of MultiActionReceiver's kind-1 target, which the code that
 * registers the receiver hands in: it is told of each broadcast.
 */
package observers;

public interface BroadcastObserver {
    void onBroadcast();
}
