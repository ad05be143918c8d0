package com.telvetor.vantage.comserver.commons.Int;

/**
 * Helpers to take parts of an integer.
 */
public class IntNum {

    /**
     * The high 16 bits of a value.
     * @param value the value.
     * @return its high 16 bits.
     */
    public static short getHigh_16(int value) {
        return (short) (value >>> 16);
    }

    /**
     * The high 8 bits of a 16 bit value.
     * @param value the value.
     * @return its high 8 bits.
     */
    public static byte getHigh_8(short value) {
        return (byte) ((value >>> 8) & 0xFF);
    }
}
