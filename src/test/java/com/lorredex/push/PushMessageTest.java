/*
 * Checks that PushMessage.toJson writes every field fromJson reads: a full message is parsed,
 * written and parsed again, then each field is read back.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PushMessageTest {
    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        String sent = "{\"id\":\"m1\",\"channel\":\"news\",\"body\":\"hello\",\"user\":\"u1\",\"trackId\":\"t1\","
                + "\"alertTitle\":\"T\",\"alertText\":\"A\",\"createdAt\":11,\"expireAt\":22,\"notify\":true,"
                + "\"inApp\":true,\"live\":true,\"stateful\":true,\"data\":{\"k\":1},\"notification\":{\"title\":\"n\"}}";
        // Both parses pass a null topic, so the channel comes from the JSON's own field.
        String json = PushMessage.fromJson(sent, null).toJson();
        PushMessage m = PushMessage.fromJson(json, null);

        assertEquals("m1", m.getId());
        assertEquals("news", m.getChannel());
        assertEquals("hello", m.getBody());
        assertEquals("u1", m.getUser());
        assertEquals("t1", m.getTrackId());
        assertEquals("T", m.getAlertTitle());
        assertEquals("A", m.getAlertText());
        // createdAt is read from the written JSON text, not from the parsed message.
        assertEquals(11, new JSONObject(json).getLong("createdAt"));
        assertEquals(22, m.getExpireAt());
        // All four flags were true in the input, so losing any one fails this.
        assertTrue(m.isNotify() && m.isInApp() && m.isLive() && m.isStateful());
        assertEquals(1, m.getData().getInt("k"));
        assertEquals("n", m.getNotification().getString("title"));

        // The topic a message arrived on names its channel.
        assertEquals("sports", PushMessage.fromJson(json, "sports").getChannel());
    }
}
