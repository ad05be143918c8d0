package com.telvetor.vantage.comserver.vantageif;

import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The ComServer's remote interface, through which the Vantage server sends dynabeans back.
 */
public interface ComServerVantage extends Remote {
    void dynaBeanHandler(DynaData dynaBean) throws RemoteException;
}
