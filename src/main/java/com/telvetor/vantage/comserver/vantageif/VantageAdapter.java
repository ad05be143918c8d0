/*
 * Moves DynaData between the Vantage server and the processor MBeans in both directions. start
 * creates the FIFO buffer and starts a forwarding thread and a daemon health thread.
 * getVantageMessage queues data and wakes the forwarder, which drains the buffer into putMessage,
 * where the protocol byte picks the target MBean. Outbound data from getMessage and the
 * registration in registerComServerToVantage go out on the caller's thread through a session bean
 * that is created on first use and kept in a static field. getVantageMessage needs start to have
 * run first, and stop ends both threads and removes the session bean.
 */
package com.telvetor.vantage.comserver.vantageif;

import com.telvetor.vantage.com.VantageComMgrLocal;
import com.telvetor.vantage.com.VantageComMgrLocalHome;
import com.telvetor.vantage.comserver.commons.Int.IntNum;
import com.telvetor.vantage.comserver.commons.com.ComServerException;
import com.telvetor.vantage.comserver.commons.com.comdata.DumpDynaBean;
import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;
import com.telvetor.vantage.comserver.commons.com.pkt.FIFOBuffer;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.apache.log4j.Logger;

/**
 * The Vantage adapter.
 */
public class VantageAdapter {
    private int counter = 0;

    /* register callback definitions */
    private static final int REGISTER_RETRY_COUNT = 10;
    /**
     * This is the wait before the first attempt, in milliseconds. It grows by the factor below
     * only after a ComServerException: 25000, then (long)(25000*1.5)=37500, then 56250, and so on.
     */
    private static final long REGISTER_RETRY_DELAY = 25000;
    private static final float REGISTER_RETRY_DELAY_FACTOR = 1.5f;

    private ComServerVantageImpl comserverImpl = null;

    private Logger log = Logger.getLogger(VantageAdapter.class);

    /** The health check and the thread running it. */
    private HealthCheckThread _healthCheck = null;
    /**
     * When this is non-null the health thread has already been started, so a repeated start does
     * not launch a second one.
     */
    private Thread _healthThread = null;

    /** Thread forwarding buffered data to the processors. */
    private SendToProcessor _sendToProcessor = null;

    /** The buffer to get data from Vantage server */
    private FIFOBuffer putDataBuffer;
    
    /**
     * Thread that periodically reports the adapter's health.
     */
    private class HealthCheckThread implements Runnable {
        /**
         * stop clears this before it interrupts the thread, so the interrupted sleep returns
         * quietly instead of logging an error.
         */
        protected boolean _isRunning = true;
        public void run() {
            try {
                // The first report comes 10 seconds after start, and the next ones follow every
                // 3600000 ms, which is one hour.
                Thread.sleep(10000);
            } catch (Exception x) {
                if (!_isRunning) return;
            	log.error("Error in HealthCheckThread of VantageAdapter (a): ", x);
            	log.error("HealthCheckThread.run :" + x.getMessage(), x);
            }
            while (_isRunning) {
                reportHealth();
                try {
                    Thread.sleep(3600000);
                } catch (Exception ex) {
                    if (!_isRunning) return;
                	log.error("Error in HealthCheckThread of VantageAdapter (b): ", ex);
                	log.error("HealthCheckThread.run :" + ex.getMessage(), ex);
                }
            }
        }
    }
    
    /** Thread to send data to the SGMP or GSXP processor service */
    private static class SendToProcessor extends Thread {
        /**
         * stop clears this and then notifies on this thread object, so a wait() in progress
         * returns and the loop ends.
         */
        protected boolean _isRunning;
        private final VantageAdapter owner;
        
        private SendToProcessor(final VantageAdapter owner) {
            this.owner = owner;
            _isRunning = true;
        }
        public void run() {
            while (_isRunning) {
                // The whole drain, including every putMessage call, holds the buffer lock, so
                // getVantageMessage blocks until the drain ends.
                synchronized (owner.putDataBuffer) {
                    while (owner.putDataBuffer.hasMorePackets()) {
                        DynaData dynaData = (DynaData)owner.putDataBuffer.getData();
                        owner.putMessage(dynaData);
                    }
                }
			    try {
				    // Data is checked again under this object's monitor, the same one
				    // getVantageMessage notifies on, so an item added after the drain is not left
				    // waiting.
				    synchronized (this) {
					    if (_isRunning && !owner.putDataBuffer.hasMorePackets())
					        wait();
				    }
			    } catch (Exception ex) {
			    	owner.log.error("Error in SendToProcessor thread in VantageAdapter: ", ex);
			    	owner.log.error("SendToProcessor.run :" + ex.getMessage(), ex);
			    }
		    }
        }
    }

    private void reportHealth() {
        log.info("VantageAdapter health: SendToProcessor thread alive=" + _sendToProcessor.isAlive()
            + ", data waiting in buffer=" + putDataBuffer.hasMorePackets());
    }
    
    /**
     * Initialization.
     * 
     * @exception Exception if any.
     */
	protected void init() throws Exception {
        // Each call to start runs this, so a second start replaces the buffer and leaves behind
        // whatever was queued in the old one.
        putDataBuffer = new FIFOBuffer(MAX_BUF_SIZE, "sending");
	}
	
	/**
     * Start method.
     */
    public void start() {
		try {
			this.init();
			
			if (_sendToProcessor == null) {
				_sendToProcessor = new SendToProcessor(this);
				_sendToProcessor.start();
				log.debug("SendToProcessor thread starts ......");
			}
			if (_healthThread == null) {
				_healthCheck = new HealthCheckThread();
				_healthThread = new Thread(_healthCheck, "HealthCheckThread");
				// Only the health thread is a daemon, so the forwarding thread alone can keep the
				// JVM running.
				_healthThread.setDaemon(true);
				_healthThread.start();
			}
		} catch (Exception x) {
			log.error("Error when start threads in VantageAdapter: ", x);
			log.error("VantageAdapter.start :" + x.getMessage(), x);
		}
    }

    /**
     * Stop method.
     */
    public void stop() {
        if (_sendToProcessor != null) {
            // The flag is set before notify, so the woken thread sees false and leaves its loop.
            // stop does not join the thread, which may still be draining.
            _sendToProcessor._isRunning = false;
            synchronized (_sendToProcessor) {
                _sendToProcessor.notify();
            }
            log.debug("SendToProcessor thread stops ......");
        }
        if (_healthThread != null) {
            _healthCheck._isRunning = false;
            // The interrupt cuts short the one-hour sleep so the thread can see the cleared flag.
            _healthThread.interrupt();
        }
        try {
            if (csMgrLocal != null) {
                // The session bean is static, so removing it affects every adapter, and the next
                // send or registration creates a new one.
                csMgrLocal.remove();
                csMgrLocal = null;
            }
        } catch (Exception x) {
			log.error("Error when remove Vantage server JNDI RMI interface (session bean)", x);
        }
    }

    /**
     * Sends a dynabean to the SGMP or GSXP processor service.
     * @param dynabean DynaData from server to gate way.
     */
    protected void putMessage(DynaData dynabean) {
        try {
        	// the protocol type is the high byte of sgType
        	byte protocolType = IntNum.getHigh_8(IntNum.getHigh_16(dynabean.sgType));
        	String mBeanService = null;
            // Types 1 and 4 both go to SgmpProcessorService and type 2 goes to
            // GsxpProcessorService. Any other value is logged only at debug level and the data is
            // dropped.
            if (1 == protocolType) {
                mBeanService = new String("jboss:service=SgmpProcessorService");
            } else if (2 == protocolType) {
                mBeanService = new String("jboss:service=GsxpProcessorService");
            } else if (4 == protocolType) {
                mBeanService = new String("jboss:service=SgmpProcessorService");
            }
                
            if (null == mBeanService) {
        	    log.debug("Unknown ProtocolType when putMessage to Processor. ");
            } else {
                Object[] objs = new Object[] { dynabean };
                    
                // Both target services are called with the same operation name and the same single
                // DynaData parameter type.
                String operation = "addDataToConvertToSGMP";
                String[] schema = new String[] { DynaData.class.getName() };
                    
                log.info("VantageAdapter.putMessage : calling SgmpProcessor.addDataToConvertToSGMP");
                // A null agent id returns every registered MBeanServer and the first one is used.
                // An empty list throws, and the catch below logs it.
                List list = MBeanServerFactory.findMBeanServer(null);
                MBeanServer mbServer = (MBeanServer) list.get(0);
                ObjectName objName = new ObjectName(mBeanService);
                // This runs on the forwarding thread. A failure is logged, and the item has
                // already left the buffer, so it is lost.
                mbServer.invoke(objName, operation, objs, schema);
            }
        } catch (Exception x) {
			log.error("Error when putMessage in VantageAdapter: ", x);
			log.error("VantageAdapter.putMessage :" + x.getMessage(), x);
        }
    }

    /**
     * Method for SgmpProcessor-Vantage send DynaData through VantageAdapterService interface.
     * 
     * @param dynaData the DynaData send to Vantage
     * @throws IOException
     */
    public void getMessage(DynaData dynaData) throws IOException {
        // In this direction nothing is buffered: the data is sent on the caller's thread. The
        // declared IOException is never thrown, because sendDataToVantage catches everything.
        log.debug("Add received dynaData from SgmpProcessor to getDataBuffer");

        // send dynaData to Vantage
        sendDataToVantage(dynaData);
        log.debug("Notify SendToVantage thread to process the dynaData being sent to VantageServer");
    }

    /**
     * Sends the dynaData to the Vantage server through the VantageComMgr session bean.
     * @param dynaData DynaData
     */
    protected void sendDataToVantage(DynaData dynaData) {
        try {
            log.debug("FunctionID in DynaData : " + dynaData.functionID);
            	
            // If creation fails the field stays null, so the next call looks the home up and tries
            // to create the bean again.
            if (csMgrLocal == null) {
                csMgrLocal = this.getVantageComMgrLocalHome().create();
            }
            // Every failure is logged and swallowed, so the caller cannot tell whether the data
            // arrived.
            csMgrLocal.receiveHandler(dynaData);
        } catch (Exception x2) {
       		log.error("Error in sendDataToVantage in VantageAdapter: ", x2);
       		log.error("VantageAdapter.sendDataToVantage :" + x2.getMessage(), x2);
        }
    }

    /**
     * Method for Vantage-Processor received dynabean to be send to Processor.
     * 
     * @param dynaBean the message send server to the Gateway.
     * @throws IOException
     */
    public void getVantageMessage(DynaData dynaBean) throws IOException {
    	log.debug("FunctionID in DynaData : " + dynaBean.functionID);
    	
        // If start has not run, the buffer and thread are null and these synchronized blocks throw
        // NullPointerException.
        synchronized (putDataBuffer) {
            putDataBuffer.addData(dynaBean);
        }
        // The notify uses the forwarding thread's own monitor, which is the one its wait() uses.
        synchronized (_sendToProcessor) {
            _sendToProcessor.notify();
        }
        log.debug("Notify SendToProcessor thread to process the dynaData");
    }

    /**
     * Interface for ComServer to register to Vantage
     * 
     * @param dynaData Register DynaData from ComServer
     */
	public void registerComServerToVantage(DynaData dynaData) {
        log.debug("ComServer is waiting for VantageServer to start...");
        
        // One remote object per adapter is created on the first registration and reused by later
        // ones, stored in the bean as "comserverInt".
        if (comserverImpl == null) {
            comserverImpl = new ComServerVantageImpl();
        }
        //put this ComServerVantageImpl remote object into dynaData
        dynaData.dynaBean.set("comserverInt", comserverImpl);
        
        // display to log dynaData ------------------
        log.info("ComServer registration dynaData:");
        log.info(dynaData.toString());
        new DumpDynaBean(dynaData.dynaBean);
        log.debug("--------ComServer Reg dynaBean to VantageServer Display End--------");

        boolean conn_status = false;

        int retryCount = REGISTER_RETRY_COUNT;
        long retryDelay = REGISTER_RETRY_DELAY;
        // There are at most 10 attempts, and each one waits first. If every attempt ends in a
        // ComServerException, the waits are 25000, 37500, 56250, 84375, 126562, 189843, 284764,
        // 427146, 640719 and 961078 ms. That adds up to about 2833 s, roughly 47 minutes of
        // blocking on the caller's thread.
        while (retryCount-- > 0 && !conn_status) {
            try {
                // An interrupted sleep is ignored and the attempt goes ahead.
                Thread.sleep(retryDelay);
            } catch (Exception x1) {}
            
            try {
                log.debug("ComServer register to VantageServer Begin..." +
                (REGISTER_RETRY_COUNT - retryCount));

                if (csMgrLocal == null) {
                    csMgrLocal = this.getVantageComMgrLocalHome().create();
                }
                csMgrLocal.receiveHandler(dynaData);
                
                conn_status = true;
            } catch (ComServerException x2) {
                // Only ComServerException, which a failed JNDI lookup is turned into, makes the
                // wait longer. The other exceptions are retried after the same wait.
                retryDelay = (long) (retryDelay * REGISTER_RETRY_DELAY_FACTOR);
            } catch (RemoteException x3) {
				log.error("Error when VantageComMgr create.", x3);
				log.error("VantageAdapter.registerComServerToVantage :" + x3.getMessage(), x3);
            } catch (CreateException x4) {
                log.error("Error when VantageComMgr create.", x4);
                log.error("VantageAdapter.registerComServerToVantage :" + x4.getMessage(), x4);
            } catch (Exception x5) {
                log.error("System Exception.", x5);
                log.error("VantageAdapter.registerComServerToVantage :" + x5.getMessage(), x5);
            }
        }
        if (! conn_status) {
            log.error("Error: ComServer register to VantageServer failed");
        } else {
            log.info("ComServer registered to VantageServer successfully");
        }
        
        try {
            Object[] results = new Object[1];
            // The outcome is reported to ComServerManagerService whether registration succeeded or
            // failed.
            results[0] = new Boolean(conn_status);
            String operation = "registerResponseFromVantage";
            String[] paramsTypes = new String[1];
            paramsTypes[0] = Boolean.class.getName();
            List list = MBeanServerFactory.findMBeanServer(null);
            MBeanServer mbServer = (MBeanServer) list.get(0);
            ObjectName objName = new ObjectName("jboss:service=ComServerManagerService");
            mbServer.invoke(objName, operation, results, paramsTypes);
        } catch (Exception x6) {
        	log.error("Error when invoke registerResponseFromVantage operation of COMServer manager: ", x6);
        	log.error("VantageAdapter.registerComServerToVantage :" + x6.getMessage(), x6);
        }
    }
    
    /**
     * Looks up the VantageComMgr local home through JNDI.
     * @exception ComServerException, Exception
     */
    private VantageComMgrLocalHome getVantageComMgrLocalHome()
            throws ComServerException, Exception {
        VantageComMgrLocalHome localHome = null;
        try  {
		    Properties prop = new Properties();
            prop.put(Context.INITIAL_CONTEXT_FACTORY,
            "org.jnp.interfaces.NamingContextFactory");
            // The provider URL is fixed, so the lookup always goes to the local naming service.
            prop.put(Context.PROVIDER_URL, "localhost:1099");
            Context ctx = new InitialContext(prop);

	        Object objref = ctx.lookup("VantageComMgrLocal");
	        localHome = (VantageComMgrLocalHome)PortableRemoteObject.narrow(objref, VantageComMgrLocalHome.class);
        } catch (javax.naming.NamingException x) {
			log.debug("Waiting for Vantage server JNDI RMI interface (session bean) up ......");
			// NamingException becomes a ComServerException so that the registration loop backs
			// off. Any other failure becomes a plain Exception with no cause attached.
			throw new ComServerException();
        } catch (Exception x) {
			log.error("Error when get Vantage server JNDI RMI interface (session bean),system exception", x);
			log.error("VantageAdapter.getComServerMgrHome :" + x.getMessage(), x);
			throw new Exception();
		}
		return localHome;
    }
	
	/**
	 * Being static, this one session bean is shared by every VantageAdapter in the class loader.
	 */
	private static VantageComMgrLocal csMgrLocal = null;

	/**
	 * This is the capacity passed to each FIFOBuffer that init creates.
	 */
	private static final int MAX_BUF_SIZE = 65535;
}
