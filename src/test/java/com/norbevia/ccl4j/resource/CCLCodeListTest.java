/*
 * Checks a code list's lookups and sort orders. A helper builds a small German country list in
 * which each code has a text, an optional image and a sort value. The tests read the list through
 * a resource that holds it as a property, list it in three orders, and expect an unknown code or
 * an unknown sort order to throw.
 */
package com.norbevia.ccl4j.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class CCLCodeListTest
{
    /**
     * Maps each CodeValue to its code and keeps the list's order, so assertions can compare plain
     * code strings.
     */
    private static List codes(List vValues)
    {
        ArrayList vRet = new ArrayList();
        for (Iterator iter = vValues.iterator(); iter.hasNext(); )
        {
            vRet.add(((CCLCodeList.CodeValue) iter.next()).getCode());
        }
        return vRet;
    }

    /**
     * Codes are added in the order CY, AT, DE with sort values 3, 1, 1. DE has no image. Each call
     * builds a fresh list, so codes one test adds never reach another test.
     */
    private static CCLCodeList countries()
    {
        CCLCodeList cl = new CCLCodeList(null, "countries", Locale.GERMAN);
        cl.addCodeValue("CY", "Zypern", "/cy.png", 3);
        cl.addCodeValue("AT", "\u00d6sterreich", "/at.png", 1);
        cl.addCodeValue("DE", "Deutschland", null, 1);
        return cl;
    }

    @Test
    public void aResourceGivesTextAndImagePerCode()
    {
        CCLResource res = new CCLResource("de", Locale.GERMANY, null);
        res.setProperty("countries", countries());

        assertEquals("Zypern", res.getCodeText("countries", "CY"));
        assertEquals("/at.png", res.getCodeImage("countries", "AT"));
        // DE was added with a null image, so the lookup gives null rather than throwing.
        assertNull(res.getCodeImage("countries", "DE"));
    }

    @Test
    public void listsAreSortedAsIsByCollatedTextOrBySortValue()
    {
        CCLCodeList cl = countries();

        // With no sort argument, the list keeps the order in which codes were added.
        assertEquals(Arrays.asList(new String[] {"CY", "AT", "DE"}), codes(cl.getList()));
        // Under German collation, Deutschland < Österreich < Zypern, so DE, AT, CY.
        assertEquals(Arrays.asList(new String[] {"DE", "AT", "CY"}), codes(cl.getList(CCLCodeList.SORT_BY_TEXT)));
        // AT and DE share the sort value 1; both stay, in the order they were added.
        assertEquals(Arrays.asList(new String[] {"AT", "DE", "CY"}), codes(cl.getList(CCLCodeList.SORT_EXPLICIT)));
        // BE and NC are added with the two-argument form, which has no image or sort value. NC
        // repeats the text Zypern, and the tie keeps CY, added first, ahead of NC.
        cl.addCodeValue("BE", "Belgien");
        cl.addCodeValue("NC", "Zypern");
        assertEquals(Arrays.asList(new String[] {"BE", "DE", "AT", "CY", "NC"}), codes(cl.getList(CCLCodeList.SORT_BY_TEXT)));
    }

    @Test
    public void anUnknownCodeOrSortOrderThrows()
    {
        CCLCodeList cl = countries();
        // hasCode answers false for an unknown code, while getText on the same code must throw.
        assertFalse(cl.hasCode("FR"));
        try
        {
            cl.getText("FR");
            fail();
        }
        catch (CCLRuntimeException ex)
        {
        }
        try
        {
            // 9 is none of the sort constants used above, so a CCLRuntimeException is expected.
            cl.getList(9);
            fail();
        }
        catch (CCLRuntimeException ex)
        {
        }
    }
}
