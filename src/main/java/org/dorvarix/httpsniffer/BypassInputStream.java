package org.dorvarix.httpsniffer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 読み込んだバイト列をそのまま指定の OutputStream へも書き出す InputStream です。
 */
public class BypassInputStream extends FilterInputStream {

	/** 読み込んだ内容の転送先 */
	private final OutputStream out;

	/**
	 * 読み込み元と転送先を指定してインスタンスを生成します。
	 * @param in 読み込み元の InputStream
	 * @param out 読み込んだ内容の転送先
	 */
	public BypassInputStream(final InputStream in, final OutputStream out) {
		super(in);
		this.out = out;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read()
	 */
	@Override public int read() throws IOException {
		final int value = this.in.read();
		// Only real bytes are copied; the -1 that marks end of stream goes back to the caller but
		// is never written to out.
		if( value >= 0 ) this.out.write(value);
		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	@Override public int read(final byte[] b, final int off, final int len) throws IOException {
		final int count = this.in.read(b, off, len);
		// Only the count actually read is copied, so a result of 0 or -1 writes nothing.
		if( count > 0 ) this.out.write(b, off, count);
		return count;
	}

}
