/*
 * Checks CCLMsgInfo's list of messages: filtering of client and presentable messages in the order
 * they were added, the top client message, the numbered debug string, the answers of an empty
 * info, and the client info built from a bare code.
 */
package com.norbevia.ccl4j.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CCLMsgInfoTest
{
    @Test
    public void clientAndPresentableMessagesAreFilteredInOrder()
    {
        CCLMsgInfo mi = new CCLMsgInfo();
        CCLMsg msgSystem = mi.addMessage(new CCLMsg("sys"));
        CCLMsg msgClient = mi.addMessage(new CCLMsg("cli", new CCLMsgParam[] {new CCLMsgParam("n", "v")}).beClientMessage());
        // A text message marked presentable that stays a system message.
        CCLMsg msgShown = mi.addMessage(new CCLMsg("shown as is").beTextMessage().bePresentableMessage());

        assertTrue(msgSystem.isSystemMessage());
        assertTrue(mi.hasClientMessages());
        assertTrue(mi.hasPresentableMessages());
        assertSame(msgClient, mi.getTopClientMessage());
        // The system message is left out and adding order is kept; the presentable message is
        // included though it is not a client message.
        assertEquals(Arrays.asList(new Object[] {msgClient, msgShown}), mi.getClientAndPresentableMessages());
        assertEquals(2, mi.getClientAndPresentableMsgInfo().getMessages().size());
        // Messages are numbered from 0, each in its debug form inside brackets.
        assertEquals("[CCLMsgInfo: 0. [code='sys'] 1. [code='cli' [name='n' value='v']] 2. [text='shown as is']]",
            mi.getDebugString());
    }

    @Test
    public void anEmptyInfoHasNoMessagesOfAnyKind()
    {
        CCLMsgInfo mi = new CCLMsgInfo();

        // An empty info returns null for its list, yet an empty list for the filtered messages.
        assertNull(mi.getMessages());
        assertFalse(mi.hasClientMessages());
        assertFalse(mi.hasPresentableMessages());
        assertNull(mi.getTopClientMessage());
        assertTrue(mi.getClientAndPresentableMessages().isEmpty());
        // An empty info prints as the empty string.
        assertEquals("", mi.toString());
    }

    @Test
    public void aClientInfoForACodeHasItAsTopClientMessage()
    {
        // The built info's top message is a client message carrying the code, not a text message.
        CCLMsg msg = CCLMsgInfo.buildClientMsgInfoForMessageCode("fileMissing").getTopClientMessage();

        assertEquals("fileMissing", msg.getMsgCode());
        assertTrue(msg.isClientMessage());
        assertFalse(msg.isTextMessage());
    }
}
