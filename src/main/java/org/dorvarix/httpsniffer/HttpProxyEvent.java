package org.dorvarix.httpsniffer;

import java.util.EventObject;

/**
 * HTTP proxy event class.
 * 
 *
 */
public class HttpProxyEvent extends EventObject {

	// --- [constant] --------------------------------------------------
	
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	// --- [public method] ---------------------------------------------
	
    /**
     * Constructor for HttpProxyEvent.
     * 
     * @param source the object on which the Event initially occurred.
     */
    public HttpProxyEvent(HttpProxy source) {
        // The source is always an HttpProxy, which makes the cast in getProxy hold.
        super(source);
    }
    
    /**
     * Returns proxy.
     * 
     * @return proxy
     */
    public HttpProxy getProxy() {
    	return (HttpProxy)getSource();
    }
}
