package com.norbevia.ccl4j.logging;

/**
 * An object that takes the loggers of whoever creates or registers it, such as the
 * CCLResourceManager for its loaders and resources.
 */
public interface ICCLLoggable
{
	/**
	 * Called by the creator or registrar, so the object logs where that one does.
	 */
	public void setLoggers(ICCLServiceAuditLogging logService,ICCLDebugLogging logDebug);
}
