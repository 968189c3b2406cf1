/*
 * Dispatches each broadcast to one of four handlers chosen by the kind given at construction,
 * casting the stored target to the type that branch expects. Kind 0 treats the target as a
 * SharePlugin and acts only when the intent's _share_nonce extra matches SharePlugin.pendingNonce(plugin).
 * Kind 1 forwards to a BroadcastObserver, and kind 2 reads a WebSettings user agent. Any other
 * kind treats the target as CoreAndroid and relays phone-state changes to the web view's plugins
 * as "telephone" messages. Kind and target must be paired correctly, because a mismatch fails with
 * ClassCastException only when a broadcast arrives.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import com.capacitorjs.plugins.share.SharePlugin;

import observers.BroadcastObserver;

import org.apache.cordova.CoreAndroid;

public final class MultiActionReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive: 0, 1 and 2 are explicit cases, and every other value,
     * including negatives, falls to the CoreAndroid branch.
     */
    public final int kind;
    public final Object target;

    public MultiActionReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                SharePlugin plugin = (SharePlugin) this.target;

                String nonce = intent.getStringExtra("_share_nonce");

                // A missing extra or a mismatched nonce makes the broadcast a no-op; equals is
                // called on the extra, so a null from SharePlugin.pendingNonce simply fails the match.
                if (nonce != null && nonce.equals(SharePlugin.pendingNonce(plugin))) {
                    ComponentName componentName = null;

                    // On API 33 and later the component comes from the typed extra; on earlier releases
                    // SharePlugin.chosenComponent supplies it instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        componentName = intent.getParcelableExtra(
                            Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class
                        );
                    } else {
                        componentName = SharePlugin.chosenComponent(plugin, intent);
                    }

                    // Only a non-null component leads to the calls, and SharePlugin.storeChosen
                    // always runs before SharePlugin.clearNonce.
                    if (componentName != null) {
                        SharePlugin.storeChosen(plugin, componentName);
                        SharePlugin.clearNonce(plugin);
                    }
                }
            break;
            case 1:
                BroadcastObserver activity = (BroadcastObserver) this.target;
                activity.onBroadcast();
            break;
            case 2: {
                WebSettings settings = (WebSettings) this.target;
                settings.getUserAgentString();
            break;
            }
            default: {
                CoreAndroid coreAndroid = (CoreAndroid) this.target;
                // The null check on the intent guards only this branch, and the action must equal
                // android.intent.action.PHONE_STATE exactly.
                if (
                    intent != null &&
                    intent.getAction().equals("android.intent.action.PHONE_STATE")
                ) {
                    if (intent.hasExtra("state")) {
                        String extraData = intent.getStringExtra("state");
                        // The state is compared with the three TelephonyManager constants, and any
                        // other value posts nothing; for example, EXTRA_STATE_OFFHOOK posts id
                        // "telephone" with data "offhook".
                        if (
                            extraData.equals(
                                TelephonyManager.EXTRA_STATE_RINGING
                            )
                        ) {
                            coreAndroid.webView.getPluginManager().postMessage(
                                "telephone",
                                "ringing"
                            );
                        } else if (
                            extraData.equals(
                                TelephonyManager.EXTRA_STATE_OFFHOOK
                            )
                        ) {
                            coreAndroid.webView.getPluginManager().postMessage(
                                "telephone",
                                "offhook"
                            );
                        } else if (
                            extraData.equals(
                                TelephonyManager.EXTRA_STATE_IDLE
                            )
                        ) {
                            coreAndroid.webView.getPluginManager().postMessage(
                                "telephone",
                                "idle"
                            );
                        }
                    }
                }
            }
            break;
        }
    }
}
