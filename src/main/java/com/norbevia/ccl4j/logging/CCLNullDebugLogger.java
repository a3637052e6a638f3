package com.norbevia.ccl4j.logging;

//===================================================================
// This class acts as a NULL logger: it accepts the logger interface
// but it doesn't do anything. It is "thread safe" since no state
// information is kept.
//
public final class CCLNullDebugLogger
	implements ICCLDebugLogging
{
	//===================================================================
	// Variables (no state information is kept).
	//

	private static CCLNullDebugLogger _singleton = new CCLNullDebugLogger();

	
	
	//===================================================================
	// Shared instance.
	//
	
	public static CCLNullDebugLogger getNullLogger()
	{
		// The same instance is returned on every call, so callers may compare against it to detect
		// that logging is off.
		return _singleton;
	}
	
	
	
	//===================================================================
	// Logger method definitions (provide empty methods for all, so they
	// do nothing).
	//
	
	public boolean debug_enabled(int nIPFLevel)
	{
		// Always false, so callers that test this before building a message skip the formatting
		// work entirely.
		return false;
	}

	/**
	 * Every logging method ignores its arguments, including null messages and throwables, and
	 * never throws.
	 */
	public void debug(int nIPFLevel,String sMsg)
	{
		return;
	}

	public void debug(int nIPFLevel,String sMsg,Throwable th)
	{
		return;
	}


    public boolean debug1_enabled()
    {
    	return false;
    }
    
	public void debug1(String sMsg)
    {
    	return;
    }
	
	public void debug1(String sMsg,Throwable th)
	{
		return;
	}
	
	
    public boolean debug2_enabled()
    {
    	return false;
    }
    
    public void debug2(String sMsg)
    {
    	return;
    }
	
    public void debug2(String sMsg,Throwable th)
    {
    	return;
    }
    

    public boolean debug3_enabled()
    {
    	return false;
    }
    
  	public void debug3(String sMsg)
    {
    	return;
    }
	
	public void debug3(String sMsg,Throwable th)
	{
		return;
	}
	

    public boolean debug4_enabled()
    {
    	return false;
    }
    
  	public void debug4(String sMsg)
    {
    	return;
    }
	
	public void debug4(String sMsg,Throwable th)
	{
		return;
	}

	
    public boolean debug5_enabled()
    {
    	return false;
    }
    
  	public void debug5(String sMsg)
    {
    	return;
    }
		
	public void debug5(String sMsg,Throwable th)
	{
		return;
	}
	
	
	
	
} // class CCLNullDebugLogger


// end of source file
