/*
 * A two-column Swing table model of name/value pairs, kept in two parallel lists sorted by name.
 * add inserts before the first name that compares greater, and clear empties both lists and fires
 * a deletion event for the removed rows.
 */
package org.dorvarix.httpsniffer;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * パラメータの一覧を表すテーブルモデルです。
 */
public class ParamTableModel extends AbstractTableModel {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	/** 名前 */
	private final List<String> name = new ArrayList<String>();
	
	/** 値 */
	private final List<String> value = new ArrayList<String>();

	/**
	 * 新しい ParamTableModel インスタンスを構築します。
	 */
	public ParamTableModel() {
	}
	
	/**
	 * パラメータを追加します。
	 */
	public void add(String name, String value) {
		// Comparison is case-sensitive, so "Z" sorts before "a". With names [a, c], adding b
		// inserts at index 1, and adding another c appends it after the first c, so equal names
		// keep their insertion order.
		for( int index=0; index<this.name.size(); index++ ) {
			if( this.name.get(index).compareTo(name) > 0 ) {
				this.name.add(index, name);
				this.value.add(index, value);
				return;
			}
		}
		this.name.add(name);
		this.value.add(value);
	}
	
	/**
	 * 内容をクリアします。
	 */
	public synchronized void clear() {
		final int size = getRowCount();
		name.clear();
		value.clear();
		if( size > 0 ) {
			fireTableRowsDeleted(0, size - 1);
		}
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	public int getColumnCount() {
		return 2;
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	public String getColumnName(int index) {
		if( index == 0 ) {
			return "名前";
		} else {
			return "値";
		}
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	public int getRowCount() {
		return name.size();
	}

	/*
	 * (非 Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int row, int col) {
		if( col == 0 ) {
			return name.get(row);
		} else {
			return value.get(row);
		}
	}

}
