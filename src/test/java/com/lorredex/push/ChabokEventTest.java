/*
 * Checks ChabokEvent's rules for revenue and currency, and how it turns Bundle data into JSON.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ChabokEventTest extends PushTestBase {
    @Test
    public void invalidRevenueOrCurrencyLeavesTheEventUnchanged() {
        ChabokEvent event = new ChabokEvent(12.5, "USD");
        assertEquals(12.5, event.revenue, 0);
        assertEquals("USD", event.currency);

        // A negative revenue, or a null or empty currency, makes each of these calls a no-op, so
        // the event keeps 12.5 USD.
        event.setRevenue(-1, "EUR");
        event.setRevenue(3, null);
        event.setRevenue(3, "");
        event.setRevenue(-2);
        assertEquals(12.5, event.revenue, 0);
        assertEquals("USD", event.currency);

        // revenue is a boxed value, and a negative amount given to the constructor leaves it null.
        assertNull(new ChabokEvent(-0.5).revenue);
        assertEquals(7, new ChabokEvent(7).revenue, 0);
    }

    @Test
    public void dataFromABundleBecomesJson() throws Exception {
        Bundle inner = new Bundle();
        inner.putBoolean("b", true);
        Bundle bundle = new Bundle();
        bundle.putString("s", "x");
        bundle.putInt("i", 3);
        bundle.putStringArray("arr", new String[] {"a", "b"});
        bundle.putStringArrayList("list", new ArrayList<>(List.of("c")));
        bundle.putBundle("inner", inner);
        bundle.putString("none", null);

        ChabokEvent event = new ChabokEvent(1);
        // Each value maps to JSON by type: strings and ints as they are, arrays and string lists
        // as JSONArray, a nested Bundle as JSONObject, and null as JSONObject.NULL.
        event.setData(bundle);
        JSONObject data = event.data;
        assertEquals("x", data.getString("s"));
        assertEquals(3, data.getInt("i"));
        assertEquals(new JSONArray(List.of("a", "b")).toString(), data.getJSONArray("arr").toString());
        assertEquals("c", data.getJSONArray("list").getString(0));
        assertEquals(true, data.getJSONObject("inner").getBoolean("b"));
        assertSame(JSONObject.NULL, data.get("none"));

        // No bundle keeps the data already set.
        JSONObject json = new JSONObject().put("k", 1);
        event.setData(json);
        // The cast picks the Bundle overload. A null Bundle leaves the very same JSONObject
        // instance in data.
        event.setData((Bundle) null);
        assertSame(json, event.data);
    }
}
