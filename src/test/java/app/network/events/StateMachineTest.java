/*
 * Checks that StateMachine delivers events by type to the onEvent methods of added listeners,
 * stops delivering once they are removed, and shares the default EventBus.
 */
package app.network.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorredex.push.PushTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class StateMachineTest extends PushTestBase {
    static class Ping {
    }

    static class Other {
    }

    @Test
    public void anonymousListenerGetsEventsUntilRemoved() {
        StateMachine machine = StateMachine.create();
        List<Ping> got = new ArrayList<>();
        // An anonymous class with a public onEvent(Ping) is enough to subscribe to Ping.
        Object listener = new Object() {
            public void onEvent(Ping e) {
                got.add(e);
            }
        };
        machine.addListener(listener);
        assertTrue(machine.isSubscribed(Ping.class));
        assertFalse(machine.isSubscribed(Other.class));
        Ping ping = new Ping();
        machine.dispatch(ping);
        // Other has no handler, so it is dropped and got holds only ping.
        machine.dispatch(new Other());
        assertEquals(List.of(ping), got);

        machine.removeListener(listener);
        assertFalse(machine.isSubscribed(Ping.class));
        machine.dispatch(new Ping());
        assertEquals(1, got.size());
    }

    /** Every machine is the one default bus, and adding a listener twice still delivers once. */
    @Test
    public void listenersMeetEventsPostedAnywhereOnTheBusOnce() {
        List<Object> got = new ArrayList<>();
        Object listener = new Object() {
            public void onEvent(Ping e) {
                got.add(e);
            }
        };
        StateMachine.create().addListener(listener);
        // A second registration of the same listener on another machine must not double the
        // delivery.
        StateMachine.create().addListener(listener);
        EventBus.getDefault().post(new Ping());
        assertEquals(1, got.size());
        // Unregisters so the listener does not stay on the shared default bus for later tests.
        StateMachine.create().removeListener(listener);
    }
}
