/*
 * Starts the Capacitor bridge activity with the app's own native plugins registered, so web code
 * can reach each one by its plugin name.
 */
package com.selrolia.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins enregistrés avant super.onCreate.
        registerPlugin(MediaControlsPlugin.class);
        registerPlugin(AppIconPlugin.class);
        registerPlugin(LueurUpdatePlugin.class);
        registerPlugin(LueurFilmPlugin.class);
        registerPlugin(LueurBrowserPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
