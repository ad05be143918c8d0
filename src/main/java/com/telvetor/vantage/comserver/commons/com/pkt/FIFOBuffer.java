package com.telvetor.vantage.comserver.commons.com.pkt;

import java.io.IOException;
import java.util.LinkedList;

/**
 * A first-in first-out buffer holding at most maxSize items.
 */
public class FIFOBuffer {
    private final LinkedList items = new LinkedList();
    private final int maxSize;
    private final String name;

    public FIFOBuffer(int maxSize, String name) {
        this.maxSize = maxSize;
        this.name = name;
    }

    /**
     * Appends an item.
     * @param data the item.
     * @throws IOException when the buffer is full.
     */
    public void addData(Object data) throws IOException {
        if (items.size() >= maxSize) {
            throw new IOException("FIFOBuffer " + name + " is full (" + maxSize + " items)");
        }
        items.addLast(data);
    }

    public boolean hasMorePackets() {
        return !items.isEmpty();
    }

    /**
     * Takes the oldest item.
     * @return the oldest item.
     */
    public Object getData() {
        return items.removeFirst();
    }
}
