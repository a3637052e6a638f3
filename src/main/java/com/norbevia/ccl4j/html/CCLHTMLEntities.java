package com.norbevia.ccl4j.html;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The characters that HTML 4 entity names stand for, e.g. "lt" for '&lt;' and "copy" for
 * '&copy;'. The lookup is commons-text's HTML 4 unescaping.
 */
public final class CCLHTMLEntities
{
    /**
     * Thrown for a name that is not an HTML 4 entity.
     */
    public static class UnrecognizedHTMLEntityException extends CCLRuntimeException
    {
        static final long serialVersionUID = -4618870273417226985L;

        UnrecognizedHTMLEntityException(String sMsg)
        {
            super(sMsg);
        }
    }

    /** utility class private constructor */
    private CCLHTMLEntities()
    {
    }

    public static String getStringForHTMLEntity(String sName) throws UnrecognizedHTMLEntityException
    {
        // An unknown name comes back as written, e.g. "foo" gives "&foo;" of five characters. An
        // empty name gives "&;", so the test below throws before charAt(0) is reached.
        String sRet = StringEscapeUtils.unescapeHtml4("&" + sName + ";");
        // A known name turns into a single character; a numeric reference such as "#65" is not a
        // name.
        if (sRet.length() != 1 || sName.charAt(0) == '#')
        {
            throw new UnrecognizedHTMLEntityException("Unrecognized HTML entity: '" + sName + "'");
        }
        return sRet;
    }

    public static char getCharForHTMLEntity(String sName) throws UnrecognizedHTMLEntityException
    {
        // charAt(0) cannot fail here: the string always has exactly one character.
        return getStringForHTMLEntity(sName).charAt(0);
    }
}
