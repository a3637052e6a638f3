/*
 * Tests CCLEventBroadcaster, which calls subscriber methods named at subscription for each posted
 * event, on a thread other than the poster's. Recorder collects delivered parameters under a lock
 * and lets a test wait for a count. The wait is bounded, so a lost event shows up as a short list
 * rather than a hang. The tests cover ordering, many create-subscribe-post-shutdown cycles,
 * routing by event name, a throwing subscriber, unsubscribing, non-public subscriber classes and
 * the file timestamp detector.
 */
package com.norbevia.ccl4j_alpha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.Fixtures;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CCLEventBroadcasterTest
{
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Public subscriber whose two methods take (String, Object) and are passed to subscribeToEvent
     * by name.
     */
    public static class Recorder
    {
        final List vParams = new ArrayList();
        /**
         * Last delivering thread, written under the vParams lock; the test reads it after await
         * has locked the same object.
         */
        Thread _thrdDelivery = null;

        public void onEvent(String sEvent, Object param)
        {
            synchronized (vParams)
            {
                _thrdDelivery = Thread.currentThread();
                vParams.add(param);
                // Wakes any await that is waiting for more parameters.
                vParams.notifyAll();
            }
        }

        public void onFailingEvent(String sEvent, Object param)
        {
            // Lets a test show that one subscriber's exception does not stop delivery to the
            // others.
            throw new IllegalStateException("subscriber failed");
        }

        /**
         * Waits in 50 ms slices until nCount parameters have arrived or 5000 ms have passed, then
         * returns a copy made under the lock, so later deliveries cannot change what the caller
         * asserts on.
         */
        List await(int nCount) throws InterruptedException
        {
            long nEnd = System.currentTimeMillis() + 5000;
            synchronized (vParams)
            {
                while (vParams.size() < nCount && System.currentTimeMillis() < nEnd)
                {
                    vParams.wait(50);
                }
                return new ArrayList(vParams);
            }
        }
    }

    @Test(timeout = 30000)
    public void everyEventPostedRightAfterSubscribingArrivesInOrderOnTheBroadcastThread() throws Exception
    {
        CCLEventBroadcaster eb = new CCLEventBroadcaster();
        Recorder rec = new Recorder();
        eb.subscribeToEvent(rec, "tick", "onEvent");
        List vExpected = new ArrayList();
        for (int i = 0; i < 1000; i++)
        {
            eb.eventHasOccurred("tick", Integer.valueOf(i));
            vExpected.add(Integer.valueOf(i));
        }

        assertEquals(vExpected, rec.await(1000));
        // Delivery must happen on a thread other than the test's.
        assertNotSame(Thread.currentThread(), rec._thrdDelivery);
        eb.shutdown();
    }

    @Test(timeout = 30000)
    public void subscribingNeverHangsAndEachBroadcasterDeliversItsEvent() throws Exception
    {
        // Many short-lived broadcasters must each deliver their one event; the 30-second timeout
        // catches a subscribe or shutdown that hangs.
        for (int i = 0; i < 300; i++)
        {
            CCLEventBroadcaster eb = new CCLEventBroadcaster();
            Recorder rec = new Recorder();
            eb.subscribeToEvent(rec, "tick", "onEvent");
            eb.eventHasOccurred("tick", "turn " + i);
            assertEquals("turn " + i, rec.await(1).get(0));
            eb.shutdown();
        }
    }

    @Test(timeout = 30000)
    public void eventsReachOnlySubscribersOfTheirNameAndAFailingSubscriberStopsNoOther() throws Exception
    {
        CCLEventBroadcaster eb = new CCLEventBroadcaster();
        Recorder recFailing = new Recorder();
        Recorder recTick = new Recorder();
        Recorder recTock = new Recorder();
        eb.subscribeToEvent(recFailing, "tick", "onFailingEvent");
        eb.subscribeToEvent(recTick, "tick", "onEvent");
        eb.subscribeToEvent(recTock, "tock", "onEvent");

        // What the broadcaster prints while delivering is captured and must include the failing
        // subscriber's message.
        String sPrinted = Fixtures.capturePrinted(() ->
        {
            eb.eventHasOccurred("tick", "1");
            eb.eventHasOccurred("tock", "2");
            try
            {
                // recTick still receives "1" although recFailing, subscribed first to the same
                // name, threw; each name reaches only its own subscribers.
                assertEquals(Arrays.asList(new Object[] {"1"}), recTick.await(1));
                assertEquals(Arrays.asList(new Object[] {"2"}), recTock.await(1));
            }
            catch (InterruptedException ex)
            {
                throw new RuntimeException(ex);
            }
        });
        assertTrue(sPrinted, sPrinted.indexOf("subscriber failed") > -1);

        // After both tick subscribers leave, "3" reaches no one, while tock keeps delivering.
        eb.unsubscribeToEvent(recFailing, "tick");
        eb.unsubscribeToEvent(recTick, "tick");
        eb.eventHasOccurred("tick", "3");
        eb.eventHasOccurred("tock", "4");
        assertEquals(Arrays.asList(new Object[] {"2", "4"}), recTock.await(2));
        assertEquals(Arrays.asList(new Object[] {"1"}), recTick.await(1));
        eb.shutdown();
        try
        {
            // This call follows shutdown and names a method that Recorder lacks; it must throw
            // CCLRuntimeException.
            eb.subscribeToEvent(recTick, "tick", "noSuchMethod");
            fail();
        }
        catch (CCLRuntimeException ex)
        {
        }
    }

    @Test(timeout = 30000)
    public void aSubscriberWhoseClassIsNotPublicIsNotified() throws Exception
    {
        CCLEventBroadcaster eb = new CCLEventBroadcaster();
        Recorder rec = new Recorder();
        // The fixture wraps the lambda in a subscriber whose class is not public; its onEvent must
        // still be called.
        eb.subscribeToEvent(Fixtures.privateSubscriber((sEvent, param) -> rec.onEvent((String) sEvent, param)), "tick", "onEvent");

        eb.eventHasOccurred("tick", "hello");

        assertEquals(Arrays.asList(new Object[] {"hello"}), rec.await(1));
        eb.shutdown();
    }

    @Test
    public void fileChangedDetectorReportsEachNewerTimestampOnce() throws Exception
    {
        File f = new File(_tmp.getRoot(), "watched.txt");
        CCLEventBroadcaster.FileChangedDetector detector = new CCLEventBroadcaster.FileChangedDetector(f.getPath());

        // The file does not exist yet, so no change is reported.
        assertFalse(detector.hasEventHappened());
        Fixtures.write(f, "x");
        // Creating the file is reported once; an immediate second check sees the same timestamp
        // and reports nothing.
        assertTrue(detector.hasEventHappened());
        assertFalse(detector.hasEventHappened());
        // A timestamp 5 seconds later counts as newer and is reported again.
        f.setLastModified(f.lastModified() + 5000);
        assertTrue(detector.hasEventHappened());
    }
}
