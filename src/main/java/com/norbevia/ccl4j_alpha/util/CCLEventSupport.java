package com.norbevia.ccl4j_alpha.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.EventListener;
import java.util.LinkedHashSet;

/**
 * Simple facility class to aid in the firing of MultiCast Events for a
 * given EventListener derived class. This class hooks up to an interface
 * that implements EventListener and whenever a listener interface call
 * is made (in reality made on the 'proxy' instance of the interface),
 * the call is multicast to all of the added targets, via the 'add()' method.
 * <p>
 * The advantage is that rather than the caller needing to test for <null>
 * of the EventListener instance and then making N number of coded event dispatch
 * calls, (with the inherent erroneous possibility), the caller simply can
 * execute in a single line:
 *
 * <pre>
 *    eventSink = CCLEventSupport.create(EventSink.class);
 *    eventSink.getFiringProxy().onEvent(EventSink.EVENT1, "Hello");
 *    </pre>
 *
 *
 *
 * The drawback is that we're seemingly duplicating functionality that
 * the the coder writing the 'event firing' class could produce themselves,
 * that being the for-loop to make the individual dispatch calls to interested
 * listeners. The advantage is that we minimize the potential for our own
 * coding errors.
 *
 */


public final class CCLEventSupport
{
    private final Class listenerType;
    /**
     * An insertion-ordered set: listeners are called in the order they were first added, and a
     * listener equal to one already present is not added again.
     */
    private final Collection targets = new LinkedHashSet();
    private final EventListener proxyInstance;

    private CCLEventSupport(Class inListenerType)
    {
        CCLCheck.nonNull(inListenerType);
        if (false == EventListener.class.isAssignableFrom(inListenerType))
        {
            CCLCheck.throwIllegalArgumentException("Must pass in a EventListener derived class");
        }

        listenerType = inListenerType;
        ClassLoader loader = listenerType.getClassLoader();
        Class[] interfaces = new Class[] { listenerType };
        // The proxy uses the listener interface's own class loader, so that interface must be
        // visible to it.
        proxyInstance = (EventListener) Proxy.newProxyInstance(loader, interfaces,new MulticastHandler());
    }

    /**
     * Static construction method which cannot be overloaded. This gives us access to a private constructor, which
     * ensures that only derivations of the EventListener can be used.
     *
     * @param inListenerClass class of an EventListener derived class which will be the Listener interface that
     * EventListeners will be added and removed from.
     * @return newly constructed CCLEventSupport object.
     */
    public static CCLEventSupport create(Class inListenerClass)
    {
        return new CCLEventSupport(inListenerClass);
    }

    /**
     * Return a firing instance of the Event Listener of the type passed
     * into the factory method 'create()'. The {@link CCLEventSupport} factory
     * automatically creates a proxy type using the {@link java.lang.reflect.Proxy}
     * mechinism. Any calls made to the proxy interface are multicast by the {@link CCLEventSupport}
     * to all the listeners added via the add() method. {@link CCLEventSupport} does not
     * provide a synchronized collection, so it is suggested that if the multi-casting is going to be
     * used across threads that synchronization be provided by the caller.
     *
     *
     * @return EventListener derived interface which can be called.
     */

    public EventListener getFiringProxy()
    {
        CCLCheck.nonNull(proxyInstance);
        return proxyInstance;
    }

    private void checkListener(EventListener listener)
    {
        // A null listener fails this check, because isInstance(null) is false.
        if (false == listenerType.isInstance(listener))
        {
            CCLCheck.throwIllegalArgumentExceptionMessage("Listener parameter type does not match typepassed into constructor");
        }
    }

    /**
     * Add a new Listener to the multi-cast list.
     * @param listener derived instance of the Event Listener passed into to the factory {@link #create(Class)}
     */
    public void add(EventListener listener)
    {
        CCLCheck.nonNull(listener);
        checkListener(listener);
        if (targets.contains(listener))
        {
            return;
        }
        targets.add(listener);
    }

    /**
     * Remove a previously added Event listener from CCLEventSupport multicasting.
     * @param listener instance previuosly added.
     */
    public void remove(EventListener listener)
    {
        // Null is allowed for removal. It skips the type check and removes nothing unless a null
        // was somehow stored.
        if (null != listener)
        {
            checkListener(listener);
        }

        targets.remove(listener);
    }

    /**
     * Clear CCLEventSupport from the list of EventListeners.
     */
    public void clear()
    {
        targets.clear();
    }

    /**
     * Package accessable instance to allow package classes to get
     * the array of current EventListeners.
     * @returns array of EventListenes for object's that have been added to
     * this object.
     */
    EventListener[] getListeners()
    {
        // A snapshot is taken, so listeners added or removed during a multicast affect only later
        // calls.
        EventListener[] listenerArray = (EventListener[]) targets.toArray(new EventListener[0]);

        return listenerArray;
    }

    /** Dumps the current list of Listeners to stdout.
     * <pre>
     * -------------------------------------------------
     * Listeners of type: com.norbevia.ccl4j.util.CCLEventSupport$EventSink
     * -------------------------------------------------
     * com.norbevia.ccl4j_1_0_0.junit.CCLEventSupportTest$EventSinkImpl@9041544
     * com.norbevia.ccl4j_1_0_0.junit.CCLEventSupportTest$EventSinkImpl@24999334
     * com.norbevia.ccl4j_1_0_0.junit.CCLEventSupportTest$EventSinkImplEx@27231047
     * com.norbevia.ccl4j_1_0_0.junit.CCLEventSupportTest$EventSinkImplEx@21745176
     * com.norbevia.ccl4j_1_0_0.junit.CCLEventSupportTest$EventSinkImplEx@11959233
     * -------------------------------------------------
     * </pre>
     */

    public void dumpListeners()
    {
        StringWriter dump = new StringWriter();
        PrintWriter writer = new PrintWriter(dump, true);

        writer.println("-------------------------------------------------");
        writer.println("Listeners of type: " + listenerType.getName());
        writer.println("-------------------------------------------------");
        EventListener[] listeners = getListeners();

        // Write out the Listener name and identity hash, so you can match up
        // against any messages...
        for (int n = 0; n < listeners.length; n++)
        {
            EventListener listenerImpl = listeners[n];
            String name = listenerImpl.getClass().getName();

            writer.println(name+"@"+System.identityHashCode(listenerImpl));
        }

        writer.println("-------------------------------------------------");

        System.out.print(dump.toString());
    }

    private class MulticastHandler implements InvocationHandler
    {
        MulticastHandler()
        {
        }

        public Object invoke(Object proxy,
                             Method method,
                             Object[] args)
                throws Throwable
        {
            // equals, hashCode and toString are answered by the proxy itself, which is equal only
            // to itself; they are not events to multicast.
            if (method.getDeclaringClass() == Object.class)
            {
                if (method.getName().equals("equals"))
                {
                    return Boolean.valueOf(proxy == args[0]);
                }
                if (method.getName().equals("hashCode"))
                {
                    return Integer.valueOf(System.identityHashCode(proxy));
                }
                return listenerType.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            }

            EventListener[] listeners = getListeners();

            int n = 0;

            // The counter advances only after a successful call. Any exception thrown by a
            // listener leaves the loop and skips the remaining listeners.
            while (n < listeners.length)
            {
                try
                {
                    // Method.invoke wraps listener exceptions in InvocationTargetException; the
                    // listener's own exception is unwrapped and thrown on to the caller.
                    method.invoke(listeners[n], args);
                    n++;
                }
                catch (InvocationTargetException ite)
                {
                    throw ite.getCause();
                }
            }

            // Always returns null. Listener methods returning a primitive would fail at the proxy
            // on unboxing, so only void (or object) returns fit.
            return null;
        }
    }


}
