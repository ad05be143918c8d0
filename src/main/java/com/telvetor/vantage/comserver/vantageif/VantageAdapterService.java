package com.telvetor.vantage.comserver.vantageif;

import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import org.jboss.system.ServiceMBeanSupport;

/**
 * The Vantage adapter as a service.
 */
public class VantageAdapterService extends ServiceMBeanSupport
    implements DynamicMBean, ObjectFactory
{
    private static VantageAdapter va = null;
    public static String JNDI_NAME = "/VantageAdapter";

    /** Create the MBean interface definition. */
    private MBeanAttributeInfo[] attributes = new MBeanAttributeInfo[] {
        new MBeanAttributeInfo("JndiName", String.class.getName(), "The JNDI name for this MBean",
                               true, false, false),
    };

    private MBeanOperationInfo[] operations = null;
    MBeanOperationInfo opGetMessage = new MBeanOperationInfo("getMessage",
        "Get data from Processor", null, void.class.getName(),
        MBeanOperationInfo.ACTION);
    MBeanOperationInfo opGetVantageMessage = new MBeanOperationInfo("getVantageMessage",
        "Get data from Vantage", null, void.class.getName(),
        MBeanOperationInfo.ACTION);
    MBeanOperationInfo opRegisterComServerToVantage = new MBeanOperationInfo("registerComServerToVantage",
        "ComServer register to Vantage", null, void.class.getName(),
        MBeanOperationInfo.ACTION);
 
    /**
     * <p>
     * We need to set up our operations at this stage so that
     * when
     * {@link VantageAdapterService#getMBeanInfo} is called,
     * we would be able to reflect all operations supported
     * by this dynamic mbean.
     * </p>
     */
    public ObjectName preRegister(MBeanServer server, ObjectName name)
        throws Exception
    {
        log.debug("preRegister notification seen in ******* Vantage Adapter Service");

        operations = new MBeanOperationInfo[7];
        Class cls = this.getClass();
        operations[0] = opGetMessage;
        Method m = cls.getMethod("create", new Class[0]);

        operations[1] = new MBeanOperationInfo("The JBoss Service.create", m);

        Method m2 = cls.getMethod("start", new Class[0]);
        operations[2] = new MBeanOperationInfo("The JBoss Service.start", m2);

        Method m3 = cls.getMethod("stop", new Class[0]);
        operations[3] = new MBeanOperationInfo("The JBoss Service.stop", m3);

        Method m4 = cls.getMethod("destroy", new Class[0]);
        operations[4] = new MBeanOperationInfo("The JBoss Service.destroy", m4);

        operations[5] = opGetVantageMessage;
        operations[6] = opRegisterComServerToVantage;
        return super.preRegister(server, name);
    }

    /**
     * Get the JNDiName for this service.
     * @return String
     */
    public String getJndiName()
    {
        return "VantageAdapter";
    }

    /**
     * Send a dynabean from the processor to the Vantage server.
     * Errors are logged, not thrown.
     * @param dynaData the dynabean to send to the Vantage server.
     */
    public void getMessage(DynaData dynaData) {
    	
        if (va != null) {
        	// Send dynaData coming from SgmpProcessor to the Vantage server
            try {
                log.debug("Invoke method in Vantage adapter thread to send dynaData to Vantage server, function ID=" + dynaData.functionID);
                va.getMessage(dynaData);
            } catch (IOException x) {
                log.error("Error when send dynaData to Vantage server in getMessage of VantageAdapterService: ", x);
            }
        }
    }

    /**
     * Vantage-Processor received dynabean to be send to Processor.
     * 
     * @param dynaData the message send from Vantage server to the Gateway.
     */
    public void getVantageMessage(DynaData dynaData) {
        if (va != null) {
            try {
                log.debug("Invoke method in Vantage adapter thread to process dynaData from Vantage server, function ID=" + dynaData.functionID);
                va.getVantageMessage(dynaData);
            } catch (IOException x) {                    
                log.error("Error when receive dynaData from Vantage server in getVantageMessage of VantageAdapterService: ", x);
            }
        }
    }

	/**
     * Send registration info to the Vantage server.
     * @param dynaData registration dynabean to the Vantage server.
     */
    public void registerComServerToVantage(DynaData dynaData) {
        if (va != null) {
            log.debug("Invoke method in Vantage adapter thread to send COMServer registration dynaData to Vantage server, function ID=" + dynaData.functionID);
            va.registerComServerToVantage(dynaData);
        }
    }
    
    /**
     * The starting of VantageAdapterService.
     * 
     * @exception Exception if any.
     */
    protected void startService() throws Exception {
        try
        {
            log.info("===== new VantageAdapter");
            va = new VantageAdapter();

            log.info("===== start VantageAdapter");
            va.start();
            log.info("===== VantageAdapter started");
            
            //bind the VantageAdapter to JNDI
            String classname = "com.telvetor.vantage.comserver.vantageif.VantageAdapter";
            this.bindRef(VantageAdapterService.JNDI_NAME, classname);
        } catch (Exception x) {
            log.error("Error when start VantageAdapterService: ", x);
        }
    }

    /**
     * The shutting down of VantageAdapterService.
     */
    protected void stopService() 
    {
        va.stop();
        va = null;
        log.info("===== VantageAdapter stoped");

        try {
            InitialContext ic = new InitialContext();
            ic.unbind(VantageAdapterService.JNDI_NAME);
        } catch (Exception x) {
			log.error("Error when stop VantageAdapterService: ", x);
        }
    }

    // DynamicMBean implementation ------------------------------------------
    public MBeanInfo getMBeanInfo() {
        String name = this.getClass().getName();
        MBeanInfo mbeanInfo = new MBeanInfo(name,
                "Dynamic MBean to run VantageAdapter.",
                this.attributes,
                null,  // constructors
                this.operations,
                null); // notifications
        return mbeanInfo;
    }
    
    //getAttribute
    public Object getAttribute(String attributeName) 
        throws AttributeNotFoundException,
               MBeanException, ReflectionException
    {
        Object value = null;
        
        if (attributeName.equals("JndiName")) {
            value = this.getJndiName();
        } else {
            throw new AttributeNotFoundException("Unknown attribute("
                                                + attributeName + ") requested");
        }
        
        return value;
    }

    /**
    * Get attributes.
    * 
    * @param attributeNames the names of attributes.
    * @return AttributeList containing all the attributes.
    */
    public AttributeList getAttributes(String[] attributeNames) 
    {
         AttributeList list = new AttributeList();

         for (int i = 0; i < attributeNames.length; i++) {
             String attributeName = attributeNames[i];

             try {
                 Object value = this.getAttribute(attributeName);
                 Attribute attr = new Attribute(attributeName, value);
                 list.add(attr);
             }
             catch (Exception x) {
                 log.error("Failed to find attribute: " + attributeName, x);
             }
         }

         return list;
    }
    
    /**
     * Notify the threads waiting on the adapter.
     */
    public void NotifyThreads() {
        synchronized (va) {
            va.notifyAll();
        }
    }

    /**
     * Set the attribute of this MBean.
     * @param attribute the attribute to set.
     * @exception AttributeNotFoundException attribute not found in the service MBean.
     * @exception InvalidAttributeValueException value not found in the service MBean.
     * @exception MBeanException problem with service MBean.
     * @exception ReflectionException problem with this service MBean.
     */
    public void setAttribute(Attribute attribute)
        throws AttributeNotFoundException,
               InvalidAttributeValueException,
               MBeanException,
               ReflectionException
    {
        String name = attribute.getName();
        throw new AttributeNotFoundException("Cannot set attribute(" + name + ") requested");
    }

    /**
     * Set the attributes.
     * 
     * @param newAttrs new attributes
     */
    public AttributeList setAttributes(final AttributeList newAttrs)
    {
        AttributeList list = new AttributeList();

        for (int i=0; i < newAttrs.size(); i++) {
            Attribute attr = (Attribute) newAttrs.get(i);

            try {
                this.setAttribute(attr);
                list.add(attr);
            } catch (Exception x) {
            }
        }

        return list;
    }
    
    /**
     * Invoke method of this object.
     * @param opName the name of the method.
     * @param params the parameters.
     * @param signature the signature of parameters.
     * @return invoke outcome.
     * @exception MBeanException problem in MBean.
     * @exception ReflectionException problem in the mbean archicture.
     */
    public Object invoke(String opName, Object[] params, String[] signature)
        throws MBeanException, ReflectionException
    {
        Object result = null;
        
        log.info("++++++=======> Begin invoke, actionName=" + opName);
        try {
            if("getVantageMessage".equals(opName)) {
                this.getVantageMessage((DynaData)params[0]);
                log.info("Result:getProcessorMessage ");
            } else if("create".equals(opName)) {
                super.create();
            } else if("start".equals(opName)) {
                super.start();
            } else if("stop".equals(opName)) {
                super.stop();
            } else if("destroy".equals(opName)) {
                super.destroy();
            } else if("getMessage".equals(opName)) {
                this.getMessage((DynaData)params[0]);
                log.info("Result:getMessage ");
            } else if("registerComServerToVantage".equals(opName)) {
                this.registerComServerToVantage((DynaData)params[0]);
                log.info("Result:registerComServerToVantage ");
            } else {
                throw new javax.management.JMRuntimeException("Invalid state, don't know about op="+opName);
            }
           return result;

        } catch (Exception x) {
            throw new ReflectionException(x, "Invoke method on VantageAdapter MBean failed");
        }
    }

    /**
     * The factory of the Reference bound at JNDI_NAME.
     * @return the running VantageAdapter.
     */
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) {
        return va;
    }

    // Bind for JNDI instance
    private void bindRef(String name, String className) throws Exception {
        Reference ref = new Reference(className, this.getClass().getName(), null);
        Context ctx = new InitialContext();
        ctx.bind(name, ref); // bind
        ctx = null;
    }
}
