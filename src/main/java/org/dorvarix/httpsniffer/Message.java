/*
 * Holds what HTTP requests and responses share: the version string, the parsed header list, and
 * the body bytes collected in an in-memory buffer. The body grows through write or readFrom. It is
 * read back raw, or through getContent, which gunzips it when Content-Encoding names gzip. Header
 * turns header text into ordered name/value pairs, matches names without regard to case, and locks
 * its list around each access. The buffer is transient, so writeObject and readObject carry it
 * through serialization as a byte array.
 */
package org.dorvarix.httpsniffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * HTTP メッセージを表すクラスです。
 */
public abstract class Message implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** ロガー */
	private static final Logger logger = HttpProxy.logger;

	/** HTTP バージョン */
	private String version = null;

	/** ヘッダ */
	private Header header = null;

	/** ボディーバッファ (直列化可能でないため writeObject でバイト列として書き出します) */
	private transient ByteArrayOutputStream content = null;

	/**
	 * 新しい Message インスタンスを構築します。
	 */
	protected Message() {
	}

	/**
	 * フィールド "version" の値を取得します。
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * フィールド "version" の値を変更します。
	 */
	public void setVersion(String version) {
		assert version != null;
		this.version = version;
	}

	/**
	 * ステータス文字列を取得します。
	 */
	public abstract String getStatus();

	/**
	 * ヘッダのインスタンスを作成します。
	 */
	public void createHeader(String text) {
		// Asserts that no header exists yet, so each message gets its header once.
		assert header == null;
		this.header = new Header(text);
	}

	/**
	 * フィールド "header" の値を取得します。
	 */
	public Header getHeader() {
		return header;
	}

	/**
	 * ボディの総転送サイズ (Transfer-Encoding 後のサイズ) を取得します。
	 */
	public long getTransferContentSize() {
		// The buffer is created on the first write, so a message that never received body bytes
		// reports 0.
		if (content == null) {
			return 0;
		}
		return content.size();
	}

	/**
	 * ボディ全体のバイト配列を取得します。gzip 形式の場合展開したものが取得され、ヘッダがない場合 {@link #getRawContent()} の
	 * 値が返されます。
	 * 
	 * @throws IOException
	 *             gzip 展開に失敗した場合
	 */
	public byte[] getContent() throws IOException {
		// With no buffer or no header, the stored bytes (or null) come back unchanged. Otherwise a
		// copy is streamed through GZIPInputStream when Content-Encoding is gzip or x-gzip in any
		// letter case, and collected into a new array. Any other encoding comes back as stored.
		if (content == null || getHeader() == null) {
			return getRawContent();
		}
		// An empty body skips decoding, because GZIPInputStream throws on zero bytes when it tries
		// to read the gzip header.
		if (getTransferContentSize() == 0) {
			return getRawContent();
		}
		InputStream raw = getRawInputStream();
		final String encoding = getHeader().getValue("Content-Encoding");
		if (encoding != null
				&& (encoding.equalsIgnoreCase("gzip") || encoding
						.equalsIgnoreCase("x-gzip"))) {
			raw = new GZIPInputStream(raw);
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buff = new byte[1024];
		for (;;) {
			final int read = raw.read(buff);
			if (read < 0) {
				break;
			}
			out.write(buff, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * Transfer-Encoding 展開前のボディコンテンツを取得します。
	 */
	public byte[] getRawContent() throws IOException {
		if (content == null) {
			return null;
		}
		return content.toByteArray();
	}

	/**
	 * Transfer-Encoding 展開前のバイトストリームを返します。バッファ内容のコピーを参照します。
	 */
	public InputStream getRawInputStream() throws IOException {
		if (content == null) {
			return null;
		}
		// The stream reads a copy, so writes made after this call do not show through it.
		return new ByteArrayInputStream(content.toByteArray());
	}

	/**
	 * ボディバッファに指定の内容を書き込みます。
	 */
	public void write(byte[] buff) throws IOException {
		write(buff, 0, buff.length);
	}

	/**
	 * ボディバッファに指定の内容を書き込みます。
	 */
	public void write(byte[] buff, int offset, int length) throws IOException {
		if (content == null) {
			content = new ByteArrayOutputStream();
		}
		this.content.write(buff, offset, length);
	}

	/**
	 * 指定のストリームからバイト列を読み込みます。
	 */
	public void readFrom(InputStream in, long size) throws IOException {
		int read;
		final byte[] buff = new byte[1024];
		// A negative size reads until end of stream, and zero reads nothing. A size of 2500 asks
		// for at most 1024, 1024 and then 452 bytes, stopping early at end of stream. The int cast
		// is bounded by the 1024-byte buffer.
		while (size != 0) {
			read = in.read(buff, 0, size < 0 ? buff.length : (int) Math.min(
					buff.length, size));
			if (read < 0) {
				break;
			}
			write(buff, 0, read);
			if (size > 0) {
				size -= read;
			}
		}
	}

	/**
	 * 指定のストリームにバイト列を書き込みます。
	 */
	public void writeTo(OutputStream out) throws IOException {
		if (content != null) {
			content.writeTo(out);
		}
	}

	/**
	 * ボディバッファをバイト列として直列化します。
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The body is written after the default fields as a byte array, or as null when empty.
		// readObject must read it back in the same order.
		out.defaultWriteObject();
		out.writeObject(getRawContent());
	}

	/**
	 * 直列化されたバイト列からボディバッファを復元します。
	 */
	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		final byte[] raw = (byte[]) in.readObject();
		// A null array leaves the buffer unset, so a restored empty body still reports size 0.
		if (raw != null) {
			write(raw);
		}
	}

	/**
	 * HTTP ヘッダを表すクラスです。
	 */
	public static class Header implements Serializable {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** ヘッダデータ */
		private final List<String[]> headers = new ArrayList<String[]>();

		/**
		 * 指定された文字列からヘッダを構築します。
		 */
		private Header(String string) {
			// A line that starts with whitespace is a folded continuation: it is joined to the
			// previous line with its newline kept, and the loop rechecks the same slot. For
			// example, "X: a" followed by " b" becomes one header whose value is "a\n b". A line
			// with no colon is logged and dropped.
			final String[] lines = string.split("\n");
			final List<String> list = new ArrayList<String>(Arrays
					.asList(lines));
			for (int index = 1; index < list.size(); index++) {
				if (Character.isWhitespace(list.get(index).charAt(0))) {
					list.set(index - 1, list.get(index - 1) + "\n"
							+ list.get(index));
					list.remove(index);
					index--;
				}
			}
			for (int index = 0; index < list.size(); index++) {
				final String line = list.get(index);
				final int colon = line.indexOf(':');
				if (colon < 0) {
					logger.warning(line);
					continue;
				}
				// Splitting at the first colon keeps later colons in the value. "Host: a:8080"
				// gives the name "Host" and the value "a:8080". Trimming also drops a trailing
				// "\r".
				headers.add(new String[] {
						line.substring(0, colon).trim(),
						line.substring(colon + 1).trim() });
			}
		}

		/**
		 * 指定された名前の値を取得します。
		 */
		public String getValue(String name) {
			// Returns the first header whose name matches, or null.
			synchronized (headers) {
				final int index = getIndex(name);
				if (index < 0) {
					return null;
				}
				return headers.get(index)[1];
			}
		}

		/**
		 * 指定された名前に対する値を元の値と置換します。
		 */
		public void replaceValue(String name, String value) {
			// Only the first match is changed. A missing name is appended with its letter case as
			// given.
			synchronized (headers) {
				final int index = getIndex(name);
				if (index < 0) {
					headers.add(new String[] { name, value });
				} else {
					headers.get(index)[1] = value;
				}
			}
		}

		/**
		 * 指定された名前のヘッダをすべて削除します。
		 */
		public void removeAll(String name) {
			// Stepping the index back after each removal makes the loop check the element that
			// slid into that slot.
			synchronized (headers) {
				for (int index = 0; index < headers.size(); index++) {
					if (name.equalsIgnoreCase(headers.get(index)[0])) {
						headers.remove(index);
						index--;
					}
				}
			}
		}

		/**
		 * 指定された名前の最初のインデクスを取得します。
		 */
		private int getIndex(String name) {
			// Callers must hold the lock on headers, and every caller in this class takes it
			// first.
			assert Thread.holdsLock(headers);
			final int[] indexes = getIndexes(name);
			if (indexes.length == 0) {
				return -1;
			} else {
				return indexes[0];
			}
		}

		/**
		 * 指定された名前のインデクスをすべて取得します。
		 */
		private int[] getIndexes(String name) {
			assert Thread.holdsLock(headers);
			final List<Integer> indexes = new ArrayList<Integer>();
			for (int index = 0; index < headers.size(); index++) {
				if (name.equalsIgnoreCase(headers.get(index)[0])) {
					indexes.add(index);
				}
			}
			final int[] array = new int[indexes.size()];
			for (int index = 0; index < indexes.size(); index++) {
				array[index] = indexes.get(index);
			}
			return array;
		}

		/*
		 * (非 Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString() {
			// Joins the headers as "Name: value" separated by "\n", with no trailing newline.
			// Folded values keep their embedded newline.
			final StringBuilder buff = new StringBuilder();
			synchronized (headers) {
				for (int index = 0; index < headers.size(); index++) {
					if (index != 0) {
						buff.append('\n');
					}
					buff.append(headers.get(index)[0]).append(": ").append(
							headers.get(index)[1]);
				}
			}
			return buff.toString();
		}

	}

}
