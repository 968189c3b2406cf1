/*
 * Carries two strings and a third value into one of two film handlers, chosen by kind. For 0,
 * target must be a LueurFilmPlugin.ShareInterface and third a String. For any other value, target
 * must be a LueurFilmPlugin and third a PluginCall. A mismatch throws ClassCastException.
 */
package com.selrolia.mobile;

import com.getcapacitor.PluginCall;

public final class FilmRunnable implements Runnable {
    public final String first;
    public final String second;
    public final Object target;
    public final Object third;
    public final int kind;

    public FilmRunnable(Object target, String first, String second, Object third, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                LueurFilmPlugin.ShareInterface owner = (LueurFilmPlugin.ShareInterface) target;
                LueurFilmPlugin.ShareInterface.saveAndShareOnUi(owner, first, second, (String) third);
                return;
            }
            default: {
                LueurFilmPlugin owner = (LueurFilmPlugin) target;
                LueurFilmPlugin.openOnUi(owner, first, second, (PluginCall) third);
                return;
            }
        }
    }
}
