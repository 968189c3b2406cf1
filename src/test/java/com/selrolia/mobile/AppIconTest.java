/*
 * Drives the LueurAppIcon plugin's get and set through the bridge and reads back the enabled state
 * of every launcher alias. states joins the PackageManager state of each alias in ALIASES order
 * into one string. In that string 0 means default, 1 means enabled and 2 means disabled.
 */
package com.selrolia.mobile;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;

public class AppIconTest extends PageTest {
    private static final String[] ALIASES =
        { "IconDefault", "Icon_rouge", "Icon_rose", "Icon_bleu", "Icon_or", "Icon_nuit", "Icon_clair", "Icon_violet" };

    private String states() {
        StringBuilder out = new StringBuilder();
        for (String alias : ALIASES) {
            out.append(activity.getPackageManager().getComponentEnabledSetting(
                new ComponentName(activity, "com.selrolia.mobile." + alias)));
        }
        return out.toString();
    }

    private String icon(String method, String options) throws Exception {
        JSONObject answer = call("LueurAppIcon", method, options);
        // Returns the id on success and the error message otherwise, so both outcomes compare as
        // plain strings.
        return answer.getBoolean("success") ? answer.getJSONObject("data").getString("id")
            : answer.getJSONObject("error").getString("message");
    }

    @Test
    public void getIsVioletUntilAnotherIsSet() throws Exception {
        assertEquals("violet", icon("get", "{}"));
    }

    @Test
    public void setEnablesTheChosenAliasOnly() throws Exception {
        assertEquals("rose", icon("set", "{'id':'rose'}"));
        // The third digit is 1, so Icon_rose is enabled and every other alias is disabled.
        assertEquals("22122222", states());
        assertEquals("rose", icon("get", "{}"));
    }

    @Test
    public void unknownIdIsRejectedAndMissingIdMeansViolet() throws Exception {
        assertEquals("unknown icon", icon("set", "{'id':'vert'}"));
        // A rejected id touches no alias, so all of them stay at default.
        assertEquals("00000000", states());
        assertEquals("violet", icon("set", "{}"));
        // With no id, the plugin answers violet and enables IconDefault alone.
        assertEquals("12222222", states());
    }

    @Test
    public void enabledLegacyVioletWinsOverOtherAliases() throws Exception {
        icon("set", "{'id':'or'}");
        activity.getPackageManager().setComponentEnabledSetting(new ComponentName(activity, "com.selrolia.mobile.Icon_violet"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        assertEquals("violet", icon("get", "{}"));
    }
}
