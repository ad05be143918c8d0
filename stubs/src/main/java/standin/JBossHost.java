package standin;

import com.telvetor.vantage.com.VantageComMgrStandIn;
import com.telvetor.vantage.comserver.commons.com.comdata.DynaData;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.beanutils.LazyDynaBean;
import org.apache.log4j.Logger;
import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the JBoss host: JNP naming on localhost:1099, an MBeanServer with stand-ins for the
 * ComServer's other services, the Vantage stand-in bound as VantageComMgrLocal, and the mbeans of
 * META-INF/jboss-service.xml deployed (registered, created, started). main then reads one command a line:
 * {@code <operation> <sgType> <functionID> [name=value ...]}.
 */
public class JBossHost {
    private static final Logger log = Logger.getLogger(JBossHost.class);

    public static final String USAGE =
        "usage: getMessage|getVantageMessage|registerComServerToVantage|vantage <sgType> <functionID> [name=value ...]";
    public static final ObjectName SERVICE = name("jboss:service=VantageAdapterService");

    public static ServiceStandIn sgmp, gsxp, manager;
    private static MBeanServer server = null;
    private static NodeList mbeans;

    /**
     * Starts the host once in this JVM and deploys the service.
     * @return the MBeanServer.
     */
    public static synchronized MBeanServer start() throws Exception {
        if (server != null) {
            return server;
        }
        System.setProperty("java.rmi.server.hostname", "localhost");
        System.setProperty("java.naming.factory.initial", "org.jnp.interfaces.NamingContextFactory");
        System.setProperty("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");
        NamingBeanImpl naming = new NamingBeanImpl();
        naming.start();
        Main jnp = new Main();
        jnp.setNamingInfo(naming);
        jnp.setPort(1099);
        jnp.setBindAddress("localhost");
        jnp.start();

        server = MBeanServerFactory.createMBeanServer();
        sgmp = register("jboss:service=SgmpProcessorService");
        gsxp = register("jboss:service=GsxpProcessorService");
        manager = register("jboss:service=ComServerManagerService");
        new InitialContext().bind("VantageComMgrLocal", new VantageComMgrStandIn());

        mbeans = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(JBossHost.class.getResourceAsStream("/META-INF/jboss-service.xml"))
            .getElementsByTagName("mbean");
        for (int i = 0; i < mbeans.getLength(); i++) {
            Element mbean = (Element) mbeans.item(i);
            server.registerMBean(Class.forName(mbean.getAttribute("code")).getDeclaredConstructor().newInstance(),
                name(mbean.getAttribute("name")));
        }
        lifecycle("create");
        lifecycle("start");
        return server;
    }

    /** Invokes an operation on each deployed mbean, as JBoss does for create, start, stop, destroy. */
    public static void lifecycle(String operation) throws Exception {
        for (int i = 0; i < mbeans.getLength(); i++) {
            server.invoke(name(((Element) mbeans.item(i)).getAttribute("name")), operation, null, null);
        }
    }

    /**
     * Carries out one command line.
     * @return false when the line can't be read.
     */
    public static boolean command(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        DynaData dynaData = new DynaData();
        try {
            dynaData.sgType = Long.decode(words[1]).intValue();
            dynaData.functionID = Integer.parseInt(words[2]);
        } catch (RuntimeException x) {
            return false;
        }
        LazyDynaBean bean = new LazyDynaBean();
        for (int i = 3; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            if (pair.length != 2) {
                return false;
            }
            bean.set(pair[0], pair[1]);
        }
        dynaData.dynaBean = bean;
        if ("vantage".equals(words[0])) {
            VantageComMgrStandIn.sendToComServer(dynaData);
        } else if (words[0].matches("getMessage|getVantageMessage|registerComServerToVantage")) {
            server.invoke(SERVICE, words[0], new Object[] { dynaData }, new String[] { DynaData.class.getName() });
        } else {
            return false;
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Host ready. " + USAGE);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().length() == 0) {
                continue;
            }
            try {
                if (!command(line)) {
                    System.out.println(USAGE);
                }
            } catch (Exception x) {
                log.error("Command failed: " + line, x);
            }
        }
        // stop and destroy run in deployment order here, whereas JBoss stops and destroys the
        // services of a deployment in reverse order.
        lifecycle("stop");
        lifecycle("destroy");
        System.exit(0);
    }

    private static ServiceStandIn register(String name) throws Exception {
        ServiceStandIn standIn = new ServiceStandIn(name);
        server.registerMBean(standIn, name(name));
        return standIn;
    }

    private static ObjectName name(String name) {
        try {
            return new ObjectName(name);
        } catch (Exception x) {
            throw new IllegalArgumentException(name, x);
        }
    }
}
