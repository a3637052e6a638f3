package com.norbevia.ccl4j_alpha.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLFileUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Within the same process, a fast simple event broadcasting mechanism. Deliver
 * an event and a optional parameter to subscribers of that event. Failure
 * to send the event to one subscriber does not halt the notification to the
 * other subscribers. 
 */

public class CCLEventBroadcaster
{



  /**
   * An interface that can be implemented to detect whether an event has occurred between calls.
   */
  public interface EventDetector
  {
    public boolean hasEventHappened();
  }



  /*
   * An implementation of EventDetector for detecting a modified Date on a file.
   */
  public static class FileChangedDetector implements EventDetector
  {

    /**
     * -1 means no timestamp has been seen yet, so the first time an existing file is found, any
     * real modification time (0 or more) counts as a change.
     */
    private long _nLastModified = -1;
    private String _sFilepath = null;
    private File _file = null;
    
    /**
     * Construct a FileChangedDetector for the passed in filepath.
     *
     * @param sFilepath the filepath of the file to detect a change for.
     */
    public FileChangedDetector(String sFilepath)
    {
      CCLCheck.validString(sFilepath);
      _sFilepath = CCLFileUtils.getNicePath(sFilepath);
      File f = new File(_sFilepath);
      // If the file already exists, its current time becomes the baseline, so only later
      // modifications are reported. A file that is missing at this point is reported on the first
      // check after it appears.
      if (f.exists())
      {
        _file = f;
        _nLastModified = _file.lastModified();
      }
    }

    
    public boolean hasEventHappened()
    {
      //
      // If have not found the file yet, try and see if it was created since the last check...
      //
      
      boolean bRet = false;
      // Only the existence of the file is cached. Once found, the same File is polled even if the
      // file is later deleted; lastModified then returns 0, which never exceeds the stored time.
      if (_file == null)
      {
        File f = new File(_sFilepath);
        if (f.exists())
        {
          _file = f;
        }
      }

      if (_file != null)
      {
        long nLastModified = _file.lastModified();
        // The check is strictly greater, so a rewrite within the file system's timestamp
        // resolution is not seen. A timestamp that moves backwards is also ignored.
        if (nLastModified > _nLastModified)
        {
          bRet = true;
          _nLastModified = nLastModified;
        }
      }
      return bRet;
    }
    
  }

  /**
   * An object encapsulating an event that has occurred. Members of this class are set when a particular
   * event is made and then used when notifying all the subscribed object subscribers.
   */
  private static final class Event
  {
    private String _sEvent;
    private Object _param;

    /**
     * Construct a new event from the passed in event name and parameter.
     *
     * @param sEvent the name of the event that has occurred.
     * @param param an optional parameter describing the event.
     */
    public Event(String sEvent, Object param)
    {
      _sEvent = sEvent;
      _param = param;
    }
  }

  /**
   * An object encapsulating an event subscription which is described by the subscribed object, the
   * subscribed event and the subscribed object's method used for delivery. If the message
   * delivery fails, the exception is caught and printed out but delivery is otherwise uninterrupted.
   */
  private static final class EventSubscription
  {
    private Object _subscriber;
    private String _sEvent;
    private String _sMethodName;
    private Method _meth;

    /**
     * The two parameter types are exact. A callback declared with any other types, even compatible
     * ones, is not found.
     */
    private static final Class _clsString = String.class;
    private static final Class _clsObject = Object.class;
    private static final Class _vCallbackParameters[] = {_clsString, _clsObject};

    /**
     * Construct a EventSubscription object.
     *
     * @param subscriber the notification recipient of the event notification.
     * @param sEvent the name of the event that the subscriber recipient wishes notification of.
     * @param sMethodName the name of the method taking two parameters (String, Object) which will be used for notification delivery.
     */
    public EventSubscription(Object subscriber, String sEvent, String sMethodName)
    {
      if (subscriber == null)
      {
        throw new CCLRuntimeException("subscribing with <null> event subscriber");
      }
      if (sEvent == null)
      {
        throw new CCLRuntimeException("subscribing with <null> event");
      }
      if (sMethodName == null)
      {
        throw new CCLRuntimeException("subscribing with <null> method name");
      }

      _subscriber = subscriber;
      _sEvent = sEvent;
      _sMethodName = sMethodName;

      try
      {
        Class clsSubs = subscriber.getClass();
        Class clsToUse = clsSubs;
        // Search the class hierarchy for a declared method of any visibility
        while (clsToUse != null)
        {
          try
          {
            _meth = clsToUse.getDeclaredMethod(sMethodName, _vCallbackParameters);
            clsToUse = null;
          }
          catch (NoSuchMethodException ex)
          {
            clsToUse = clsToUse.getSuperclass();
          }
        }
        // Reached when no class up to Object declares the method. This exception is caught below
        // and rewrapped with the subscription details.
        if (_meth == null)
        {
          throw new CCLRuntimeException("could not find method '" + sMethodName + "(String, Object)'");
        }
        // A public method of a class that is not public itself, such as an anonymous or private
        // nested class, can only be called once made accessible.
        if (Modifier.isPublic(_meth.getModifiers()))
        {
          _meth.setAccessible(true);
        }
      }
      catch (Exception ex)
      {
        throw new CCLRuntimeException(ex, "subscribing object='" + subscriber + "' to event='" + sEvent + "' using method='" + sMethodName + "'");
      }
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer();
      sb.append("CCL EventSubscription");
      sb.append(" subscribing object='").append(_subscriber).append("'");
      sb.append(" event='").append(_sEvent).append("'");
      sb.append(" method='").append(_sMethodName).append("'");
      return sb.toString();
    }

    /**
     * Get the object being used for notification delivery.
     *
     * @return the notification recipient of the event notification.
     */
    public Object getSubscriber()
    {
      return _subscriber;
    }

    /**
     * Get the name of the event for which the subscriber recipient wishes notification of.
     *
     * @return the name of the event for which the subscriber recipient wishes notification of.
     */
    public String getEvent()
    {
      return _sEvent;
    }

    /**
     * Notify the recipient of the passed in event only if the event matches the subscribed event.
     *
     * If the notification fails for any reason (for example the method used for notification
     * is not accessible) then the error is caught and written to System.out
     * along with the stack trace.
     *
     * @param evt the event to be delivered.
     */
    public void notifyIfRequired(Event evt)
    {
      // Event names match by exact, case-sensitive string equality. There is no wildcard.
      if (_sEvent.equals(evt._sEvent))
      {
        sendNotification(evt);
      }
    }

    /**
     * Notify the recipient of the passed in event.
     *
     * If the notification fails for any reason (for example the method used for notification
     * is not accessible) then the error is caught and written to System.out
     * along with the stack trace.
     *
     * @param evt the event to be notified.
     */
    public void sendNotification(Event evt)
    {
      boolean bFailedToExecute = false;
      boolean bFailedToInvoke = false;
      Exception exFailure = null;

      try
      {
        Object vArgs[] = new Object[2];
        vArgs[0] = evt._sEvent;
        vArgs[1] = evt._param;
        // A method that is not public can fail here with IllegalAccessException. That case is
        // reported, not thrown.
        _meth.invoke(_subscriber, vArgs);
      }
      catch (IllegalAccessException ex)
      {
        bFailedToInvoke = true;
        exFailure = ex;
      }
      catch (IllegalArgumentException ex)
      {
        bFailedToInvoke = true;
        exFailure = ex;
      }
      catch (InvocationTargetException ex)
      {
        // A failure inside the subscriber's own method arrives wrapped here. Only the printed
        // stack trace shows the real cause.
        bFailedToExecute = true;
        exFailure = ex;
      }
      catch (Exception ex)
      {
        bFailedToExecute = true;
        exFailure = ex;
      }

      // Failures are printed and never rethrown, so one bad subscriber does not stop delivery to
      // the rest.
      if (bFailedToInvoke || bFailedToExecute)
      {
        System.out.println("Event failed to notify " + toString());
        exFailure.printStackTrace();
      }
    }
  }

  private boolean _bInitialized = false;

  private Object _syncBroadcastThreadObject = new Object();
  private Object _syncDetectorThreadObject = new Object();
  private Object _syncEventListObject = new Object();

  /**
   * This list is its own lock. Subscribing, unsubscribing, shutdown and the broadcast loop all
   * synchronize on it, so subscription changes wait until a batch has finished delivering.
   */
  private ArrayList _vSubscriptions = new ArrayList();
  private ArrayList _vEvents = new ArrayList();

  private BroadcastThread _thrdBroadcast = null;
  private DetectorThread _thrdDetector = null;

  /**
   * Basic template class for worker threads used by the CCLEventBroadcaster class.
   */
  private static class WorkThread extends Thread
  {
    boolean _bKeepRunning = true;
    /**
     * A shared monitor used both to wake the thread and, at startup, to signal readiness back to
     * the creator.
     */
    Object _syncThreadObject = null;

    /**
     * Construct the worker thread with an already created object.
     */
    WorkThread(Object syncObject)
    {
      _syncThreadObject = syncObject;
    }

    protected boolean keepRunning() { return _bKeepRunning; }

    /**
     * Tell the worker thread to stop execution.
     * Subclasses should override this method to do additional termination work but the parent should be called.
     */
    public void stopThread()
    {
      // The flag is set before notifying, so the woken thread sees false and leaves its loop
      // instead of doing another pass.
      _bKeepRunning = false;
      synchronized (_syncThreadObject)
      {
        _syncThreadObject.notify();
      }
    }
  }

  /**
   * A worker thread intended for detecting events using EventDetector objects.
   */
  private final static class DetectorThread extends WorkThread
  {
    public DetectorThread(Object syncObject)
    {
      super(syncObject);
    }

    public void run()
    {
      try
      {
        while (keepRunning())
        {
          synchronized (_syncThreadObject)
          {
            // Waits with no condition check. A notify sent while the thread is not yet waiting is
            // lost.
            _syncThreadObject.wait();
          }
          if (keepRunning())
          {
            // no detection work is performed yet
          }
        }
      }
      catch (Exception ex)
      {
        System.out.println("CCLEventBroadcaster.DetectorThread thread exception:");
        ex.printStackTrace();
      }
    }
  }

  /**
   * A worker thread responsible for broadcasting events to subscribed notification recipients.
   */
  private final static class BroadcastThread extends WorkThread
  {
    CCLEventBroadcaster _eb = null;
    public BroadcastThread(Object syncObject, CCLEventBroadcaster eb)
    {
      super(syncObject);
      _eb = eb;
    }

    public void run()
    {
      Event evt = null;
      try
      {
        synchronized (_syncThreadObject)
        {
          // Wakes the subscribing thread that is blocked in wait() until this thread has started.
          _syncThreadObject.notify();
        }

        while (keepRunning())
        {
          synchronized (_syncThreadObject)
          {
            // Waits only while nothing is queued, so events posted while a pass is running, or
            // before this thread started, are taken by the next pass without another notify.
            if (keepRunning() && _eb._vEvents.isEmpty())
              _syncThreadObject.wait();
          }
          if (keepRunning())
          {
            ArrayList vEvents = null;
            synchronized (_eb._syncEventListObject)
            {
              // Take the pending events and start a fresh queue
              vEvents = _eb._vEvents;
              // Swapping in a new list lets producers keep adding while this batch is delivered
              // outside the event-list lock.
              _eb._vEvents = new ArrayList();
            }

            // Delivery is in queue order: for each event, every subscription is visited in the
            // order it was added.
            synchronized (_eb._vSubscriptions)
            {
              for (int i = 0; i < vEvents.size(); i++)
              {
                evt = (Event)vEvents.get(i);
                notifySubscribers(evt);
              }
            }
          }
        }
      }
      catch (Exception ex)
      {
        System.out.println("Event thread exception:");
        ex.printStackTrace();
      }
    }

    private void notifySubscribers(Event evt)
    {
      for (int i = 0; i < _eb._vSubscriptions.size(); i++)
      {
        EventSubscription subs = (EventSubscription)_eb._vSubscriptions.get(i);
        try
        {
          subs.notifyIfRequired(evt);
        }
        catch (Exception ex)
        {
          // Event has no toString override, so this prints the default object identity, not the
          // event name.
          System.out.println("Event notification threw exception notifying subscriber '" + subs.toString() + "' of event '" + evt.toString() + "'");
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Stop any worker threads.
   */
  public void shutdown()
  {
    // Threads are asked to stop but are not joined. Events still queued when the broadcast thread
    // exits are never delivered.
    synchronized (_vSubscriptions)
    {
      if (_thrdBroadcast != null)
      {
        _thrdBroadcast.stopThread();
      }
      if (_thrdDetector != null)
      {
        _thrdDetector.stopThread();
      }
    }
  }

  /**
   *  Signal to the broadcaster that a particular event has occurred and should be delivered hence forth.
   *
   *  @param sEvent the event that occurred.
   *  @param paramEvent the optional parameter describing the event.
   */
  public void eventHasOccurred(String sEvent, Object paramEvent)
  {
    // A null name is accepted here. During delivery it fails the equals check in every
    // subscription, so such an event reaches no subscriber.
    Event evt = new Event(sEvent, paramEvent);

    synchronized (_syncEventListObject)
    {
      _vEvents.add(evt);
    }

    synchronized (_syncBroadcastThreadObject)
    {
      // Without a started broadcast thread this notify has no effect. The event stays queued until
      // a thread exists, and its first pass takes it.
      _syncBroadcastThreadObject.notify();
    }
  }

  /**
   *  Subscribe to an event, the method passed in will be invoked when
   *  the event happens.
   *
   * @param subscriber the object that needs to be notified of the event.
   * @param sEvent the event in question.
   * @param sMethodName the name of the method to invoke.  This method MUST be public, accept two parameters,
   *  the first of type String and the second of type Object.
   *
   */
  public void subscribeToEvent(Object subscriber, String sEvent, String sMethodName)
  {
    // Creating the subscription runs the reflective method lookup first, so a bad method name
    // fails before anything is registered.
    EventSubscription subs = new EventSubscription(subscriber, sEvent, sMethodName);

    synchronized (_vSubscriptions)
    {
      _vSubscriptions.add(subs);
    }

    // The null check and thread creation are under the lock, so two concurrent first
    // subscriptions start only one broadcast thread.
    synchronized (_syncBroadcastThreadObject)
    {
      if (_thrdBroadcast == null)
      {
        _thrdBroadcast = new BroadcastThread(_syncBroadcastThreadObject, this);
        try
        {
          // The thread is started while this lock is held, so its start-up notify cannot come
          // before this wait begins. An interrupt ends the wait and is kept for the caller.
          _thrdBroadcast.start();
          _syncBroadcastThreadObject.wait(); // wait until event thread fully inits
          Thread.sleep(10); // a bit of wait to synchronize
        }
        catch (InterruptedException iex)
        {
          Thread.currentThread().interrupt();
        }
      }
    }

  }

  /**
   *  Remove a subscription to an event.
   *
   * @param subscriber the object that needs to be notified of the event.
   * @param sEvent the event in question.
   *
   */
  public void unsubscribeToEvent(Object subscriber, String sEvent)
  {
    if (subscriber == null)
    {
      throw new CCLRuntimeException("unsubscribing using <null> subscriber");
    }

    if (sEvent == null)
    {
      throw new CCLRuntimeException("unsubscribing using <null> event");
    }

    synchronized (_vSubscriptions)
    {
      // Iterates backwards so removal by index does not skip elements. All matching entries are
      // removed, including duplicates.
      for (int i = _vSubscriptions.size() - 1; i >= 0; i--)
      {
        EventSubscription subs = (EventSubscription)_vSubscriptions.get(i);

        // Subscribers are compared by identity (==), not equals, so only the very same object
        // unsubscribes.
        if ((subs.getSubscriber() == subscriber) && (subs.getEvent().equals(sEvent)))
        {
          _vSubscriptions.remove(i);
        }
      }
    }
  }
}
