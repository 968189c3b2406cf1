/*
 * Stand-in for Capacitor's share plugin, whose real members for this are its own: only the state
 * that MultiActionReceiver's kind 0 reads and writes. A share sets the nonce that the chooser's
 * broadcast must carry back; the broadcast then stores the chosen component and clears the nonce.
 */
package com.capacitorjs.plugins.share;

import android.content.ComponentName;
import android.content.Intent;

public class SharePlugin {
    /** The nonce the pending share expects, or null when none is pending. */
    public String nonce;
    /** The component the user chose for the last share. */
    public ComponentName chosen;

    public static String pendingNonce(SharePlugin plugin) {
        return plugin.nonce;
    }

    public static void storeChosen(SharePlugin plugin, ComponentName component) {
        plugin.chosen = component;
    }

    public static void clearNonce(SharePlugin plugin) {
        plugin.nonce = null;
    }

    /** The chosen component below API 33, where the extra has no typed read. */
    @SuppressWarnings("deprecation")
    public static ComponentName chosenComponent(SharePlugin plugin, Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
    }
}
