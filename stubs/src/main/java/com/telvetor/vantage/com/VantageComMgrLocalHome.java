package com.telvetor.vantage.com;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/**
 * Stand-in for the Vantage server's VantageComMgr local home interface.
 */
public interface VantageComMgrLocalHome extends EJBLocalHome {
    VantageComMgrLocal create() throws CreateException;
}
