package org.dorvarix.httpsniffer;

import java.util.EventListener;

/**
 * HTTP proxy listener interface.
 * 
 *
 */
public interface HttpProxyListener extends EventListener {

	// --- [public method] ---------------------------------------------
	
    /**
     * Handler method of proxy state changed.
     *
     * @param event event to be invoked
     */
	public void proxyStateChanged(HttpProxyEvent event);
}
