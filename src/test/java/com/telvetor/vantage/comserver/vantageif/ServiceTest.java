/*
 * Checks the deployed service's lifecycle and its JMX surface. Start binds a VantageAdapter in
 * JNDI and runs its sender and health-check threads; stop ends both threads and unbinds it; a
 * second start serves messages again. The test shares the one JBossHost deployment with
 * DataFlowTest and leaves the service started for the tests after it.
 */
package com.telvetor.vantage.comserver.vantageif;

import static org.junit.Assert.*;

import com.telvetor.vantage.com.VantageComMgrStandIn;
import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ReflectionException;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.JBossHost;

/** Start and stop, the management surface, the JNDI lookup and NotifyThreads, through the deployed service. */
public class ServiceTest {
    private static MBeanServer server;

    @BeforeClass
    public static void deploy() throws Exception {
        server = JBossHost.start();
    }

    private static Thread thread(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Threads are matched by name or by the end of their class name, so "$SendToProcessor"
            // finds an instance of a nested class named SendToProcessor; the result is null when
            // no live thread matches.
            if (t.getName().equals(name) || t.getClass().getName().endsWith(name)) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void startBindsRunningAdapterAndStopEndsThreadsAndUnbinds() throws Exception {
        assertTrue(new InitialContext().lookup("/VantageAdapter") instanceof VantageAdapter);
        Thread sender = thread("$SendToProcessor");
        Thread health = thread("HealthCheckThread");
        assertTrue(sender.isAlive() && health.isAlive());
        // A message before stop shows the first start serves.
        getMessage(901);

        server.invoke(JBossHost.SERVICE, "stop", null, null);
        // Waits up to 5 s for each thread to end before checking that both have stopped.
        sender.join(5000);
        health.join(5000);
        assertFalse(sender.isAlive() || health.isAlive());
        try {
            new InitialContext().lookup("/VantageAdapter");
            fail("still bound after stop");
        } catch (NameNotFoundException x) {
        }

        server.invoke(JBossHost.SERVICE, "start", null, null);
        assertTrue(new InitialContext().lookup("/VantageAdapter") instanceof VantageAdapter);
        getMessage(902);
        assertEquals(902, VantageComMgrStandIn.received.get(VantageComMgrStandIn.received.size() - 1).functionID);
        // Only checks that NotifyThreads on a new instance that was never started returns without
        // throwing.
        new VantageAdapterService().NotifyThreads();
    }

    private static void getMessage(int functionID) throws Exception {
        server.invoke(JBossHost.SERVICE, "getMessage", new Object[] { DataFlowTest.dynaData(0x01000001, functionID) },
            new String[] { DynaData.class.getName() });
    }

    @Test
    public void managementSurfaceListsServedOperationsAndRefusesUnknown() throws Exception {
        Set<String> names = new HashSet<String>();
        for (MBeanOperationInfo op : server.getMBeanInfo(JBossHost.SERVICE).getOperations()) {
            names.add(op.getName());
        }
        // Exactly these seven operations are expected, the four lifecycle ones included; JndiName
        // can be read but not set, and any unknown attribute or operation is refused.
        assertEquals(new HashSet<String>(Arrays.asList("getMessage", "getVantageMessage",
            "registerComServerToVantage", "create", "start", "stop", "destroy")), names);
        assertEquals("VantageAdapter", server.getAttribute(JBossHost.SERVICE, "JndiName"));
        try {
            server.getAttribute(JBossHost.SERVICE, "Nothing");
            fail("unknown attribute read");
        } catch (AttributeNotFoundException x) {
        }
        try {
            // Setting JndiName gives AttributeNotFoundException, so JMX exposes it as read-only.
            server.setAttribute(JBossHost.SERVICE, new Attribute("JndiName", "x"));
            fail("attribute set");
        } catch (AttributeNotFoundException x) {
        }
        try {
            server.invoke(JBossHost.SERVICE, "nothing", null, null);
            fail("unknown operation served");
        } catch (ReflectionException x) {
        }
    }
}
