package com.norbevia.ccl4j.resource;

import java.util.Locale;

/**
 * What a resource loader fills: a resource for one locale that takes strings.
 */
public interface ICCLResourceToLoad
{
    /**
     * The locale whose strings the loader is to add.
     */
    public Locale getLocale();

    /**
     * Adds a string; one whose id is already there is refused.
     */
    public void addString(CCLResource.ResourceString rs) throws CCLResource.StringAlreadyPresentException;
}
