package com.telvetor.vantage.comserver.commons.com.comdata;

import java.io.Serializable;

import org.apache.commons.beanutils.DynaBean;

/**
 * The data exchanged between the processors, the ComServer and the Vantage server.
 */
public class DynaData implements Serializable {
    /** Signal type; its high byte is the protocol type. */
    public int sgType;

    /** Function ID. */
    public int functionID;

    /** The data. */
    public DynaBean dynaBean;

    public String toString() {
        return "DynaData[sgType=0x" + Integer.toHexString(sgType) + ", functionID=" + functionID + "]";
    }
}
