package com.norbevia.ccl4j.resource;

/**
 * What a resource loader needs to know of the manager it is added to: where the msgsdk message
 * files are and how they are to be loaded.
 */
public interface ICCLResourceManager
{
    /** The developer msgsdk directory, or null when there is none. */
    public String getDeveloperMsgsdkDirpath();

    /** The install msgsdk directory, or null when there is none. */
    public String getInstallMsgsdkDirpath();

    /** True when changed message files are to be reloaded. */
    public boolean getDynamicResourceReloading();

    /** True when the strings are to be read from the msgsdk files rather than resource bundles. */
    public boolean shouldLoadFromMsgsdk();
}
