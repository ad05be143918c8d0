package com.telvetor.vantage.comserver.commons.com.comdata;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.log4j.Logger;

/**
 * Writes each property of a dynabean, name and value, to the log.
 */
public class DumpDynaBean {
    private Logger log = Logger.getLogger(DumpDynaBean.class);

    public DumpDynaBean(DynaBean dynaBean) {
        DynaProperty[] props = dynaBean.getDynaClass().getDynaProperties();
        for (int i = 0; i < props.length; i++) {
            String name = props[i].getName();
            log.info("  " + name + " = " + dynaBean.get(name));
        }
    }
}
