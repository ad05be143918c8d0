package com.telvetor.vantage.comserver.vantageif;

import static org.junit.Assert.*;

import com.telvetor.vantage.com.VantageComMgrStandIn;
import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.rmi.UnmarshalException;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteObject;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.management.MBeanServer;
import javax.naming.InitialContext;

import org.apache.commons.beanutils.LazyDynaBean;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.JBossHost;

/** Data to and from the Vantage server, and the registration, through the service deployed by the host stand-in. */
public class DataFlowTest {
    private static MBeanServer server;

    @BeforeClass
    public static void deploy() throws Exception {
        server = JBossHost.start();
    }

    /**
     * The sgType values used here put the protocol in the top byte, e.g. 0x02000001 >>> 24 gives
     * 2.
     */
    static DynaData dynaData(int sgType, int functionID) {
        DynaData dynaData = new DynaData();
        dynaData.sgType = sgType;
        dynaData.functionID = functionID;
        dynaData.dynaBean = new LazyDynaBean();
        return dynaData;
    }

    static void invoke(String operation, DynaData dynaData) throws Exception {
        server.invoke(JBossHost.SERVICE, operation, new Object[] { dynaData }, new String[] { DynaData.class.getName() });
    }

    /**
     * Polls up to 50 times, 100 ms apart (about 5 s in all), for an entry containing
     * "functionID=N]", the end of DynaData.toString inside the "operation[arguments]" text; the
     * closing bracket keeps 50 from matching an entry for 501.
     */
    static boolean arrives(List<String> invoked, int functionID) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            if (invoked.toString().contains("functionID=" + functionID + "]")) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void getMessageReachesVantage() throws Exception {
        invoke("getMessage", dynaData(0x01000001, 401));
        DynaData last = VantageComMgrStandIn.received.get(VantageComMgrStandIn.received.size() - 1);
        assertEquals(401, last.functionID);
    }

    @Test
    public void vantageMessageGoesToProcessorByProtocolType() throws Exception {
        invoke("getVantageMessage", dynaData(0x07000001, 500));
        invoke("getVantageMessage", dynaData(0x01000001, 501));
        invoke("getVantageMessage", dynaData(0x02000001, 502));
        invoke("getVantageMessage", dynaData(0x04000001, 504));
        assertTrue(arrives(JBossHost.sgmp.invoked, 501));
        assertTrue(arrives(JBossHost.gsxp.invoked, 502));
        assertTrue(arrives(JBossHost.sgmp.invoked, 504));
        String all = JBossHost.sgmp.invoked.toString() + JBossHost.gsxp.invoked;
        assertFalse(all.contains("functionID=500]"));
    }

    /** A message added while SendToProcessor is between its drain and its wait is still forwarded. */
    @Test
    public void messageAddedBeforeSenderWaitsIsForwarded() throws Exception {
        // The steps below stop the sender thread after it has drained the buffer but before it
        // waits again, add 901 in that gap, and expect 901 to be forwarded anyway.
        Object adapter = new InitialContext().lookup("/VantageAdapter");
        Thread sender = (Thread) field(adapter, "_sendToProcessor");
        Object buffer = field(adapter, "putDataBuffer");
        // When idle, the sender is expected to wait on its own Thread object.
        waitFor(sender, Thread.State.WAITING, sender);
        CountDownLatch release = new CountDownLatch(1);
        // The holder keeps the buffer's monitor until release counts down, so the woken sender
        // blocks before it can drain.
        Thread holder = new Thread(() -> {
            synchronized (buffer) {
                try {
                    release.await();
                } catch (InterruptedException x) {
                }
            }
        });
        holder.start();
        waitFor(holder, Thread.State.WAITING, null);
        synchronized (sender) {
            sender.notify(); // the wake of a message that was already forwarded
        }
        // The sender now sits on the buffer's monitor, held by the holder.
        waitFor(sender, Thread.State.BLOCKED, buffer);
        // While the test holds the sender's monitor, the sender, once it has drained the buffer,
        // blocks on the way into its wait, and 901 is added in exactly that gap.
        synchronized (sender) {
            release.countDown();
            waitFor(sender, Thread.State.BLOCKED, sender); // drained, not yet waiting
            invoke("getVantageMessage", dynaData(0x01000001, 901));
        }
        assertTrue(arrives(JBossHost.sgmp.invoked, 901));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Waits until the thread is in the state on the lock (any lock when null). */
    private static void waitFor(Thread thread, Thread.State state, Object lock) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            // Reads the thread's state and the lock it is blocked or waiting on, and matches the
            // lock by identity hash code; after 50 tries, 100 ms apart, the test fails.
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
            if (info.getThreadState() == state && (lock == null || info.getLockInfo() != null
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock))) {
                return;
            }
            Thread.sleep(100);
        }
        fail(thread + " not " + state + " on " + lock);
    }

    @Test
    public void registrationCarriesComServerAndManagerGetsTrue() throws Exception {
        invoke("registerComServerToVantage", dynaData(0x01000001, 601));
        DynaData last = VantageComMgrStandIn.received.get(VantageComMgrStandIn.received.size() - 1);
        assertEquals(601, last.functionID);
        assertTrue(last.dynaBean.get("comserverInt") instanceof ComServerVantageImpl);
        assertTrue(JBossHost.manager.invoked.contains("registerResponseFromVantage[true]"));
    }

    @Test
    public void vantageCallsBackThroughRmiStub() throws Exception {
        ComServerVantage stub = (ComServerVantage) RemoteObject.toStub(new ComServerVantageImpl());
        stub.dynaBeanHandler(dynaData(0x02000001, 701));
        assertTrue(arrives(JBossHost.gsxp.invoked, 701));
    }

    @Test
    public void skeletonDispatchesByHashAndRefusesWrongHash() throws Exception {
        ComServerVantageImpl_Skel skel = new ComServerVantageImpl_Skel();
        // An opnum below zero makes the skeleton choose the method by hash; this hash is expected
        // to serve dynaBeanHandler, and 42 matches no method.
        skel.dispatch(new ComServerVantageImpl(), call(dynaData(0x01000001, 801)), -1, -4691147957451203939L);
        assertTrue(arrives(JBossHost.sgmp.invoked, 801));
        try {
            skel.dispatch(new ComServerVantageImpl(), call(dynaData(0x01000001, 802)), -1, 42L);
            fail("a wrong method hash was served");
        } catch (UnmarshalException x) {
            assertEquals("invalid method hash", x.getMessage());
        }
    }

    /** A RemoteCall whose input stream holds the argument. */
    private static RemoteCall call(DynaData argument) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(argument);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Every RemoteCall method returns an object or nothing, so answering null to all but
        // getInputStream is enough for the skeleton to read the argument and finish.
        return (RemoteCall) Proxy.newProxyInstance(RemoteCall.class.getClassLoader(), new Class[] { RemoteCall.class },
            (proxy, method, args) -> "getInputStream".equals(method.getName()) ? in : null);
    }
}
