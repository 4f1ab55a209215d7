/*
 * Wraps each listener in a Relay and registers the relay on the bus. The relays are kept in one
 * static map that every instance shares. As a result, a listener added through one StateMachine
 * can be removed through another, and isSubscribed sees listeners from all instances.
 */
package app.network.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.greenrobot.event.EventBus;

/**
 * A facade over the default event bus: what is dispatched here is posted on that bus, and every
 * listener added here meets every event posted there. A listener is any object with public
 * one-argument onEvent methods, anonymous classes included: the bus sees a public relay for each
 * one, which hands each event to the listener's onEvent methods that take it.
 */
public class StateMachine {
    /**
     * Keyed by the listener itself, using its equals and hashCode. One relay is kept per listener.
     */
    private static final Map<Object, Relay> relays = new ConcurrentHashMap<>();

    private final EventBus bus = EventBus.getDefault();

    public static StateMachine create() {
        return new StateMachine();
    }

    public void dispatch(Object event) {
        // The bus delivers events on the thread that posts them, so listeners run on the caller's
        // thread.
        bus.post(event);
    }

    /** Adding a listener that is already added changes nothing. */
    public synchronized void addListener(Object listener) {
        if (relays.containsKey(listener)) return;
        Relay relay = new Relay(listener);
        relays.put(listener, relay);
        bus.register(relay);
    }

    public synchronized void removeListener(Object listener) {
        // Removing a listener that was never added does nothing.
        Relay relay = relays.remove(listener);
        if (relay != null) bus.unregister(relay);
    }

    /** True when an added listener has an onEvent method that takes this event type. */
    public boolean isSubscribed(Class<?> eventType) {
        // Checks the relays of every instance, because the map is shared.
        for (Relay relay : relays.values()) {
            if (!relay.methodsFor(eventType).isEmpty()) return true;
        }
        return false;
    }

    public static class Relay {
        private final Object listener;
        private final List<Method> methods = new ArrayList<>();

        Relay(Object listener) {
            this.listener = listener;
            // getMethods returns only public methods, including inherited ones. setAccessible is
            // still needed, because invoking a public method declared in a non-public class, such
            // as an anonymous one, is refused without it.
            for (Method m : listener.getClass().getMethods()) {
                if (m.getName().equals("onEvent") && m.getParameterTypes().length == 1) {
                    m.setAccessible(true);
                    methods.add(m);
                }
            }
        }

        List<Method> methodsFor(Class<?> eventType) {
            List<Method> result = new ArrayList<>();
            for (Method m : methods) {
                // A parameter type that is a supertype matches: onEvent(Object) takes every event,
                // and onEvent(AppState) takes AppState and its subclasses.
                if (m.getParameterTypes()[0].isAssignableFrom(eventType)) result.add(m);
            }
            return result;
        }

        public void onEvent(Object event) throws InvocationTargetException, IllegalAccessException {
            // A listener removed while an event is already on its way gets nothing more.
            if (!relays.containsKey(listener)) return;
            for (Method m : methodsFor(event.getClass())) m.invoke(listener, event);
        }
    }
}
