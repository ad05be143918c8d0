/*
 * Takes DynaData sent by the Vantage server over RMI and hands it, inside this JVM, to the
 * getVantageMessage operation of the VantageAdapterService MBean. The constructor exports each
 * instance, so it can be called remotely as soon as it is built. Failures in export and in
 * forwarding are only logged and never reach the caller.
 */
package com.telvetor.vantage.comserver.vantageif;

import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * The ComServer's remote object, given to the Vantage server at registration.
 */
public class ComServerVantageImpl implements ComServerVantage {
    private Logger log = Logger.getLogger(ComServerVantageImpl.class);

    public ComServerVantageImpl() {
        try {
            // Port 0 lets RMI pick any free port; if export fails, the object exists but has no
            // stub for remote callers.
            UnicastRemoteObject.exportObject(this, 0);
        } catch (RemoteException x) {
            log.error("Error when export ComServerVantageImpl: ", x);
            log.error("ComServerVantageImpl :" + x.getMessage(), x);
        }
    }

    /**
     * Hands a dynabean from the Vantage server to the VantageAdapterService.
     * @param dynaBean the dynabean from the Vantage server.
     */
    public void dynaBeanHandler(DynaData dynaBean) throws RemoteException {
        try {
            // A null agent id matches every MBeanServer, and the first one is used; with none,
            // get(0) throws and the error is only logged.
            MBeanServer mbServer = (MBeanServer) MBeanServerFactory.findMBeanServer(null).get(0);
            mbServer.invoke(new ObjectName("jboss:service=VantageAdapterService"), "getVantageMessage",
                new Object[] { dynaBean }, new String[] { DynaData.class.getName() });
        } catch (Exception x) {
            log.error("Error in dynaBeanHandler of ComServerVantageImpl: ", x);
            log.error("ComServerVantageImpl.dynaBeanHandler :" + x.getMessage(), x);
        }
    }
}
