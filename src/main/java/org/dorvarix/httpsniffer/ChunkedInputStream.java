package org.dorvarix.httpsniffer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.util.logging.Logger;

/**
 * Chunked 形式でエンコードされた InputStream から復号メッセージを読み出すためのクラス
 */
public class ChunkedInputStream extends FilterInputStream {

	/** ロガー */
	private static final Logger logger = HttpProxy.logger;
	
	/** 残り */
	private int remaining = 0;

	/** 最終フラグ */
	private boolean eof = false;

	/**
	 * 対象とする InputStream を指定してインスタンスを生成します。
	 * @param in 対象とする InputStream
	 */
	public ChunkedInputStream(final InputStream in) {
		// Wrapping in a PushbackInputStream lets readLine() peek one byte after a CR and put it
		// back when it is not LF; readLine() casts this.in and relies on this.
		super(new PushbackInputStream(in));
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read()
	 */
	@Override public int read() throws IOException {
		if( !next() ) return -1;
		final int value = this.in.read();
		if( value < 0 ) throw new EOFException();
		this.remaining--;
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[])
	 */
	@Override public int read(final byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	@Override public int read(final byte[] b, final int off, final int len) throws IOException {
		if( !next() ) return -1;
		// Never reads past the current chunk, so chunk-size lines are not delivered as data.
		final int length = Math.min(this.remaining, len);
		final int count = this.in.read(b, off, length);
		// A stream ending inside a chunk is an error, not a clean end.
		if( count < 0 ) throw new EOFException();
		this.remaining -= count;
		return count;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#skip(long)
	 */
	@Override public long skip(final long n) throws IOException {
		// Like read, skips only within the current chunk, so size lines are parsed and counted.
		if( !next() ) return 0;
		final long count = this.in.skip(Math.min(this.remaining, n));
		this.remaining -= count;
		return count;
	}
	
	/**
	 * 次のチャンクへ遷移します。
	 * @return 新しい値を取得した場合は true
	 * @throws IOException I/O エラーが発生した場合
	 */
	private boolean next() throws IOException {
		// Only when the current chunk is fully consumed is a new size line parsed.
		if( this.remaining != 0 ) return true;
		if( this.eof ) return false;
		
		String line = readLine().trim();
		// A blank first line is the CRLF that ends the previous chunk's data; the size is on the
		// next line.
		if( line.length() == 0 ) line = readLine().trim();
		// Chunk extensions after ';' are dropped, e.g. "1a;name=v" gives 26 bytes. A size that is
		// not hex throws NumberFormatException.
		if( line.indexOf(';') >= 0 ) line = line.substring(0, line.indexOf(';')).trim();
		this.remaining = Integer.parseInt(line, 16);
		this.eof = this.remaining == 0;
		
		if( this.eof ) {
			logger.finer("last chunk detected, eof");
			// After the zero-size chunk, trailer headers are skipped up to the empty line; end of
			// stream also returns an empty line and stops the loop.
			while( readLine().length() > 0 );
		} else {
			logger.finer("chunk detected: " + this.remaining + " bytes");
		}
		return !this.eof;
	}
	
	/**
	 * 行単位で情報を読み出します。
	 * @return 読み出した行の文字列表現
	 * @throws IOException I/O エラーが発生した場合
	 */
	private String readLine() throws IOException {
		final PushbackInputStream in = (PushbackInputStream)this.in;
		final ByteArrayOutputStream out = new ByteArrayOutputStream(); 
		for(;;) {
			final int b = in.read();
			if( b < 0 || b == '\n' ) {
				break;
			} else if( b == '\r' ) {
				final int b2 = in.read();
				if( b2 != '\n' && b2 >= 0 ) in.unread(b2);
				break;
			} else {
				out.write(b);
			}
		}
		return new String(out.toByteArray(), Charset.forName("UTF-8"));
	}

}
