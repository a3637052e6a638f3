package com.norbevia.ccl4j.resource;

/**
 * One link of a resource manager's loader chain: it fills a resource with strings and tells
 * whether what it loaded before has changed since.
 */
public interface ICCLResourceLoader
{
    /**
     * Called once when the loader is added to the manager.
     */
    public void prepare(ICCLResourceManager resmgr);

    /**
     * True when the source of a previous load has changed since.
     */
    public boolean needsReload(ICCLResourceToLoad res, CCLResource.LoadHandle hPreviousLoad);

    /**
     * Loads the strings into the resource; hPreviousLoad is null on a first load. Returns the
     * handle to hand back on the next call.
     */
    public CCLResource.LoadHandle loadIntoResource(ICCLResourceToLoad res, CCLResource.LoadHandle hPreviousLoad);
}
