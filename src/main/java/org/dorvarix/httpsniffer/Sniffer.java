/*
 * A table model that lists HttpProxy exchanges, one row per proxy in arrival order, with seven
 * columns taken from each proxy's state, date, server, request and response. add, update, remove
 * and clear lock the list and fire the matching row events; HttpSniffer calls them on the event
 * thread. Renderer turns numbers, dates and proxy states into display text and sets the alignment
 * for each cell.
 */
package org.dorvarix.httpsniffer;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * スニファーテーブルを表すテーブルモデルです。
 */
public class Sniffer extends AbstractTableModel {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** プロキシ情報 */
	private List<HttpProxy> proxies = new ArrayList<HttpProxy>();

	/**
	 * 新しい Sniffer インスタンスを構築します。
	 */
	public Sniffer() {
	}

	/**
	 * 指定のインデクスのプロキシインスタンスを取得します。
	 */
	public HttpProxy get(int index) {
		synchronized (proxies) {
			return proxies.get(index);
		}
	}

	/**
	 * プロキシインスタンスを追加します。
	 */
	public void add(HttpProxy proxy) {
		synchronized (this.proxies) {
			this.proxies.add(proxy);
			// A new proxy is always appended, so the inserted row is size - 1.
			fireTableRowsInserted(this.proxies.size() - 1,
					this.proxies.size() - 1);
		}
	}

	/**
	 * 指定されたプロキシインスタンスの状態が変化したことを通知します。
	 */
	public void update(HttpProxy proxy) {
		synchronized (this.proxies) {
			// No row is found when the proxy was deleted or cleared while its connection kept
			// running, and then only a warning is logged.
			final int index = this.proxies.indexOf(proxy);
			if (index >= 0) {
				fireTableRowsUpdated(index, index);
				HttpProxy.logger.finer("table row " + index + " updated");
			} else {
				HttpProxy.logger.warning("proxy not found in table");
			}
		}
	}

	/**
	 * 指定されたインデクスのエントリを削除します。
	 */
	public void remove(int... indexes) {
		synchronized (proxies) {
			// The caller's array is sorted in place. For [5, 2, 7], the removals run 7, 5, 2.
			// Going upward instead, removing 2 first would shift the old row 5 to index 4.
			Arrays.sort(indexes);
			// 大きい値から削除すれば値がずれずに削除される。
			for (int index = indexes.length - 1; index >= 0; index--) {
				proxies.remove(indexes[index]);
				fireTableRowsDeleted(indexes[index], indexes[index]);
			}
		}
	}

	/**
	 * すべてのエントリを削除します。
	 */
	public void clear() {
		synchronized (proxies) {
			// The size is taken before clearing so the event covers the old rows. An empty list
			// fires nothing, since the range would be 0 to -1.
			final int size = proxies.size();
			proxies.clear();
			if (size > 0) {
				fireTableRowsDeleted(0, size - 1);
			}
		}
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 7;
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "";
		case 1:
			return "日時";
		case 2:
			return "サーバ";
		case 3:
			return "リクエスト";
		case 4:
			return "レスポンス";
		case 5:
			return "Content-Type";
		case 6:
			return "転送サイズ";
		}
		assert false;
		return null;
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return this.proxies.size();
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int col) {
		final HttpProxy proxy = this.proxies.get(row);
		switch (col) {
		case 0:
			// Columns 0, 1 and 6 return an enum, a Date and a Long, which Renderer formats by
			// type.
			return proxy.getState();
		case 1:
			return proxy.getDate();
		case 2:
			// Null cells render blank. The server column is shown as name:port.
			if (proxy.getServerName() == null) {
				return null;
			}
			return proxy.getServerName() + ":" + proxy.getServerPort();
		case 3:
			if (proxy.getRequest() == null || proxy.getRequest().getUrl() == null) {
				return null;
			}
			return proxy.getRequest().getMethod() + " " + proxy.getRequest().getUrl().getFile();
		case 4:
			// A response code of 0 is treated as no response yet, so the cell stays blank.
			if (proxy.getResponse() == null || proxy.getResponse().getCode() == 0) {
				return null;
			}
			return proxy.getResponse().getCode() + " "
					+ proxy.getResponse().getPhrase();
		case 5:
			if (proxy.getResponse() == null
					|| proxy.getResponse().getHeader() == null) {
				return null;
			}
			return proxy.getResponse().getHeader().getValue("Content-Type");
		case 6:
			if (proxy.getResponse() == null) {
				return null;
			}
			return proxy.getResponse().getTransferContentSize();
		}
		assert false;
		return null;
	}

	/**
	 * 表示テーブルのレンダラーです。
	 */
	public static class Renderer extends DefaultTableCellRenderer {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/*
		 * (非 Javadoc)
		 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// The renderer component is reused for every cell, so each branch sets its own
			// alignment; otherwise one cell's alignment would carry over to the next. Numbers are
			// grouped by the default locale, for example 1234567 as "1,234,567" in English.
			if (value instanceof Number) {
				value = NumberFormat.getNumberInstance().format(
						((Number) value).longValue());
				setHorizontalAlignment(SwingConstants.RIGHT);
			} else if (value instanceof Date) {
				value = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS")
						.format((Date) value);
				setHorizontalAlignment(SwingConstants.RIGHT);
			} else if (value instanceof HttpProxy.State) {
				// DISCONNECTED shows blank, REQUEST shows a right arrow and RESPONSE shows a left
				// arrow.
				switch ((HttpProxy.State) value) {
				case DISCONNECTED:
					value = "";
					break;
				case REQUEST:
					value = "→";
					break;
				case RESPONSE:
					value = "←";
					break;
				default:
					assert false;
				}
				setHorizontalAlignment(SwingConstants.LEFT);
			} else {
				setHorizontalAlignment(SwingConstants.LEFT);
			}
			return super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}

	}

}
