package org.dorvarix.httpsniffer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP Proxy handler class.
 * 
 *
 */
public class HttpProxy implements Serializable {

	// --- [constant] --------------------------------------------------- 
	
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	/** logging channel */
	public static final Logger logger = Logger.getLogger(HttpProxy.class.getName());

	// --- [public enum] -----------------------------------------------
	
	/**
	 * State of proxy.
	 * 
	 */
	public static enum State {
		REQUEST,	// processing request
		RESPONSE,	// processing response
		DISCONNECTED;
	}
	
	// --- [private field] ---------------------------------------------
	
	private final Date date = new Date();
	private Request request = null;
	private Response response = null;
	
	private State state = State.REQUEST;
	private List<HttpProxyListener> listeners = new ArrayList<HttpProxyListener>();
	
	// --- [public method] ---------------------------------------------
	
    /**
     * Returns date. 
     *   @return date
     */
	public Date getDate() {
		return date;
	}
    /**
     * Returns state. 
     *   @return state
     */
	public State getState() {
		return state;
	}
	/**
	 * Returns request message.
	 * 
	 * @return request message
	 */
	public Request getRequest() {
		return request;
	}
	/**
	 * Returns response message.
	 * 
	 * @return response message
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * Returns server name.
	 * 
	 * @return server name
	 */
	public String getServerName() {
		if( this.request == null || this.request.getUrl() == null ) {
			return null;
		}
		return this.request.getUrl().getHost();
	}
	
	/**
	 * Returns server port.
	 * 
	 * @return server port
	 */
	public int getServerPort() {
		if( this.request == null || this.request.getUrl() == null ) {
			return 0;
		}
		URL url = this.request.getUrl();
		if( url.getPort() <= 0 ) {
			return url.getDefaultPort();
		}
		return url.getPort();
	}

	/**
	 * Relays one HTTP exchange between the client socket and the target server.
	 * 
	 * @param socket client socket
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public void execute(Socket socket) throws IOException, URISyntaxException {
		try {
			relay(socket);
		} finally {
			// DISCONNECTED is always reported last, even after an unparsable request line, an
			// error or an interrupt.
			this.state = State.DISCONNECTED;
			this.fireProxyStateChanged();
		}
	}

	private void relay(Socket socket) throws IOException, URISyntaxException {
		this.request = new Request();
		logger.entering(HttpProxy.class.getName(), "execute");
	
		// read HTTP request status
		PushbackInputStream sin = new PushbackInputStream(socket.getInputStream());
		String line = readLine(sin);
		logger.finer("read request status: " + line);
		
		// parse status line with regular expression
		Matcher matcher = Pattern.compile("([^\\s]+)\\s+([^\\s]+)\\s+HTTP/(\\d+\\.\\d+)").matcher(line);
		if( !matcher.matches() ) {
			logger.warning("invalid request status: " + line);
			// An unparsable first line is kept as raw request content together with everything
			// after it, and no server connection is made.
			this.request.write((line + "\r\n").getBytes("UTF-8"));
			this.request.readFrom(sin, -1);
			return;
		}
		
		logger.fine(line);
		for(int i=1;i<matcher.groupCount()+1;i++) {
			logger.finer("[" + i + "] " + matcher.group(i));
		}
		this.request.setMethod(matcher.group(1));
		this.request.setUrl(new URL(matcher.group(2)));
		this.request.setVersion("HTTP/" + matcher.group(3));
		fireProxyStateChanged();
		
		// connect target server
		String sname = this.getServerName();
		int sport = this.getServerPort();
		logger.finer("connecting server: " + sname + ":" + sport);
		// Opens a fresh connection per exchange; with no port in the URL the scheme default is
		// used, e.g. 80 for http.
		Socket server = new Socket(sname, sport);
		try {
			logger.finer("server connection success: " + server.getInetAddress() + ":" + server.getPort());
			
			// start proxy
			Thread req = new Sender(sin, server.getOutputStream());
			req.start();
			Thread res = new Receiver(new PushbackInputStream(server.getInputStream()), socket.getOutputStream());
			res.start();
			
			// wait for up and down
			logger.finer("waiting request/response...");
			// Both joins must finish before the server socket is closed in finally, or the other
			// direction would be cut mid-transfer.
			req.join();
			res.join();
			logger.finer("fine");
			
		} catch( InterruptedException ex ) {
			// pass through
            
        } finally {
			try{ server.close(); } catch( IOException ex ) { }
		}
	}

	private void request(PushbackInputStream sin, OutputStream out) throws IOException {
		this.state = State.REQUEST;
		
		// read request header
		StringBuilder sb = new StringBuilder();
		readHeader(sin, sb);
		this.request.createHeader(sb.toString());
		// Forcing Connection: close and dropping keep-alive headers makes the server end the body
		// by closing, so one socket carries one exchange.
		this.request.getHeader().replaceValue("Connection", "close");
		this.request.getHeader().removeAll("Keep-Alive");
		this.request.getHeader().removeAll("Proxy-Connection");
		logger.finer("read request hreader");
		logger.finest(this.request.getHeader().toString());

		// send request header
		this.state = State.REQUEST;
		// Only the path and query of the absolute URL go to the server, an empty path as "/"; header
		// lines are rejoined with CRLF and followed by the blank line.
		String s = this.request.getMethod() + " " + (this.request.getUrl().getPath().length() == 0 ? "/" : "") + this.request.getUrl().getFile() + " " + this.request.getVersion() + "\r\n" + 
			this.request.getHeader().toString().replaceAll("\n", "\r\n") + "\r\n\r\n";
		out.write(s.getBytes("UTF-8"));
		out.flush();
		logger.finer("send request status and headers");
		logger.finest(s);
		
		// read request content
		this.state = State.REQUEST;
		// Without a usable Content-Length the body is taken as empty, so a chunked request body is
		// not relayed.
		long size = 0;
		String sizestr = this.request.getHeader().getValue("Content-Length");
		if( sizestr != null ) {
			try {
				size = Long.parseLong(sizestr);
			} catch( NumberFormatException ex ) {
				logger.warning("invalid content-length: " + sizestr);
			}
		}
		logger.finer("request content-length: " + size);
		if( size > 0 ) {
			this.state = State.REQUEST;
			byte[] buff = new byte[1024];
			for(long read = size;read > 0;) {
				// Reads at most 1024 bytes per call and never past the declared length, e.g. 2500
				// bytes take reads of 1024, 1024 and 452.
				int len = sin.read(buff, 0, (int)Math.min(buff.length, read));
				if( len < 0 ) {
					// The message reports how far it got, e.g. "eof detected at: 1024/2500".
					throw new EOFException("eof detected at: " + (size - read) + "/" + size);
				}
				this.request.write(buff, 0, len);
				read -= len;
			}
		}
		logger.finer("read request content: " + this.request.getTransferContentSize() + " bytes");
		
		// send request content
		this.state = State.REQUEST;
		this.fireProxyStateChanged();
		// The whole request body is buffered before it is sent, so the server sees none of it
		// until it is complete.
		this.request.writeTo(out);
		out.flush();
		logger.finer("send request content");
	}
	
	private void response(PushbackInputStream sin, OutputStream out) throws IOException {
		this.response = new Response();
		this.state = State.RESPONSE;
		
		// read status line
		String line = readLine(sin);
		logger.fine("response status: " + line);
		Matcher matcher = Pattern.compile("HTTP/(\\d+\\.\\d+)\\s+(\\d+)\\s*(.*)").matcher(line);
		if( !matcher.matches() ) {
			logger.warning("invalid response status: " + line);
			this.response.write((line + "\r\n").getBytes());
			this.response.readFrom(sin, -1);
			this.response.writeTo(out);
			return;
		}
		for(int i=1;i<matcher.groupCount()+1;i++) {
			logger.finer("[" + i + "] " + matcher.group(i));
		}
		this.response.setVersion("HTTP/" + matcher.group(1));
		this.response.setCode(Integer.parseInt(matcher.group(2)));
		this.response.setPhrase(matcher.group(3));
		this.state = State.RESPONSE;
		this.fireProxyStateChanged();
		
		// read response header
		this.state = State.RESPONSE;
		StringBuilder sb = new StringBuilder();
		readHeader(sin, sb);
		this.response.createHeader(sb.toString());
		this.fireProxyStateChanged();
		logger.finer("read response header");
		logger.finest(this.response.getHeader().toString());

		// send response header
		this.state = State.RESPONSE;
		String s = this.response.getVersion() + " " + this.response.getCode() + " " + this.response.getPhrase() + "\r\n" + 
			this.response.getHeader().toString().replaceAll("\n", "\r\n") + "\r\n\r\n";
		out.write(s.getBytes("UTF-8"));
		out.flush();
		logger.finer("send response status and headers");
		logger.finest(s);
		
		// read response content
		long size = -1;
		String sizestr = this.response.getHeader().getValue("Content-Length");
		try {
			if( sizestr != null ) {
				size = Long.parseLong(sizestr.trim());
			} 
		} catch( NumberFormatException ex ) {
			logger.warning("invalid response content-length: " + sizestr);
		}
		// content read here is passed through to the client as it is read
		PushbackInputStream bin = new PushbackInputStream(new BypassInputStream(sin, out));
		String value = this.response.getHeader().getValue("Transfer-Encoding");
		if( value != null && value.equalsIgnoreCase("chunked") ) {
			// Chunk decoding sits above the bypass, so the client still receives the raw chunked
			// framing while the recorded content is decoded; Content-Length is ignored here.
			bin = new PushbackInputStream(new ChunkedInputStream(bin));
			size = -1;
		}
		this.state = State.RESPONSE;
		logger.finer("reading response content...: " + size + " bytes");
		this.response.readFrom(bin, size);
		logger.finer("read and send response content: " + this.response.getTransferContentSize() + " bytes");
		this.fireProxyStateChanged();
		
		out.flush();
		logger.finer("send response content");
	}
	
	private static void readHeader(PushbackInputStream sin, StringBuilder sb) throws IOException {
		for(;;) {
			String line = readLine(sin);
			
			// blank line ends the header
			if( line.length() == 0 ) {
				return;
			}
			
			// append to header buffer to parse later
			if( sb.length() > 0 ) {
				sb.append('\n');
			}
			sb.append(line);
		}
	}
	
    private static String readLine(PushbackInputStream in) throws IOException {
    	ByteArrayOutputStream sb = new ByteArrayOutputStream();
    	for(;;) {
    		int r = in.read();
            // Accepts LF, CR or CRLF as a line end; a byte after a lone CR is pushed back for the
            // next read.
            if( r < 0 || r == '\n' ) {
                break;
            } else if( r == '\r' ) {
                if( (r = in.read()) != '\n' && r >= 0 ) {
                    in.unread(r);
                }
                break;
            } else {
    			sb.write(r);
    		}
    	}
        // An empty string is returned both for a blank line and at end of stream.
        return new String(sb.toByteArray(), Charset.forName("UTF-8"));
    }

	// --- [public method] ---------------------------------------------
    /**
     * Adds a listener notified of proxy state changes.
     * 
     * @param listener listener to be added
     */
    public void addHttpProxyListener(HttpProxyListener listener) {
    	this.listeners.add(listener);
    }
    /**
     * Removes a listener.
     * 
     * @param listener listener to be removed
     */
    public void removeHttpProxyListener(HttpProxyListener listener) {
    	this.listeners.remove(listener);
    }
    
    private void fireProxyStateChanged() {
    	HttpProxyEvent event = new HttpProxyEvent(this);
    	// Listeners run on whichever thread fires, including the sender and receiver threads.
    	for(int i=0;i<this.listeners.size();i++) {
    		this.listeners.get(i).proxyStateChanged(event);
    	}
    }
	
	
	// --- [private class] ---------------------------------------------
	
	/**
	 * Sender thread class.
	 * 
	 */
	private class Sender extends Thread {

		// --- [field] -------------------------------------------------
		
		private final PushbackInputStream in;
		private final OutputStream out;
		
		// --- [public method] -----------------------------------------
		
		public Sender(PushbackInputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}
		
		@Override
		public void run() {
			try {
				request(this.in, this.out);
			} catch( Exception ex ) {
				logger.log(Level.INFO, "request", ex);
			}
		}
	}
	
	/**
	 * Receiver thread class.
	 * 
	 */
	private class Receiver extends Thread {

		// --- [field] -------------------------------------------------
		
		private final PushbackInputStream in;
		private final OutputStream out;
		
		// --- [public method] -----------------------------------------
		
		public Receiver(PushbackInputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}
		
		@Override
		public void run() {
			try {
				response(this.in, this.out);
			} catch( Exception ex ) {
				logger.log(Level.INFO, "response", ex);
			}
		}
	}
}
