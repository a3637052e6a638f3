package com.norbevia.ccl4j.resource;

/**
 * The resource loader type of the message files (see CCLMessageFile).
 */
public interface ICCLResourceLoader2 extends ICCLResourceLoader
{
}
