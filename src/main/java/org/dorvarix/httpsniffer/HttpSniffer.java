/*
 * Builds a Swing window that runs a local HTTP proxy on a chosen port and lists each proxied
 * exchange in a table, with the selected exchange shown in a detail panel below. The toolbar
 * button calls start, which creates a Server thread bound to localhost. That thread accepts
 * connections and hands each one to its own Proxy thread, which wraps it in an HttpProxy, adds it
 * to the Sniffer model and reports state changes. Model changes from these worker threads are
 * posted to the event thread with SwingUtilities.invokeLater. The proxy field is shared with the
 * Server thread: stop clears it and interrupts the thread, and the Server loop ends once it no
 * longer finds itself there.
 */
package org.dorvarix.httpsniffer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

/**
 * 簡単な HTTP テストツールです。
 */
public class HttpSniffer extends JFrame {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** ロガー */
	private static final Logger logger = HttpProxy.logger;
	
	/** リクエスト一覧テーブル */
	private final JTable requests = new JTable();
	
	/** 通信一覧テーブルモデル */
	private final Sniffer requestsModel = new Sniffer();
	
	/** 現在選択しているリクエストパネル */
	private final HttpProxyPanel proxyPanel = new HttpProxyPanel();
	
	/** 分割ペイン */
	private final JSplitPane split = new JSplitPane();
	
	/** プロキシポート */
	private final JFormattedTextField port = new JFormattedTextField(
			new DecimalFormat("####0"));

	/** 実行ボタン */
	private final JButton exec = new JButton();

	/** プロキシサーバ */
	private transient Server proxy = null;

	/**
	 * HTTP プロキシウィンドウを構築します。
	 */
	public HttpSniffer() {
		
		setTitle("HTTP Sniffer Proxy");

		// ウィンドウの設定
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(BorderLayout.NORTH, getToolbar());
		getContentPane().add(BorderLayout.CENTER, split);
		
		// 下に詳細表示
		split.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// A resize weight of 0.0 gives all extra height to the detail panel, so the list keeps its
		// 120-pixel divider position when the window grows.
		split.setResizeWeight(0.0);
		split.setDividerLocation(120);
		split.setTopComponent(new JScrollPane(requests));
		split.setBottomComponent(proxyPanel);
		
		// 一覧の初期設定
		requests.setModel(requestsModel);
		// Sniffer does not override getColumnClass, so every column reports Object.class and this
		// one renderer formats all seven columns.
		requests.setDefaultRenderer(Object.class, 
				new Sniffer.Renderer());
		// With auto-resize off, the preferred widths below are kept as set, and the scroll pane
		// scrolls horizontally when their sum is wider than the view.
		requests.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		final TableColumnModel columnModel = requests.getColumnModel();
		// The indexes follow Sniffer's column order: state, date, server, request, response,
		// Content-Type, transfer size.
		columnModel.getColumn(0).setPreferredWidth(20);
		columnModel.getColumn(1).setPreferredWidth(160);
		columnModel.getColumn(2).setPreferredWidth(150);
		columnModel.getColumn(3).setPreferredWidth(320);
		columnModel.getColumn(4).setPreferredWidth(120);
		columnModel.getColumn(5).setPreferredWidth(80);
		columnModel.getColumn(6).setPreferredWidth(60);
		requests.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent event) {
				// A modifier mask of 0 means a bare Delete press; Shift+Delete or Ctrl+Delete does
				// nothing here.
				if( event.getKeyCode() == KeyEvent.VK_DELETE &&
					event.getModifiers() == 0 ) {
					// 行削除
					deleteSelected();
				}
			}
		});
		// The selected row is -1 when the selection is cleared, for example by deleteSelected, so
		// the panel keeps showing the last proxy. A view row is converted to a model index before
		// it is looked up in requestsModel.
		requests.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent event) {
				final int row = requests.getSelectedRow();
				if( row >= 0 ) {
					final int index = requests.convertRowIndexToModel(row);
					final HttpProxy proxy = requestsModel.get(index);
					proxyPanel.setProxy(proxy);
				}
			}
		});
		
		pack();
		// pack lays out the components first, then the window is forced to a fixed 800x480.
		setSize(800, 480);

	}
	
	/**
	 * ツールバーを構築します。
	 */
	private JToolBar getToolbar() {

		final JToolBar bar = new JToolBar();
		final JButton button;

		// ラベル
		bar.add(new JLabel("プロキシ"));
		
		// 接続ポート
		port.setValue(8088);
		port.setHorizontalAlignment(SwingConstants.RIGHT);
		// The preferred, maximum and minimum widths are all pinned to 60 pixels, so the toolbar
		// layout does not stretch the field across the bar.
		port.setPreferredSize(new Dimension(60, port.getPreferredSize().height));
		port.setMaximumSize(new Dimension(60, Integer.MAX_VALUE));
		port.setMinimumSize(new Dimension(60, 1));
		// Every insert, removal or change in the text re-runs checkEnabled, so the start button
		// follows each keystroke.
		port.getDocument().addDocumentListener(new DocumentListener(){
			public void changedUpdate(DocumentEvent event) {
				HttpSniffer.this.checkEnabled();
			}
			public void insertUpdate(DocumentEvent event) {
				HttpSniffer.this.checkEnabled();
			}
			public void removeUpdate(DocumentEvent event) {
				HttpSniffer.this.checkEnabled();
			}
		});
		bar.add(port);
		
		// 実行ボタン
		exec.setText("開始");
		exec.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				// A null proxy means the server is stopped, so one button toggles between start
				// and stop. The port field is disabled while the server runs.
				if( proxy == null ) {
					start(Integer.parseInt(port.getText()));
				} else {
					stop();
				}
			}
		});
		bar.add(exec);
		
		// スペーサ
		bar.addSeparator();
		
		// 初期化
		button = new JButton("全削除");
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				// Clears every row, including rows whose connections are still running. Later
				// updates for those proxies find no row and only log a warning in Sniffer.update.
				requestsModel.clear();
			}
		});
		bar.add(button);
		
		return bar;
		
	}
	
	/**
	 * ポート番号の値を評価し、ボタンの状態を変更します。
	 */
	private void checkEnabled() {
		// Accepts 0 to 65535. For example, "70000" parses but is pushed into the same catch as ""
		// or "80a", so all three disable the button. With 0, ServerSocket binds any free port.
		try {
			final int parsed = Integer.parseInt(port.getText());
			if( parsed < 0 || parsed > 65535 ) {
				throw new NumberFormatException();
			}
			exec.setEnabled(true);
		} catch( NumberFormatException ex ) {
			exec.setEnabled(false);
		}
	}
	
	/**
	 * 選択行を削除します。
	 */
	private void deleteSelected() {
		// View rows are mapped to model indexes before anything is removed. Sniffer.remove sorts
		// them and deletes from the highest down, so the order here does not matter.
		final int[] selected = requests.getSelectedRows();
		if( selected == null || selected.length == 0 ) {
			logger.finer("no selected rows");
			return;
		}
		for( int index=0; index<selected.length; index++ ) {
			selected[index] = requests.convertRowIndexToModel(selected[index]);
		}
		requests.clearSelection();
		requestsModel.remove(selected);
		logger.finer(selected.length + " rows deleted");
	}
	
	/**
	 * サーバを起動します。
	 */
	public void start(int port) {
		// The button and field switch to the running state even if a server already exists, but a
		// second Server is never created. Binding happens later inside Server.run, so a failed
		// bind surfaces there and calls stop.
		HttpProxy.logger.fine("start: " + port);
		exec.setText("停止");
		this.port.setEnabled(false);
		if( proxy == null ) {
			proxy = new Server(port);
			proxy.start();
		}
	}
	
	/**
	 * サーバを停止します。
	 */
	public void stop() {
		HttpProxy.logger.fine("stop");
		if( proxy != null ) {
			// Interrupting the thread and clearing the field both end the Server loop. Because
			// accept times out every second, the loop sees either change within about one second.
			proxy.interrupt();
			proxy = null;
		}
		exec.setText("開始");
		port.setEnabled(true);
	}

	/**
	 * アプリケーションのエントリーポイントです。
	 */
	public static void main(String[] args) {

		final ConsoleHandler handler;
		final JFrame frame;
		
		// Apple JVM properties for the screen menu bar and the application name, set before the
		// frame is built.
		System.setProperty("com.apple.macos.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name",
				"Http Sniffer");
		
		// Both the handler and the logger are set to ALL. A ConsoleHandler defaults to INFO, so
		// without this the fine and finer messages logged through HttpProxy.logger would not
		// print.
		handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		HttpProxy.logger.addHandler(handler);
		HttpProxy.logger.setLevel(Level.ALL);
		
		frame = new HttpSniffer();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);

	}

	/**
	 * ユーザーコネクションです。
	 */
	private class Proxy extends Thread implements HttpProxyListener {
		
		/** ソケット */
		private final Socket client;
		
		/**
		 * 指定されたソケットからコネクションを生成します。
		 */
		public Proxy(Socket client) {
			this.client = client;
		}
		
		/**
		 * The add is queued with invokeLater before the listener is registered. Every later
		 * proxyStateChanged goes through the same FIFO event queue, so the row already exists when
		 * its first update runs. The finally block closes the client socket however execute ends.
		 */
		public void run() {
			try {
				final HttpProxy proxy = new HttpProxy();
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						requestsModel.add(proxy);
					}
				});
				proxy.addHttpProxyListener(this);
				proxy.execute(client);
			} catch( Exception ex ) {
				ex.printStackTrace();
			} finally {
				try {
					client.close();
				} catch( IOException ex ) {
				}
			}
		}

		/*
		 * (非 Javadoc)
		 * @see org.dorvarix.httpsniffer.HttpProxyListener#proxyStateChanged(org.dorvarix.httpsniffer.HttpProxyEvent)
		 */
		public void proxyStateChanged(final HttpProxyEvent e) {
			// Called on this connection's thread, and posted to the event thread so table events
			// fire where Swing expects them.
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					requestsModel.update(e.getProxy());
				}
			});
		}
		
	}
	
	/**
	 * サーバスレッドです。
	 */
	private class Server extends Thread {

		/** ポート */
		private final int port;
		
		/**
		 * 指定したポート上でリッスンします。
		 */
		public Server(int port) {
			this.port = port;
		}
		
		/**
		 * Listens only on the localhost address with a backlog of 20. The one-second accept
		 * timeout lets the loop recheck the interrupt flag and the proxy field, because
		 * Thread.interrupt does not wake a blocked ServerSocket.accept.
		 */
		public void run() {
			
			ServerSocket socket;
			Socket client;

			socket = null;
			try {
				final InetAddress addr = InetAddress.getByName("localhost");
				socket = new ServerSocket(port, 20, addr);
				socket.setSoTimeout(1000);
				logger.fine("start proxy server: " + socket.getInetAddress() + ":" + socket.getLocalPort());
				// proxy == this fails once stop clears the field or start installs a newer Server,
				// and either case ends this loop.
				while( isInterrupted() == false && proxy == this ) {
					try {
						client = socket.accept();
					} catch( SocketTimeoutException timeout ) {
						continue;
					}
					// Client reads time out after 300000 ms, which is five minutes.
					client.setSoTimeout(300000);
					logger.fine("accept connection: " + client.getInetAddress() + ":" + client.getPort());
					new Proxy(client).start();
				}
			} catch( IOException ex ) {
				// A failed bind, such as a port still in use, or a failed accept ends this server;
				// it is logged and the buttons return to the stopped state unless a newer server
				// has already taken its place.
				logger.log(Level.WARNING, "proxy server failed: " + port, ex);
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						if( proxy == Server.this ) HttpSniffer.this.stop();
					}
				});
			} finally {
				// Closes the listening socket on both a normal exit and a failure, freeing the
				// port for the next start.
				try {
					if( socket != null ) {
						socket.close();
					}
				} catch( IOException ex ) {
				}
			}
			logger.fine("stop proxy server");
			
		}
		
	}

}
