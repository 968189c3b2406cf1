/*
 * Lets JavaScript read and switch the launcher icon by toggling activity-alias components through
 * PackageManager, exposed as the LueurAppIcon Capacitor plugin. set enables the alias for a known
 * id, disables every other alias and the legacy violet component, and returns the id. get derives
 * the current id from the components' enabled states. Each id maps to
 * com.selrolia.mobile.Icon_<id>, except violet, which maps to IconDefault, so violet has two
 * possible components and current checks both. All changes pass DONT_KILL_APP, so the running
 * process is kept alive.
 */
package com.selrolia.mobile;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "LueurAppIcon")
public class AppIconPlugin extends Plugin {

    /**
     * Closed set of ids accepted by set; current scans them in this order, so the first one found
     * active wins.
     */
    private static final String[] IDS =
        { "violet", "rouge", "rose", "bleu", "or", "nuit", "clair" };

    private static final String DEFAULT = "violet";

    private ComponentName alias(String id) {
        final String pkg = getContext().getPackageName();

        // For example, "rose" yields com.selrolia.mobile.Icon_rose, while "violet" yields
        // com.selrolia.mobile.IconDefault.
        final String name =
            DEFAULT.equals(id) ? "IconDefault" : ("Icon_" + id);

        return new ComponentName(
            pkg,
            "com.selrolia.mobile." + name
        );
    }

    private ComponentName legacyViolet() {
        final String pkg = getContext().getPackageName();

        return new ComponentName(
            pkg,
            "com.selrolia.mobile.Icon_violet"
        );
    }

    private String current() {
        final PackageManager pm =
            getContext().getPackageManager();

        final int legacy = pm.getComponentEnabledSetting(
            legacyViolet()
        );

        // An explicitly enabled legacy Icon_violet component means violet, whatever the other
        // aliases say.
        if (legacy == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return DEFAULT;
        }

        // Violet comes first in IDS, so until set has disabled IconDefault, current returns violet
        // without looking at the other aliases.
        for (final String id : IDS) {
            final int state = pm.getComponentEnabledSetting(
                alias(id)
            );

            if (DEFAULT.equals(id)) {
                // L’alias par défaut compte comme actif tant qu’il n’a
                // pas été désactivé explicitement.
                if (
                    state !=
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                ) {
                    return id;
                }

                continue;
            }

            // Other aliases count only when explicitly enabled; an untouched component reports
            // COMPONENT_ENABLED_STATE_DEFAULT and is skipped.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return id;
            }
        }

        // Reached when the default alias is disabled and no other alias is explicitly enabled, so
        // the result still falls back to violet.
        return DEFAULT;
    }

    @PluginMethod
    public void get(PluginCall call) {
        final JSObject out = new JSObject();

        out.put("id", current());

        call.resolve(out);
    }

    @PluginMethod
    public void set(PluginCall call) {
        // A missing id falls back to violet.
        final String id = call.getString("id", DEFAULT);

        boolean ok = false;

        // An id outside IDS rejects the call before any component is touched.
        for (final String known : IDS) {
            if (known.equals(id)) {
                ok = true;
            }
        }

        if (!ok) {
            call.reject("unknown icon");

            return;
        }

        final PackageManager pm =
            getContext().getPackageManager();

        // The chosen alias is enabled before the others are disabled, so at every step at least
        // one alias stays enabled.
        pm.setComponentEnabledSetting(
            alias(id),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        );

        for (final String other : IDS) {
            if (!other.equals(id)) {
                pm.setComponentEnabledSetting(
                    alias(other),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                );
            }
        }

        // The legacy component is disabled even when violet is chosen, so current later finds
        // violet through the IconDefault alias.
        pm.setComponentEnabledSetting(
            legacyViolet(),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        );

        final JSObject out = new JSObject();

        out.put("id", id);

        call.resolve(out);
    }
}
