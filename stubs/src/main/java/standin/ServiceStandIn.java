package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;

import org.apache.log4j.Logger;

/**
 * Stand-in for the ComServer's other services (SgmpProcessorService, GsxpProcessorService,
 * ComServerManagerService): logs each operation invoked on it with its arguments, and keeps them.
 */
public class ServiceStandIn implements DynamicMBean {
    private static final Logger log = Logger.getLogger(ServiceStandIn.class);

    private final String name;

    /** Each operation invoked, as "operation[arguments]", oldest first. */
    public final List<String> invoked = Collections.synchronizedList(new ArrayList<String>());

    public ServiceStandIn(String name) {
        this.name = name;
    }

    /**
     * Any operation name is recorded and answered with null, and getMBeanInfo declares no
     * operations; a declared MBean, as ServiceTest shows, refuses unknown names with
     * ReflectionException.
     */
    public Object invoke(String operation, Object[] params, String[] signature) {
        String call = operation + Arrays.toString(params);
        log.info(name + " stand-in got " + call);
        invoked.add(call);
        return null;
    }

    public MBeanInfo getMBeanInfo() {
        return new MBeanInfo(getClass().getName(), "Stand-in for " + name, null, null, null, null);
    }

    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute);
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException(attribute.getName());
    }

    public AttributeList getAttributes(String[] attributes) {
        return new AttributeList();
    }

    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }
}
