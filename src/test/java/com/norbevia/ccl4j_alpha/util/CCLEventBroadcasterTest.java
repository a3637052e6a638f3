package com.norbevia.ccl4j_alpha.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CCLEventBroadcasterTest
{
    public static class Recorder
    {
        final List vParams = new ArrayList();
        Thread _thrdDelivery = null;

        public void onEvent(String sEvent, Object param)
        {
            synchronized (vParams)
            {
                _thrdDelivery = Thread.currentThread();
                vParams.add(param);
                vParams.notifyAll();
            }
        }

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
        assertNotSame(Thread.currentThread(), rec._thrdDelivery);
        eb.shutdown();
    }

    @Test(timeout = 30000)
    public void subscribingNeverHangsAndEachBroadcasterDeliversItsEvent() throws Exception
    {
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
}
