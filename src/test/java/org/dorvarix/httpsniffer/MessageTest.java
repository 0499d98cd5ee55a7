/*
 * Tests Message parsing directly, without sockets: header folding, lookup and editing,
 * ChunkedInputStream decoding and skipping, Java serialization of a response, and a gzip header on
 * an empty body.
 */
package org.dorvarix.httpsniffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * ヘッダ、チャンク形式、コンテント展開の規則を試験します。
 */
public class MessageTest {

	@Test
	public void headerFoldingReplaceAndRemove() {
		final Request request = new Request();
		// The indented line " two" continues X-Long, and lookups ignore the case of header names.
		request.createHeader("Host: a\nX-Long: one\n two\nkeep-alive: 1\nConnection: keep-alive\nConnection: x\nKeep-Alive: 2");
		assertEquals("one\n two", request.getHeader().getValue("x-long"));
		request.getHeader().replaceValue("CONNECTION", "close");
		request.getHeader().replaceValue("Via", "p");
		request.getHeader().removeAll("Keep-Alive");
		// replaceValue changes only the first matching line, in place, and appends the header when
		// the name is missing. removeAll drops both Keep-Alive lines whatever their case.
		assertEquals("Host: a\nX-Long: one\n two\nConnection: close\nConnection: x\nVia: p", request.getHeader().toString());
		assertNull(request.getHeader().getValue("Keep-Alive"));
	}

	@Test
	public void chunkedStreamWithBareLineFeedsAndTruncation() throws Exception {
		final Request message = new Request();
		// Chunks with bare line feeds, an extension and a trailer; the length -1 reads to the end
		// of the stream.
		message.readFrom(new ChunkedInputStream(new ByteArrayInputStream("3\nabc\n2;x=y\nde\n0\nT: 1\n\n".getBytes(StandardCharsets.US_ASCII))), -1);
		assertArrayEquals("abcde".getBytes(StandardCharsets.US_ASCII), message.getRawContent());
		final ChunkedInputStream skipped = new ChunkedInputStream(new ByteArrayInputStream("3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
		// skip counts decoded bytes and passes over the framing, so "ab" is skipped and 'c' comes
		// next.
		assertEquals(2, skipped.skip(2));
		assertEquals('c', skipped.read());
		assertEquals('d', skipped.read());
		try {
			// The chunk declares 5 bytes but the stream ends after 2, which must raise
			// EOFException.
			new Request().readFrom(new ChunkedInputStream(new ByteArrayInputStream("5\r\nab".getBytes(StandardCharsets.US_ASCII))), -1);
			fail("a stream ending inside a chunk must throw");
		} catch( EOFException ex ) {
		}
	}

	@Test
	public void serializedMessageKeepsHeaderAndBody() throws Exception {
		final Response response = new Response();
		response.createHeader("Content-Type: text/plain");
		response.write("body".getBytes(StandardCharsets.US_ASCII));
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( ObjectOutputStream out = new ObjectOutputStream(bytes) ) { out.writeObject(response); }
		final Response copy = (Response)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("text/plain", copy.getHeader().getValue("Content-Type"));
		assertArrayEquals("body".getBytes(StandardCharsets.US_ASCII), copy.getContent());
	}

	@Test
	public void emptyGzipBodyIsReturnedWithoutDecoding() throws Exception {
		final Response response = new Response();
		response.createHeader("Content-Encoding: gzip");
		// An empty body with a gzip header comes back empty instead of failing to decode.
		response.write(new byte[0]);
		assertArrayEquals(new byte[0], response.getContent());
	}

}
