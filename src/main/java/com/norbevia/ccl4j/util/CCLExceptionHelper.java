package com.norbevia.ccl4j.util;

import com.norbevia.ccl4j.exceptions.ICCLExceptionHandling;
import com.norbevia.ccl4j.resource.CCLResource;

/**
 * Exception utilities.
 */
public final class CCLExceptionHelper
{
    /** utility class private constructor */
    private CCLExceptionHelper()
    {
    }

    /**
     * Prints the stack trace to standard error. A CCL exception's messages are localized through
     * res when one is given; with res null they print in their debug form.
     */
    public static void printLocalizedStackTrace(Throwable th, CCLResource res)
    {
        // A CCL exception without res falls to the plain trace, which shows its codes in debug
        // form.
        if (res != null && th instanceof ICCLExceptionHandling)
        {
            ((ICCLExceptionHandling) th).printStackTrace(System.err, res);
        }
        else
        {
            // th must not be null.
            th.printStackTrace();
        }
    }
}
