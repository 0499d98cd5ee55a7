/*
 * Starts the application once through main, finds the window's controls by type and label, and
 * runs the proxy end to end over real sockets. The tests run in name order and share the static
 * window, so running() starts the proxy on a free port only when it is stopped, and it clears the
 * request list before each scenario. exchange sends a request whose absolute URL points at a
 * one-shot Origin server, reads until the proxy closes, and waits for the new row to reach
 * DISCONNECTED. The test then checks what the origin received and what the list recorded.
 */
package org.dorvarix.httpsniffer;

import static org.dorvarix.httpsniffer.SwingHelper.all;
import static org.dorvarix.httpsniffer.SwingHelper.await;
import static org.dorvarix.httpsniffer.SwingHelper.edt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * HttpSniffer.main で開いたウィンドウを通して、プロキシの各機能を試験します。
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpSnifferTest {

	private static Frame frame;
	private static JFormattedTextField port;
	private static JButton exec, clear;
	private static JTable requests;
	private static HttpProxyPanel panel;

	@BeforeClass
	public static void open() throws Exception {
		HttpSniffer.main(new String[0]);
		// Raising the level to WARNING hides the proxy's lower-level log records during the run.
		HttpProxy.logger.setLevel(Level.WARNING);
		// The window is found by its title, and get() throws if main did not open it.
		frame = edt(() -> Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("HTTP Sniffer Proxy")).findFirst().get());
		port = all(frame, JFormattedTextField.class).get(0);
		exec = button("開始");
		clear = button("全削除");
		// The request table is the one whose model is a Sniffer, which also lets tests read the
		// recorded messages.
		requests = all(frame, JTable.class).stream().filter(t -> t.getModel() instanceof Sniffer).findFirst().get();
		panel = all(frame, HttpProxyPanel.class).get(0);
	}

	private static JButton button(final String text) {
		return all(frame, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	/** プロキシが動いていなければ空いているポートで開始し、一覧を空にしてポートを返します。 */
	private static int running() throws Exception {
		// The button label carries the state: the start label means the proxy is stopped.
		if( edt(() -> exec.getText().equals("開始")) ) {
			final int free;
			// A ServerSocket on port 0 gets a free port from the system and is closed at once so
			// that the proxy can bind the same number.
			try( ServerSocket s = new ServerSocket(0) ) { free = s.getLocalPort(); }
			edt(() -> { port.setText(String.valueOf(free)); exec.doClick(); return null; });
			// Waits until a plain connection succeeds, which shows the listener is up.
			await("listening", () -> accepts(free));
		}
		// Clearing on every call means row 0 is always the first exchange of the current test.
		edt(() -> { clear.doClick(); return null; });
		return Integer.parseInt(port.getText());
	}

	private static boolean accepts(final int p) {
		try( Socket s = new Socket("localhost", p) ) {
			return true;
		} catch( IOException ex ) {
			return false;
		}
	}

	/** プロキシへ要求を送り、接続が閉じられるまでの応答を返します。一覧の行が完了するまで待ちます。 */
	private static byte[] exchange(final String request, final byte[] body, final boolean shutdown) throws Exception {
		// The row count before sending, because the wait below expects exactly one new row.
		final int rows = edt(() -> requests.getRowCount());
		final byte[] answer;
		try( Socket s = new Socket("localhost", Integer.parseInt(port.getText())) ) {
			// A 10-second read timeout makes a stalled proxy fail the test instead of hanging it.
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
			s.getOutputStream().write(body);
			// The half-close marks the end of a request that the proxy cannot parse, so it does
			// not wait for more input.
			if( shutdown ) s.shutdownOutput();
			// readAllBytes returns only when the proxy closes its side, so the result is
			// everything the proxy relayed.
			answer = s.getInputStream().readAllBytes();
		}
		// Column 0 holds the enum state, so identity comparison is enough.
		await("row done", () -> requests.getRowCount() == rows + 1 && requests.getModel().getValueAt(rows, 0) == HttpProxy.State.DISCONNECTED);
		return answer;
	}

	/** 一接続だけ受け付け、要求を記録して指定の応答を返すオリジンサーバです。 */
	private static class Origin extends Thread {
		/**
		 * The socket is bound in the field initializer on an ephemeral localhost port, before
		 * start(), so url() works as soon as the constructor returns.
		 */
		final ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
		final byte[] answer;
		final boolean close;
		/**
		 * Volatile, so the test thread sees the values the server thread wrote.
		 */
		volatile String head;
		volatile byte[] body;

		/** close が true なら応答後に閉じ、false ならプロキシが閉じるまで接続を保ちます。 */
		Origin(final byte[] answer, final boolean close) throws IOException {
			this.answer = answer;
			this.close = close;
			start();
		}

		String url(final String path) {
			return "http://localhost:" + socket.getLocalPort() + path;
		}

		@Override public void run() {
			// Both sockets close on the way out, after the answer or after the wait for the proxy
			// to close.
			try( ServerSocket ss = socket; Socket c = ss.accept() ) {
				final InputStream in = c.getInputStream();
				final ByteArrayOutputStream buff = new ByteArrayOutputStream();
				while( !buff.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n") ) buff.write(in.read());
				head = buff.toString(StandardCharsets.UTF_8);
				final Matcher m = Pattern.compile("(?i)content-length: (\\d+)").matcher(head);
				// Content-Length is matched case-insensitively, and if it is absent no body is
				// read.
				body = in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0);
				c.getOutputStream().write(answer);
				// When close is false the server keeps reading until the proxy closes, so the
				// proxy ends the exchange.
				if( !close ) in.readAllBytes();
			} catch( IOException ex ) {
				// 接続が来なければ head は null のまま残ります。
			}
		}
	}

	private static Object cell(final int row, final int col) throws Exception {
		return edt(() -> requests.getModel().getValueAt(row, col));
	}

	@Test
	public void job1_mainOpensTheWindow() throws Exception {
		assertTrue(edt(() -> frame.isShowing()));
		// The defaults expected: port 8088 and seven columns in the request table.
		assertEquals("8088", port.getText());
		assertTrue(exec.isEnabled());
		assertEquals(7, requests.getColumnCount());
	}

	@Test
	public void job2_portCheckEnablesTheStartButton() throws Exception {
		final String old = port.getText();
		// An empty value, a non-number and a value above 65535 must each disable the start button,
		// while 65535 enables it.
		for( final String bad : new String[] { "", "80a", "65536" } ) {
			assertFalse(bad, edt(() -> { port.setText(bad); return exec.isEnabled(); }));
		}
		assertTrue(edt(() -> { port.setText("65535"); return exec.isEnabled(); }));
		// Restores the field, because later tests read the port from it.
		edt(() -> { port.setText(old); return null; });
	}

	@Test
	public void job3_startAndStop() throws Exception {
		final int p = running();
		assertEquals("停止", exec.getText());
		assertFalse(port.isEnabled());
		edt(() -> { exec.doClick(); return null; });
		assertEquals("開始", exec.getText());
		assertTrue(port.isEnabled());
		final long t = System.currentTimeMillis();
		await("stopped", () -> !accepts(p));
		// The port must stop accepting within 2.5 seconds of the stop click.
		assertTrue(System.currentTimeMillis() - t < 2500);
		// This socket holds the port, so the start fails and the UI must fall back to the stopped
		// state.
		try( ServerSocket taken = new ServerSocket(0, 5, InetAddress.getByName("localhost")) ) {
			edt(() -> { port.setText(String.valueOf(taken.getLocalPort())); exec.doClick(); return null; });
			await("failed start shown as stopped", () -> exec.getText().equals("開始") && port.isEnabled());
		}
	}

	@Test
	public void job4_relaysContentLengthRequestAndResponse() throws Exception {
		running();
		final byte[] answer = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.UTF_8);
		final Origin origin = new Origin(answer, false);
		final byte[] body = new byte[2500];
		Arrays.fill(body, (byte)'x');
		// A POST in absolute form with proxy-only headers and a 2500-byte body. The origin must
		// get the path in origin form, Connection: close and no Keep-Alive header, and the body
		// must arrive whole.
		final byte[] got = exchange("POST " + origin.url("/p?q=1") + " HTTP/1.1\r\nHost: localhost\r\nProxy-Connection: Keep-Alive\r\nKeep-Alive: 300\r\nContent-Length: 2500\r\n\r\n", body, false);
		assertArrayEquals(answer, got);
		origin.join(5000);
		assertTrue(origin.head, origin.head.startsWith("POST /p?q=1 HTTP/1.1\r\n"));
		assertTrue(origin.head, origin.head.contains("\r\nConnection: close\r\n"));
		assertFalse(origin.head, origin.head.contains("Keep-Alive"));
		assertArrayEquals(body, origin.body);
	}

	@Test
	public void job4_relaysChunkedGzipRawAndRecordsItDecoded() throws Exception {
		running();
		final ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try( GZIPOutputStream out = new GZIPOutputStream(gz) ) { out.write("圧縮された本文".getBytes(StandardCharsets.UTF_8)); }
		final byte[] z = gz.toByteArray();
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		// The first chunk line carries an extension, the gzip data is split after 10 bytes, and a
		// trailer header follows the zero chunk.
		answer.write(String.format("%x;ext=1\r\n", 10).getBytes(StandardCharsets.US_ASCII));
		answer.write(z, 0, 10);
		answer.write(String.format("\r\n%x\r\n", z.length - 10).getBytes(StandardCharsets.US_ASCII));
		answer.write(z, 10, z.length - 10);
		answer.write("\r\n0\r\nX-Trailer: t\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		final Origin origin = new Origin(answer.toByteArray(), false);
		// The client gets the bytes unchanged, chunk framing included.
		assertArrayEquals(answer.toByteArray(), exchange("GET " + origin.url("/z") + " HTTP/1.1\r\n\r\n", new byte[0], false));
		final Response response = edt(() -> ((Sniffer)requests.getModel()).get(0).getResponse());
		// The recorded response keeps the gzip bytes as its raw content, while getContent returns
		// them decoded.
		assertArrayEquals(z, response.getRawContent());
		assertEquals("圧縮された本文", new String(response.getContent(), StandardCharsets.UTF_8));
	}

	@Test
	public void job4_relaysBodyEndedByServerClose() throws Exception {
		running();
		// An HTTP/1.0 answer with no length, so the body ends only when the origin closes.
		final byte[] answer = "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nuntil close".getBytes(StandardCharsets.UTF_8);
		final Origin origin = new Origin(answer, true);
		assertArrayEquals(answer, exchange("GET " + origin.url("/c") + " HTTP/1.0\r\n\r\n", new byte[0], false));
	}

	@Test
	public void job5_unparsableRequestLineIsKeptAndNotSent() throws Exception {
		running();
		final Origin origin = new Origin(new byte[0], true);
		// The proxy must not connect here, so accept times out after 1.5 seconds and head stays
		// null.
		origin.socket.setSoTimeout(1500);
		// The version "HTTP/x" cannot be parsed, and "rest" has no line end.
		final String raw = "GET " + origin.url("/") + " HTTP/x\r\nrest";
		assertEquals(0, exchange(raw, new byte[0], true).length);
		// The request is recorded byte for byte even though it is not sent.
		assertEquals(raw, new String(edt(() -> ((Sniffer)requests.getModel()).get(0).getRequest().getRawContent()), StandardCharsets.UTF_8));
		origin.join(5000);
		assertEquals(null, origin.head);
	}

	@Test
	public void job6_rowShowsTheExchange() throws Exception {
		running();
		final Origin origin = new Origin("HTTP/1.1 404 Not Found\r\nContent-Type: text/html\r\nContent-Length: 3\r\n\r\nabc".getBytes(StandardCharsets.UTF_8), false);
		exchange("GET " + origin.url("/a/b?c=d") + " HTTP/1.1\r\n\r\n", new byte[0], false);
		// Columns 1 to 6 hold a Date, host:port, the method with path and query, the status code
		// with its phrase, the content type, and the length as a Long.
		assertTrue(cell(0, 1) instanceof Date);
		assertEquals("localhost:" + origin.socket.getLocalPort(), cell(0, 2));
		assertEquals("GET /a/b?c=d", cell(0, 3));
		assertEquals("404 Not Found", cell(0, 4));
		assertEquals("text/html", cell(0, 5));
		assertEquals(3L, cell(0, 6));
		final Sniffer.Renderer renderer = new Sniffer.Renderer();
		// The arrows are indexed by ordinal, so the order of the State constants matters.
		final String[] arrows = { "→", "←", "" };
		for( final HttpProxy.State state : HttpProxy.State.values() ) {
			assertEquals(arrows[state.ordinal()], ((JLabel)renderer.getTableCellRendererComponent(requests, state, false, false, 0, 0)).getText());
		}
	}

	@Test
	public void job7_deleteKeyAndClearAll() throws Exception {
		running();
		// Each path goes to its own origin, giving rows 0, 1 and 2 in order.
		for( final String path : new String[] { "/0", "/1", "/2" } ) {
			final Origin origin = new Origin("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8), false);
			exchange("GET " + origin.url(path) + " HTTP/1.1\r\n\r\n", new byte[0], false);
		}
		edt(() -> {
			requests.setRowSelectionInterval(0, 0);
			requests.addRowSelectionInterval(2, 2);
			// The Delete key removes every selected row, here rows 0 and 2, and leaves "/1".
			requests.dispatchEvent(new KeyEvent(requests, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		assertEquals(1, (int)edt(() -> requests.getRowCount()));
		assertEquals("GET /1", cell(0, 3));
		edt(() -> { clear.doClick(); return null; });
		assertEquals(0, (int)edt(() -> requests.getRowCount()));
	}

	@Test
	public void job8_detailShowsStatusHeadersParametersAndCookies() throws Exception {
		running();
		Origin origin = new Origin("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8), false);
		// A POST with a query, a form body and two cookies, followed by a GET with none of them.
		exchange("POST " + origin.url("/f?a=1") + " HTTP/1.1\r\nCookie: sid=abc; lang=ja\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 7\r\n\r\n", "c=3&b=2".getBytes(StandardCharsets.UTF_8), false);
		origin = new Origin("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8), false);
		exchange("GET " + origin.url("/") + " HTTP/1.1\r\n\r\n", new byte[0], false);
		// The detail panel's first table holds parameters and its second holds cookies, and its
		// second radio button switches to the response.
		final JTable param = all(panel, JTable.class).get(0), cookie = all(panel, JTable.class).get(1);
		final JTextPane meta = all(panel, JTextPane.class).get(0);
		final JRadioButton response = all(panel, JRadioButton.class).get(1);
		edt(() -> { requests.setRowSelectionInterval(0, 0); return null; });
		final Callable<String> shown = () -> meta.getDocument().getText(0, meta.getDocument().getLength()).trim();
		// The expected text has the request line and the header lines joined by single spaces.
		assertTrue(edt(shown), edt(shown).startsWith("POST /f?a=1 HTTP/1.1 Cookie: sid=abc; lang=ja Content-Type"));
		edt(() -> { response.doClick(); return null; });
		assertTrue(edt(shown), edt(shown).startsWith("HTTP/1.1 200 OK Content-Length: 0"));
		// Query and body parameters are merged and listed by name, and cookies are listed the same
		// way.
		assertEquals("a=1 b=2 c=3", rows(param.getModel()));
		assertEquals("lang=ja sid=abc", rows(cookie.getModel()));
		edt(() -> { requests.setRowSelectionInterval(1, 1); return null; });
		// Selecting the GET row, which has no parameters and no cookies, empties both tables.
		assertEquals("", rows(param.getModel()));
		assertEquals("", rows(cookie.getModel()));
	}

	/**
	 * Joins the rows as name=value separated by spaces, and returns an empty string for an empty
	 * model.
	 */
	private static String rows(final TableModel model) throws Exception {
		return edt(() -> {
			final StringBuilder sb = new StringBuilder();
			for( int row = 0; row < model.getRowCount(); row++ ) {
				sb.append(sb.length() > 0 ? " " : "").append(model.getValueAt(row, 0)).append('=').append(model.getValueAt(row, 1));
			}
			return sb.toString();
		});
	}

}
