package com.norbevia.ccl4j.logging;

/**
 * A debug logger: messages at numbered levels, and a test per level that tells whether writing
 * one is worth the work of building it.
 */
public interface ICCLDebugLogging
{
	/**
	 * Callers test this before building a costly message text, so no work is spent on a level that
	 * is off.
	 */
	public boolean debug_enabled(int nIPFLevel);

	public void debug(int nIPFLevel,String sMsg);

	public void debug(int nIPFLevel,String sMsg,Throwable th);

	public boolean debug1_enabled();

	public void debug1(String sMsg);

	public void debug1(String sMsg,Throwable th);

	public boolean debug2_enabled();

	public void debug2(String sMsg);

	public void debug2(String sMsg,Throwable th);

	public boolean debug3_enabled();

	public void debug3(String sMsg);

	public void debug3(String sMsg,Throwable th);

	public boolean debug4_enabled();

	public void debug4(String sMsg);

	public void debug4(String sMsg,Throwable th);

	public boolean debug5_enabled();

	public void debug5(String sMsg);

	public void debug5(String sMsg,Throwable th);
}
