/*
 * Base class for configuration holders. Subclasses fill the shared info table and implement
 * postProcess on a dictionary. The constants define numeric priority levels 10, 20 and 30.
 */
package com.ibm.esa.ecc.proxy.client;

import java.util.Dictionary;
import java.util.Hashtable;

public abstract class AbstractConfiguration {
    public static final int PRIMARY_PRIORITY=10;
    public static final int SECONDARY_PRIORITY=20;
    public static final int TERTIARY_PRIORITY=30;

    public static final String CUSTOMER_SUPPLIED_HTTP_PROXY_ALLOWED = "CUSTOMER_SUPPLIED_HTTP_PROXY_ALLOWED";

    
    Dictionary info=new Hashtable();
    
    public abstract void postProcess(Dictionary info);

}
