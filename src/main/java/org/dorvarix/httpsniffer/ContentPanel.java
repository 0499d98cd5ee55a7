/*
 * Shows an HTTP message body three ways, as a hex dump, as decoded text and as an image, each on
 * its own tab. setContent stores the bytes and Content-Type under the panel's lock, puts
 * placeholders in the views and starts a daemon worker running run(). The worker builds all three
 * views off the event thread and posts each one to Swing with invokeLater. A result is dropped if
 * a later setContent has already replaced the thread field. Text is decoded with the charset
 * picked in the combo, or, when the combo holds null, with getDefaultCharset. setDisplayText hides
 * text with many replacement characters behind a button.
 */
package org.dorvarix.httpsniffer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * HTTP メッセージのコンテントを表示するためのパネルです。
 * コンテントのデータを表示するための Swing コンポーネントを pack して利用者には
 * バイナリ、テキスト、画像の表示のためのパネルを提供します。
 * 
 * <p>このクラスは Swing 以外に I/O を必要とする表示のための各種処理を担います。</p>
 */
public class ContentPanel extends JPanel implements Runnable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** ロガー */
	private static final Logger logger = HttpProxy.logger;
	
	/** 全文字コード */
	private static final Charset[] CHARSET_ALL;
	
	/** IANA 公式の文字コード */
	private static final Charset[] CHARSET_IANA;

	/** 静的イニシャライザ */
	static {
		// availableCharsets is sorted by canonical name, so both arrays are alphabetical;
		// CHARSET_IANA keeps only the charsets whose isRegistered is true and is the combo's
		// starting list.
		final SortedMap<String,Charset> m = Charset.availableCharsets();
		CHARSET_ALL = new ArrayList<Charset>(m.values()).toArray(new Charset[m.size()]);
		final List<Charset> list = new ArrayList<Charset>();
		for( final Charset cs : CHARSET_ALL ) {
			if( cs.isRegistered() ) list.add(cs);
		}
		CHARSET_IANA = list.toArray(new Charset[list.size()]);
	}
	
	/** コンテントのバイナリデータ */
	private byte[] content = null;
	
	/** Content-Type */
	private String contentType = null;
	
	/** バイナリの内容を表示するためのコンポーネント */
	private final JTextArea binary = new JTextArea();

	/** テキストの内容を表示するためのコンポーネント */
	private final JTextArea text = new JTextArea();

	/** テキストの文字コードを選択するためのコンポーネント */
	private final JComboBox textCharset = new JComboBox();
	
	/** テキスト一時停止用コンポーネント */
	private final JButton textGuard = new JButton();
	
	/** テキストのカードレイアウト */
	private final JPanel textCards = new JPanel();
	
	/** テキスト表示のための退避*/
	private String textEscape = null;
	
	/** 画像の内容を表示するためのコンポーネント */
	private final JLabel image = new JLabel();

	/** バイナリ→文字列変換のためのスレッド */
	private transient Thread thread = null;
	
	/**
	 * インスタンスを生成します。
	 */
	public ContentPanel() {
		
		// Each builder also sets up the field component it shows, so these calls must run before
		// the first setContent.
		final JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("バイナリ", getBinaryPanel());
		tabs.addTab("テキスト", getTextPanel());
		tabs.addTab("画像", getImagePanel());

		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, tabs);
	}

	/**
	 * コンテントのバイナリデータ及び MIME-Type を指定します。
	 * メッセージの内容を画像やテキストなどの適切な形式で表示します。
	 * @param content 表示するコンテントのバイナリデータ
	 * @param contentType メッセージの Content-Type 情報(存在しない場合は null)
	 */
	public void setContent(final byte[] content, final String contentType) {
		// This times only the setup and the thread start; the conversion itself runs later on the
		// worker.
		final long time = System.currentTimeMillis();
		logger.finer("setContent(content," + contentType + ")");
		// Content, contentType and thread change together under the lock, and run() reads thread
		// and content under the same lock. Replacing thread makes every older worker fail its
		// identity checks, so it stops or drops its results. The thread is a daemon, so an
		// unfinished conversion does not keep the JVM alive.
		synchronized (this) {
			this.content = content;
			this.contentType = contentType;
			this.binary.setText("変換中...");
			this.image.setIcon(null);
			// The placeholder has no U+FFFD, so this shows the text card and clears any saved
			// guarded text from the previous body.
			setDisplayText("変換中...");
			this.thread = new Thread(this);
			this.thread.setDaemon(true);
			this.thread.start();
		}
		logger.fine("setContent(): " + (System.currentTimeMillis() - time) + "ms");
	}
	
	/*
	 * バイナリ用コンテントを構築します。
	 */
	private JPanel getBinaryPanel() {
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		
		this.binary.setEditable(false);
		// Keeps the default font size but uses monospaced glyphs so the hex columns and the ASCII
		// column line up.
		this.binary.setFont(new Font("monospaced", Font.PLAIN, binary.getFont().getSize()));
		layout(panel, new JScrollPane(this.binary), 0, 0, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1.0, 1.0, 0, 0, 0, 0, 0, 0);
		
		return panel;
	}
	
	/*
	 * テキスト用コンテントを構築します。
	 */
	private JPanel getTextPanel() {
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		// 文字コード選択部
		set(this.textCharset, CHARSET_IANA);
		layout(panel, this.textCharset, 0, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0.0, 0.0, 0, 0, 0, 0, 0, 0);
		// Re-decodes synchronously on the event thread with the newly selected charset; picking
		// the leading null entry falls back to getDefaultCharset.
		this.textCharset.addItemListener(new ItemListener(){
			/* (non-Javadoc)
			 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
			 */
			@Override
			public void itemStateChanged(final ItemEvent e) {
				updateTextPanel();
			}}
		);

		// 全文字コード表示のためのチェックボックス
		final JCheckBox showAll = new JCheckBox();
		showAll.setText("全て表示");
		showAll.setSelected(false);
		// Weight 1.0 lets the checkbox take the extra width, so the combo stays at its preferred
		// size on the left.
		layout(panel, showAll, 1, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 1.0, 0.0, 0, 0, 0, 0, 0, 0);
		showAll.addItemListener(new ItemListener() {
			/* (non-Javadoc)
			 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
			 */
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// set() repopulates the combo and tries to keep the current selection.
				if( showAll.isSelected() ) {
					set(textCharset, CHARSET_ALL);
				} else {
					set(textCharset, CHARSET_IANA);
				}
			}}
		);

		// テキスト表示領域
		this.textCards.setLayout(new CardLayout());
		// Spans both columns so the text area sits under the combo and the checkbox and takes all
		// remaining space.
		layout(panel, this.textCards, 0, 1, 2, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, 1.0, 1.0, 0, 0, 0, 0, 0, 0);
		this.text.setLineWrap(true);
		this.text.setTabSize(4);
		this.text.setEditable(false);
		// The card names "text" and "guard" are the keys setTextGuard passes to CardLayout.show.
		this.textCards.add("text", new JScrollPane(this.text));
		
		// 意図しないテキスト表示を抑止するためのメッセージ領域
		this.textGuard.setText("バイナリもしくは文字化けを含みます。表示する場合はこのパネルを押してください。");
		this.textGuard.setVisible(false);
		this.textCards.add("guard", this.textGuard);
		this.textGuard.addActionListener(new ActionListener() {
			/* (non-Javadoc)
			 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Clicking the guard shows the text card and moves the saved text into the text
				// area.
				setTextGuard(false);
			}}
		);

		// 初期状態のカードを表示
		((CardLayout)this.textCards.getLayout()).show(this.textCards, "text");
		
		return panel;
	}
	
	/*
	 * 画像用コンテントを構築します。
	 */
	private JPanel getImagePanel() {
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		// 画像表示領域
		layout(panel, new JScrollPane(this.image), 0, 0, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, 1.0, 1.0, 0, 0, 0, 0, 0, 0);
		
		return panel;
	}
	
	/*
	 * テキストの表示文字コードが更新された
	 */
	private void updateTextPanel() {
		// Unlike run(), this decodes on the event thread, up to the 64 KiB limit of
		// getDisplayText.
		Charset cs = (Charset)this.textCharset.getSelectedItem();
		if( cs == null ) cs = getDefaultCharset();
		setDisplayText(getDisplayText(this.content, cs));
		// Scrolls back to the start after the text is replaced.
		this.text.setCaretPosition(0);
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		final Thread t = Thread.currentThread();
		byte[] content;
		synchronized (this) {
			// Stops at once if a newer setContent replaced the thread before this worker got the
			// lock.
			if( this.thread != t ) return;
			content = this.content;
		}
		// Each costly step is followed by a check so a stale worker does no further work, and each
		// posted task checks again, because setContent may run between the post and its execution.
		final String bin = getDisplayBinary(content);
		if( this.thread != t ) return;
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if( ContentPanel.this.thread == t ) {
				binary.setText(bin);
				binary.setCaretPosition(0);
			}
		}});
		
		// A null selection means the charset is detected from the header or the body.
		Charset cs = (Charset)this.textCharset.getSelectedItem();
		if( cs == null ) cs = getDefaultCharset();
		final String text = getDisplayText(content, cs);
		if( this.thread != t ) return;
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if( ContentPanel.this.thread == t ) {
				setDisplayText(text);
				ContentPanel.this.text.setCaretPosition(0);
			}
		}});
		
		final Icon icon = getDisplayImage(content);
		if( this.thread != t ) return;
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if( ContentPanel.this.thread == t ) {
				image.setIcon(icon);
				if( icon != null ) image.setSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
				// Walks up past the viewport and the scroll pane to the nearest JPanel, the image
				// tab's panel, and resizes and lays it out again to match the new icon.
				Container p = image.getParent();
				while( (!(p instanceof JPanel)) && (p != null) ) p = p.getParent();
				if( p != null ) {
					if( icon != null ) p.setSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
					p.doLayout();
				}
			}
		}});
	}
	
	/**
	 * 非同期にバイナリコンテントの 16 進ダンプの文字列表現を作成します。
	 * @param content コンテント
	 * @return 16 進表現を作成した文字列
	 */
	private static String getDisplayBinary(final byte[] content) {
		final StringWriter writer = new StringWriter();
		final PrintWriter out = new PrintWriter(writer);
		final StringBuilder sb = new StringBuilder(16);
		// 40960 rows of 16 bytes, so at most 655360 bytes are dumped; later bytes are left out
		// without a marker.
		final int limitRows = 40960;
		out.println("    : 00 01 02 03 04 05 06 07  08 09 0A 0B 0C 0D 0E 0F |");
		out.println("----+--------------------------------------------------+------------------");
		// A null content prints only the two header lines.
		for( int row=0; content!=null && row*16<Math.min(content.length, limitRows*16); row++ ) {
			out.printf("%04X: ", row*16);
			for( int col=0; col<16; col++ ) {
				final int index = row * 16 + col;
				if( index < content.length ) {
					// Prints each byte as two hex digits from its high and low nibbles; for byte
					// -1, (-1>>4)&0xF is 15 and -1&0xF is 15, giving "FF ". Bytes are signed, so
					// the ASCII test below turns every byte of 0x80 and above into '.'.
					out.printf("%X%X ", (content[index]>>4)&0xF, content[index]&0xF);
					if( content[index] >= 0x20 && content[index] < 0x7F ) {
						sb.append((char)content[index]);
					} else {
						sb.append('.');
					}
					// The extra space after column 7 splits each row into two groups of eight, as
					// in the header.
					if( col == 7 ) {
						out.print(' ');
						sb.append(' ');
					}
				} else {
					// On the last, partial row each missing column is padded with three spaces
					// plus the middle gap, so the '|' stays aligned; for 20 bytes, row 1 holds 4
					// bytes and columns 4 to 15 are padded.
					while( col < 16 ) {
						out.print("   ");
						if( col++ == 7 ) out.print(" ");
					}
					break;
				}
			}
			out.printf("| %s%n", sb);
			sb.setLength(0);
		}
		return writer.toString();
	}
	
	/**
	 * 非同期にテキストコンテントの表示文字列を作成します。
	 * @param content コンテント
	 * @param charset 文字セット
	 * @return 表示文字列
	 */
	private static String getDisplayText(final byte[] content, final Charset charset) {
		if( content == null ) return "";
		// Only the first 64 KiB are decoded; a cut through a multibyte character can leave a
		// replacement character before the marker.
		final int max = 64 * 1024;
		String text = new String(content, 0, Math.min(content.length, max), charset);
		if( content.length > max ) text += "(省略)";
		return text;
	}
	
	/**
	 * 非同期に画像コンテントの画像アイコンを作成します。
	 * @param content コンテント
	 * @return 画像アイコン
	 */
	private static Icon getDisplayImage(final byte[] content) {
		if( content == null ) return null;
		try {
			// ImageIO.read returns null when no installed reader knows the format, so most
			// non-image bodies give no icon without a warning; only exceptions are logged.
			final BufferedImage image = ImageIO.read(new ByteArrayInputStream(content));
			if( image == null ) return null;
			return new ImageIcon(image);
		} catch( final Exception ex ) {
			logger.log(Level.WARNING, "fail to convert image", ex);
			return null;
		}
	}
	
	/**
	 * テキストコンポーネントに表示するテキストを設定します。
	 * @param text 設定するテキスト
	 */
	private void setDisplayText(final String text) {
		
		// バイナリもしくは文字化けと判定した場合、設定しない
		final int ratio = 100;		// 1/100 の判定
		boolean replace = false;
		// The ratio is taken against the whole checked length, not the count so far: with 8192
		// checked characters, 81 U+FFFD (0.99%) pass and the 82nd triggers; with 50 characters one
		// U+FFFD (2%) does. Empty text is never guarded.
		int count = 0, length = Math.min(text.length(), 8192);
		for( int index=0; index<length; index++ ) {
			if( text.charAt(index) == '\uFFFD' ) {
				count += 1;
				if( (double)count / length >= 1D / ratio ) {
					replace = true;
					break;
				}
			}
		}
		
		// テキストガード状態の変更
		this.textEscape = null;
		// Guarded text is kept out of the text area and saved in textEscape until the guard button
		// is pressed.
		if( replace ) {
			setTextGuard(true);
			this.text.setText("");
			this.textEscape = text;
		} else {
			setTextGuard(false);
			this.text.setText(text);
			this.textEscape = null;
		}
	}
	
	/**
	 * テキストコンポーネントの表示状態を変更します。
	 * @param guard ガード状態の場合 true
	 */
	private void setTextGuard(final boolean guard) {
		((CardLayout)this.textCards.getLayout()).show(this.textCards, guard ? "guard" : "text");
		// With no saved text this only switches cards, so the text already shown stays.
		if( !guard && this.textEscape != null ) {
			this.text.setText(this.textEscape);
			this.textEscape = null;
		}
	}
	
	/**
	 * 文字列表現から文字コードを推定します。
	 * @return 推定した文字コード
	 */
	private Charset getDefaultCharset() {
		
		// Content-Type ヘッダの指定
		if( this.contentType != null ) {
			// Order of precedence: the header charset, then an XML declaration, an HTML meta tag,
			// a CSS @charset, and last the platform default.
			final Charset cs = parseContentType(this.contentType);
			if( cs != null ) return cs;
		}
		
		if( this.content != null ) {
			// Reads the first 4096 bytes as US-ASCII; non-ASCII bytes become replacement
			// characters, but ASCII markup near the top still matches.
			final String text = new String(this.content, 0, Math.min(this.content.length, 4096), Charset.forName("us-ascii"));
			
			// <?xml declaration
			Matcher m = Pattern.compile("<\\?xml\\s([^?]*)\\?>").matcher(text);
			// Only the first XML declaration is looked at; an unsupported encoding falls through
			// to the meta search.
			if( m.find() ) {
				logger.finer("finding charset from xml declaration: " + m.group(1));
				m = Pattern.compile("encoding\\s*=\\s*[\"']([a-zA-Z0-9][a-zA-Z0-9\\-_]*)[\"']").matcher(m.group(1));
				if( m.find() ) {
					logger.finer("finding charset from xml declaration: encoding=\"" + m.group(1) + "\"");
					if( Charset.isSupported(m.group(1)) ) return Charset.forName(m.group(1));
					logger.finer("xml encoding " + m.group(1) + " is not supported");
				}
			}
			
			// <meta content-type header
			m = Pattern.compile("<meta\\s+http-equiv\\s*=\\s*[\"']?content-type[\"']?\\s+content\\s*=\\s*[\"']?([^\"'>]*)", Pattern.CASE_INSENSITIVE).matcher(text);
			// Tries each meta tag in turn until one yields a supported charset; its content is
			// parsed like a header, so it needs a ";charset=" part.
			while( m.find() ) {
				logger.finer("finding charset from html meta tag: " + m.group(1));
				final Charset cs = parseContentType(m.group(1));
				if( cs != null ) return cs;
			}
			
			// @charset in css
			m = Pattern.compile("@charset\\s+[\"']?([a-zA-Z0-9][a-zA-Z0-9\\-_]*)[\"']?").matcher(text);
			// Only the first @charset match is used, wherever it appears in the 4096 bytes.
			if( m.find() ) {
				logger.finer("finding charset from css @charset: " + m.group(1));
				if( Charset.isSupported(m.group(1)) ) return Charset.forName(m.group(1));
			}
		}
		
		logger.finer("apply default charset");
		return Charset.defaultCharset();
	}
	
	/**
	 * Content-Type ヘッダから文字コードの情報を抽出します。charset が存在しない場合は null が返ります。
	 * @param value Content-Type ヘッダの値
	 * @return 文字コードもしくは存在しない場合は null を返します
	 */
	private Charset parseContentType(final String value) {
		// The charset must follow a ';', so "text/html;charset=utf-8" matches but a bare
		// "charset=utf-8" does not. A name must begin with a letter or digit, so an empty or
		// "-x" name counts as no charset instead of making isSupported throw.
		final Matcher m = Pattern.compile(";\\s*charset\\s*=\\s*[\"']?([a-zA-Z0-9][a-zA-Z0-9\\-_]*)[\"']?", Pattern.CASE_INSENSITIVE).matcher(value);
		if( !m.find() ) {
			logger.finer("content-type not contain charset: " + value);
			return null;
		}
		
		final String charset = m.group(1);
		// The regex has already limited the name to letters, digits, '-' and '_', starting with a
		// letter or digit.
		if( !Charset.isSupported(charset) ) {
			logger.warning("charset not supported: " + charset);
			return null;
		} else {
			logger.finer("charset determine: " + charset);
			return Charset.forName(charset);
		}
	}

	/**
	 * コンボボックスの内容を置き換えます。現在選択されている項目は極力継承します。
	 * @param combo 対象とするコンボボックス
	 * @param items 変更する項目
	 */
	private void set(final JComboBox combo, final Object[] items) {
		// The leading null item stands for automatic detection; the old selection is restored if
		// it is still in the new list.
		final Object selected = combo.getSelectedItem();
		combo.removeAllItems();
		combo.addItem(null);
		for( int index=0; index<items.length; index++ ) combo.addItem(items[index]);
		combo.setSelectedItem(selected);
	}
	
	/**
	 * GridBagLayout のためのコンポーネントレイアウトを行います。対象とするコンテナは
	 * GridBagLayout 以外であってはなりません。
	 * @param panel コンポーネントの接するパネル
	 * @param component コンポーネント
	 * @param x グリッド X 座標
	 * @param y グリッド Y 座標
	 * @param w グリッド幅
	 * @param h グリッド高さ
	 * @param anchor アンカー
	 * @param fill 塗りつぶし状態
	 * @param weightx X 方向のリサイズ時の伸縮数
	 * @param weighty Y 方向のリサイズ時の伸縮数
	 * @param ipadx コンポーネント含めた X 方向の幅
	 * @param ipady コンポーネント含めた Y 方向の幅
	 * @param top 上マージン
	 * @param left 左マージン
	 * @param bottom 下マージン
	 * @param right 右マージン
	 */
	protected static void layout(final Container panel, final Component component, final int x, final int y, final int w, final int h, final int anchor, final int fill, final double weightx, final double weighty, final int ipadx, final int ipady, final int top, final int left, final int bottom, final int right) {
		// Checked only when assertions are enabled.
		assert panel.getLayout() instanceof GridBagLayout;
		final GridBagConstraints cons = new GridBagConstraints();
		cons.gridx = x;
		cons.gridy = y;
		cons.gridwidth = w;
		cons.gridheight = h;
		cons.anchor = anchor;
		cons.fill = fill;
		cons.weightx = weightx;
		cons.weighty = weighty;
		cons.ipadx = ipadx;
		cons.ipady = ipady;
		// The four margins go to Insets in top, left, bottom, right order, the same order as the
		// parameters.
		cons.insets = new Insets(top, left, bottom, right);
		panel.add(component, cons);
	}

}
