/*
 * Checks that PreferenceCodec.encode changes a stored value and decode restores it exactly, and
 * that null input yields null.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PreferenceCodecTest extends PushTestBase {
    @Test
    public void decodeUndoesEncode() {
        String value = "[\"id-۴۲ é\"]";
        String stored = PreferenceCodec.encode(app, value);
        assertNotEquals(value, stored);
        assertEquals(value, PreferenceCodec.decode(app, stored));
    }

    @Test
    public void nullAndUndecodableValuesDecodeToNull() {
        assertNull(PreferenceCodec.encode(app, null));
        assertNull(PreferenceCodec.decode(app, null));
        // Text that is not valid Base64 decodes to null instead of throwing.
        assertNull(PreferenceCodec.decode(app, "not base64!"));
    }
}
