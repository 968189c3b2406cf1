package com.selrolia.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppIconTest extends PageTest {
    @Test
    public void getIsVioletFirst() throws Exception {
        assertEquals("violet", call("LueurAppIcon", "get", "{}").getJSONObject("data").getString("id"));
    }
}
