package com.telvetor.vantage.com;

import com.telvetor.vantage.comserver.commons.com.comdata.DumpDynaBean;
import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;
import com.telvetor.vantage.comserver.vantageif.ComServerVantage;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.server.RemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.NoSuchObjectLocalException;

import org.apache.log4j.Logger;

/**
 * Stand-in for the Vantage server: its VantageComMgr bean and home, bound as VantageComMgrLocal.
 * receiveHandler logs and keeps what it gets, and keeps the ComServer that registered with it;
 * sendToComServer sends a DynaData back to that ComServer through its RMI stub.
 * A removed bean refuses further calls, as an EJB container does.
 */
public class VantageComMgrStandIn implements VantageComMgrLocalHome, VantageComMgrLocal, Serializable {
    private static final Logger log = Logger.getLogger(VantageComMgrStandIn.class);

    /** What receiveHandler got, oldest first. */
    public static final List<DynaData> received = Collections.synchronizedList(new ArrayList<DynaData>());

    private static ComServerVantage comServer = null;

    private boolean removed = false;

    public VantageComMgrLocal create() {
        return new VantageComMgrStandIn();
    }

    public void receiveHandler(DynaData dynaData) {
        if (removed) {
            throw new NoSuchObjectLocalException("Vantage stand-in bean was removed");
        }
        log.info("Vantage stand-in receiveHandler got " + dynaData);
        new DumpDynaBean(dynaData.dynaBean);
        Object comserverInt = dynaData.dynaBean.get("comserverInt");
        if (comserverInt != null) {
            comServer = (ComServerVantage) comserverInt;
            log.info("Vantage stand-in keeps the registered ComServer");
        }
        received.add(dynaData);
    }

    /**
     * Sends a DynaData to the registered ComServer through the RMI stub of its comserverInt.
     * @param dynaData what to send.
     * @return false when no ComServer is registered.
     */
    public static boolean sendToComServer(DynaData dynaData) throws Exception {
        if (comServer == null) {
            log.info("Vantage stand-in: no ComServer registered");
            return false;
        }
        ComServerVantage stub = (ComServerVantage) RemoteObject.toStub((Remote) comServer);
        log.info("Vantage stand-in sends " + dynaData + " through " + stub.getClass().getName());
        stub.dynaBeanHandler(dynaData);
        return true;
    }

    public void remove() {
        removed = true;
        log.info("Vantage stand-in bean removed");
    }

    public void remove(Object primaryKey) {
    }

    public EJBLocalHome getEJBLocalHome() {
        return this;
    }

    public Object getPrimaryKey() {
        return null;
    }

    public boolean isIdentical(EJBLocalObject other) {
        return other == this;
    }
}
