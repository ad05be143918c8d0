package com.telvetor.vantage.com;

import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;

import javax.ejb.EJBLocalObject;

/**
 * Stand-in for the Vantage server's VantageComMgr local interface.
 */
public interface VantageComMgrLocal extends EJBLocalObject {
    void receiveHandler(DynaData dynaData);
}
