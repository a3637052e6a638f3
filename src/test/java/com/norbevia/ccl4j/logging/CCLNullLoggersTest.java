/*
 * Checks the null loggers: the debug logger prints nothing and reports its levels disabled, while
 * the audit logger prints each message code or error text behind its class name, followed by the
 * cause's stack trace.
 */
package com.norbevia.ccl4j.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.ccl4j.Fixtures;
import com.norbevia.ccl4j.message.CCLMsgParam;

import org.junit.Test;

public class CCLNullLoggersTest
{
    @Test
    public void theDebugLoggerLogsNothingAndTheAuditLoggerPrintsTheMessage()
    {
        ICCLDebugLogging logDebug = CCLNullDebugLogger.getNullLogger();
        ICCLServiceAuditLogging logService = CCLNullServiceAuditLogger.getNullLogger();

        // Standard output and standard error are captured into one text.
        String sPrinted = Fixtures.capturePrinted(() ->
        {
            logDebug.debug(1, "hidden", new Exception());
            logDebug.debug3("hidden");
            logService.systemMessage("CODE-1", new CCLMsgParam[] {new CCLMsgParam("p", "param value")});
            logService.errorText("it broke", new IllegalStateException("the cause"));
        });

        assertFalse(logDebug.debug_enabled(1) || logDebug.debug5_enabled());
        // The expected text is built with the platform line separator, since the printed lines end
        // with it.
        String sNL = System.getProperty("line.separator");
        assertTrue(sPrinted, sPrinted.startsWith("CCLNullServiceAuditLogger: CODE-1" + sNL
            + "CCLNullServiceAuditLogger: it broke" + sNL + "java.lang.IllegalStateException: the cause"));
        assertEquals(-1, sPrinted.indexOf("hidden"));
        // Only the message code is printed, never its parameters.
        assertEquals(-1, sPrinted.indexOf("param value"));
    }
}
