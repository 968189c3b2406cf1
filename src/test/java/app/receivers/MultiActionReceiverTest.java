/*
 * Checks that MultiActionReceiver handles a broadcast according to the integer kind it was built
 * with. Kind 0 records a share-sheet choice on a SharePlugin. Kind 1 notifies a BroadcastObserver.
 * Kind 2 reads the user agent from a WebSettings, and kind 3 turns phone-state intents into
 * messages for the Cordova plugins. Each test registers receivers with register and fires intents
 * with send, so every delivery has finished before the assertions run.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.capacitorjs.plugins.share.SharePlugin;
import com.selrolia.mobile.PageTest;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.robolectric.fakes.RoboWebSettings;

public class MultiActionReceiverTest extends PageTest {
    private void register(int kind, Object target, String action) {
        // The receiver is registered as not exported, so send addresses each intent to this app's
        // own package.
        activity.registerReceiver(new MultiActionReceiver(kind, target), new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
    }

    private void send(Intent intent) {
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        // sendBroadcast only queues the delivery; idling the main looper runs onReceive now, so
        // the next assertion sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareChoiceIsStoredOnlyWithTheNonce() {
        SharePlugin share = new SharePlugin();
        // The receiver should store a choice only when the intent's _share_nonce equals this
        // value.
        share.nonce = "n1";
        register(0, share, "share.chosen");
        ComponentName app = new ComponentName("org.example.chat", "org.example.chat.Share");
        // The first intent has no nonce and the second has the wrong one, so both must leave
        // chosen null.
        send(new Intent("share.chosen").putExtra(Intent.EXTRA_CHOSEN_COMPONENT, app));
        send(new Intent("share.chosen").putExtra("_share_nonce", "n2").putExtra(Intent.EXTRA_CHOSEN_COMPONENT, app));
        assertNull(share.chosen);
        send(new Intent("share.chosen").putExtra("_share_nonce", "n1").putExtra(Intent.EXTRA_CHOSEN_COMPONENT, app));
        assertEquals(app, share.chosen);
        // A matching intent stores the component and also clears the nonce.
        assertNull(share.nonce);
    }

    @Test
    public void observerAndSettingsKindsAreTold() {
        // One counter per receiver: told[0] counts observer calls and told[1] counts user-agent
        // reads.
        int[] told = new int[2];
        register(1, (observers.BroadcastObserver) () -> told[0]++, "observed");
        // The subclass counts getUserAgentString calls, showing that the kind-2 receiver read the
        // agent exactly once.
        register(2, new RoboWebSettings() {
            @Override
            public synchronized String getUserAgentString() {
                told[1]++;
                return super.getUserAgentString();
            }
        }, "agent");
        send(new Intent("observed"));
        send(new Intent("agent"));
        assertEquals(1, told[0]);
        assertEquals(1, told[1]);
    }

    @Test
    public void phoneStatesReachTheCordovaPlugins() throws Exception {
        CordovaWebView cordova = field(bridge, "cordovaWebView");
        List<String> posted = new ArrayList<>();
        // This recorder plugin keeps the data of every telephone message, which is how the test
        // sees what CoreAndroid posts.
        cordova.getPluginManager().addService(new PluginEntry("Recorder", new CordovaPlugin() {
            @Override
            public Object onMessage(String id, Object data) {
                if ("telephone".equals(id)) posted.add((String) data);
                return null;
            }
        }));
        CoreAndroid core = new CoreAndroid();
        // CoreAndroid posts through its webView, so it must point at the bridge's Cordova view for
        // the recorder to hear it.
        core.webView = cordova;
        register(3, core, "android.intent.action.PHONE_STATE");
        register(-1, core, "other");
        // The three TelephonyManager states are expected as lowercase words, while UNKNOWN must
        // post nothing.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
                TelephonyManager.EXTRA_STATE_IDLE, "UNKNOWN"}) {
            send(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state));
        }
        // The same ringing state sent to the kind -1 receiver adds nothing to the expected list.
        send(new Intent("other").putExtra("state", TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(List.of("ringing", "offhook", "idle"), posted);
    }
}
