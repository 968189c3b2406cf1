/*
 * Stand-in for the controller callback interface of the media session compat class: a
 * controller told of each new playback state.
 */
package android.support.v4.media.session;

import android.os.IInterface;
import android.os.RemoteException;

public interface b_2 extends IInterface {
    void R(PlaybackStateCompat state) throws RemoteException;
}
