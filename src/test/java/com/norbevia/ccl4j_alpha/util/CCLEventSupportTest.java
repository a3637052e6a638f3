/*
 * Tests CCLEventSupport, which holds listeners of one EventListener interface and hands out a
 * proxy implementing that interface. A call on the proxy is forwarded to each registered listener
 * in the order they were added. The tests cover duplicate adds, removal and clearing, the proxy's
 * own Object methods, listener exceptions, type checks in add and create, and the listener dump.
 */
package com.norbevia.ccl4j_alpha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.Fixtures;
import com.norbevia.ccl4j.exceptions.CCLIllegalArgumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CCLEventSupportTest
{
    /**
     * The listener interface used in most tests.
     */
    public interface Sink extends EventListener
    {
        void onEvent(String sEvent);
    }

    /**
     * An EventListener that is not a Sink, used to show that add refuses listeners of the wrong
     * interface.
     */
    public interface OtherSink extends EventListener
    {
    }

    /**
     * Declares a checked IOException, so the test can see whether it passes through the proxy
     * unwrapped.
     */
    public interface DataSink extends EventListener
    {
        void onData(String sData) throws IOException;
    }

    /**
     * Each recorder adds "name:event" to the shared list, so the list records which listener ran
     * and in what order.
     */
    private static Sink recorder(final String sName, final List vCalls)
    {
        return new Sink()
        {
            public void onEvent(String sEvent)
            {
                vCalls.add(sName + ":" + sEvent);
            }
        };
    }

    @Test
    public void oneCallOnTheProxyReachesEveryListenerInOrder()
    {
        List vCalls = new ArrayList();
        CCLEventSupport es = CCLEventSupport.create(Sink.class);
        Sink first = recorder("first", vCalls);
        Sink second = recorder("second", vCalls);
        es.add(first);
        es.add(second);
        // Adding first again does not register it twice; only one "first:go" appears.
        es.add(first);

        ((Sink) es.getFiringProxy()).onEvent("go");
        assertEquals(Arrays.asList(new String[] {"first:go", "second:go"}), vCalls);

        // After remove only second hears "again"; after clear the "nobody" call reaches no
        // listener.
        es.remove(first);
        ((Sink) es.getFiringProxy()).onEvent("again");
        es.clear();
        ((Sink) es.getFiringProxy()).onEvent("nobody");
        assertEquals(Arrays.asList(new String[] {"first:go", "second:go", "second:again"}), vCalls);
    }

    @Test
    public void theProxyAnswersEqualsAndHashCodeItselfWithoutCallingListeners()
    {
        List vCalls = new ArrayList();
        CCLEventSupport es = CCLEventSupport.create(Sink.class);
        es.add(recorder("first", vCalls));
        // equals, hashCode and toString are answered by the proxy itself; vCalls stays empty,
        // which shows that no listener was called for them.
        Object proxy = es.getFiringProxy();
        Set set = new HashSet();
        set.add(proxy);

        assertTrue(set.contains(proxy));
        assertTrue(proxy.equals(proxy));
        // A proxy from another support instance is not equal to this one.
        assertFalse(proxy.equals(CCLEventSupport.create(Sink.class).getFiringProxy()));
        // toString is expected to give the interface name followed by "@".
        assertTrue(proxy.toString(), proxy.toString().startsWith(Sink.class.getName() + "@"));
        assertTrue(vCalls.isEmpty());
    }

    @Test
    public void aListenersExceptionReachesTheCallerAsItselfAndStopsTheLoop() throws Exception
    {
        final List vCalls = new ArrayList();
        CCLEventSupport es = CCLEventSupport.create(DataSink.class);
        es.add(new DataSink()
        {
            public void onData(String sData) throws IOException
            {
                // This listener always throws: a checked IOException for "io", an unchecked
                // IllegalStateException otherwise.
                if (sData.equals("io")) throw new IOException("disk full");
                throw new IllegalStateException("bad state");
            }
        });
        es.add(new DataSink()
        {
            public void onData(String sData)
            {
                vCalls.add(sData);
            }
        });

        try
        {
            ((DataSink) es.getFiringProxy()).onData("io");
            fail();
        }
        catch (IOException ex)
        {
            assertEquals("disk full", ex.getMessage());
        }
        try
        {
            ((DataSink) es.getFiringProxy()).onData("other");
            fail();
        }
        catch (IllegalStateException ex)
        {
            assertEquals("bad state", ex.getMessage());
        }
        // The second listener never ran, so a listener's exception ends the loop over listeners.
        assertTrue(vCalls.isEmpty());
    }

    @Test
    public void listenerTypesAreChecked()
    {
        CCLEventSupport es = CCLEventSupport.create(Sink.class);
        try
        {
            // A listener of another interface is refused with CCLIllegalArgumentException.
            es.add(new OtherSink() { });
            fail();
        }
        catch (CCLIllegalArgumentException ex)
        {
        }
        try
        {
            // create refuses a type that is not a listener interface.
            CCLEventSupport.create(String.class);
            fail();
        }
        catch (CCLIllegalArgumentException ex)
        {
        }
        // Removing null is expected to return without throwing.
        es.remove(null);
    }

    @Test
    public void dumpListenersPrintsTheTypeAndEachListener()
    {
        CCLEventSupport es = CCLEventSupport.create(Sink.class);
        Sink sink = recorder("x", new ArrayList());
        es.add(sink);

        // The dump is expected to name the listener type and each listener as class name, "@" and
        // identity hash code.
        String sPrinted = Fixtures.capturePrinted(() -> es.dumpListeners());

        assertTrue(sPrinted, sPrinted.indexOf("Listeners of type: " + Sink.class.getName()) > -1);
        assertTrue(sPrinted, sPrinted.indexOf(sink.getClass().getName() + "@" + System.identityHashCode(sink)) > -1);
    }
}
