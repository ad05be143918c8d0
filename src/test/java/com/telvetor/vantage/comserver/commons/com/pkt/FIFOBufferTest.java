/*
 * Uses a buffer of two to check that items come out oldest first, that a third add fails with an
 * IOException naming the buffer, and that taking one item frees room for another.
 */
package com.telvetor.vantage.comserver.commons.com.pkt;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

public class FIFOBufferTest {

    @Test
    public void givesOldestFirstAndRefusesWhenFull() throws Exception {
        FIFOBuffer buffer = new FIFOBuffer(2, "sending");
        buffer.addData("a");
        buffer.addData("b");
        try {
            buffer.addData("c");
            fail("a full buffer took more");
        } catch (IOException x) {
            assertTrue(x.getMessage().contains("sending"));
        }
        assertEquals("a", buffer.getData());
        buffer.addData("c");
        assertEquals("b", buffer.getData());
        assertEquals("c", buffer.getData());
        assertFalse(buffer.hasMorePackets());
    }
}
