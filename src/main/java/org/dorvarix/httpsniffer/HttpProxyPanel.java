/*
 * Shows one captured HTTP exchange taken from an HttpProxy: a toolbar of two radio buttons picks
 * the request or the response, and update() renders that message's status line and header as HTML
 * in the upper pane and hands its body and Content-Type to the ContentPanel below. The left side
 * holds two tables that update() refills from the request alone: parameters from the URL query
 * plus a form-urlencoded body, and cookies from the Cookie header. setProxy() and the radio toggle
 * both call update(), so the whole view is rebuilt each time.
 */
package org.dorvarix.httpsniffer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JToolBar;

/**
 * Proxy display panel class.
 * 
 *
 */
public class HttpProxyPanel extends JPanel {

	// --- [constant] --------------------------------------------------
	
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	// --- [private field] ---------------------------------------------
	
	private HttpProxy proxy = null;
	/**
	 * Its selection decides which message update() shows; the response button is local and only
	 * grouped with it.
	 */
	private final JRadioButton request;
	private final ParamTableModel param;
	private final ParamTableModel cookie;
	private final JTextPane meta;
	/**
	 * Receives the shown message's body bytes and content type; it gets null when nothing is
	 * shown.
	 */
	private final ContentPanel content;
	/**
	 * split1 puts the parameter tables left of the message view; split2 stacks the header pane
	 * above the body.
	 */
	private final JSplitPane split1, split2;
	
	// --- [public method] ---------------------------------------------
	
	/**
	 * Constructor.
	 */
	public HttpProxyPanel() {

		// initialize 
		this.request = new JRadioButton();
		this.param = new ParamTableModel();
		this.cookie = new ParamTableModel();
		this.meta = new JTextPane();
		this.content = new ContentPanel();
		this.split1 = new JSplitPane();
		this.split2 = new JSplitPane();
		
		// layout
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		JPanel center = new JPanel();
		center.setLayout(new BorderLayout());
		
		JToolBar toolbar = new JToolBar();
		ButtonGroup group = new ButtonGroup();
		this.request.setText("リクエスト");
		this.request.setSelected(true);
		JRadioButton response = new JRadioButton("レスポンス");
		group.add(this.request);
		group.add(response);
		toolbar.add(this.request);
		toolbar.add(response);
		center.add(BorderLayout.NORTH, toolbar);
		// Only this button has a listener, but both share one ButtonGroup, so each switch flips
		// this button and triggers exactly one refresh.
		this.request.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				HttpProxyPanel.this.update();
			}
		});
		
		this.meta.setEditable(false);
		
		this.split2.setOrientation(JSplitPane.VERTICAL_SPLIT);
		this.split2.setOneTouchExpandable(true);
		this.split2.setDividerLocation(80);
		this.split2.setTopComponent(new JScrollPane(this.meta));
		this.split2.setBottomComponent(this.content);
		center.add(BorderLayout.CENTER, this.split2);
		
		this.split1.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		this.split1.setOneTouchExpandable(true);
		// A resize weight of 0 gives all extra width to the right side, keeping the tables near
		// their 200-pixel divider position.
		this.split1.setResizeWeight(0.0);
		this.split1.setDividerLocation(200);
		this.split1.setRightComponent(center);
		this.split1.setLeftComponent(getParamPanel());
		
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, this.split1);
		
	}
	
	private JPanel getParamPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		JLabel label = new JLabel("リクエストパラメータ");
		JTable table = new JTable();
		table.setModel(this.param);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getColumnModel().getColumn(0).setPreferredWidth(60);
		table.getColumnModel().getColumn(1).setPreferredWidth(200);
		layout(panel, label, 0, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 0, 0, 0, 0, 0);
		// Both tables use weight 1 and BOTH fill while the labels use 0, so the two tables split
		// any spare height equally.
		layout(panel, new JScrollPane(table), 0, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, 1, 0, 0, 0, 0, 0, 0);
		
		label = new JLabel("リクエストCookie");
		table = new JTable();
		table.setModel(this.cookie);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getColumnModel().getColumn(0).setPreferredWidth(150);
		table.getColumnModel().getColumn(1).setPreferredWidth(200);
		layout(panel, label, 0, 2, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 0, 0, 0, 0, 0);
		layout(panel, new JScrollPane(table), 0, 3, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, 1, 1, 0, 0, 0, 0, 0, 0);
		
		return panel;
	}
	
	/**
     * Sets proxy. 
     *   @param proxy proxy
     */
	public synchronized void setProxy(HttpProxy proxy) {
		// The view is rebuilt at once; passing null leaves an empty header pane, empty tables and
		// null content.
		this.proxy = proxy;
		this.update();
	}
	
	private void update() {
		StringWriter wt = new StringWriter();
		PrintWriter pw = new PrintWriter(wt);
		
		Message mes = null;
		byte[] content = null;
		String contentType = null;
		// With no proxy, no HTML is opened, so the pane is set to empty text.
		if( this.proxy != null ) {
			// Either message can still be null, e.g. the response before the server has answered,
			// and then only the HTML opening is written.
			mes = this.request.isSelected() ? this.proxy.getRequest() : this.proxy.getResponse();
			pw.print("<html><body style=\"font-size:9px;font-family:dialog;white-space:nowrap;\">");
		}
		if( mes != null ) {
			// Escaping '<' keeps header text from forming tags, and newline-joined header lines
			// become <br> breaks.
			pw.print("<b style=\"font-size:12px;\">" + mes.getStatus().replaceAll("<", "&lt;") + "</b><br>");
			if( mes.getHeader() != null ) {
				pw.print(mes.getHeader().toString().replaceAll("<", "&lt;").replaceAll("\n", "<br>"));
				contentType = mes.getHeader().getValue("Content-Type");
			}
			// If decoding the body fails, the raw bytes are shown instead; if both fail, the body
			// is shown as empty.
			try {
				content = mes.getContent();
			} catch( IOException ex ) {
				try { content = mes.getRawContent(); } catch( IOException e ) {} 
			}
			if( content == null ) {
				content = new byte[0];
			}
		}
		
		this.meta.setContentType("text/html");
		this.meta.setText(wt.toString());
		this.meta.setCaretPosition(0);
		
		StringBuilder params = new StringBuilder();
		this.param.clear();
		this.cookie.clear();
		// Parameters and cookies always come from the request, whichever message is shown.
		Request req = this.proxy == null ? null : this.proxy.getRequest();
		if( req != null && req.getUrl() != null ) {
			String query = req.getUrl().getQuery();
			if( query != null ) {
				params.append(query);
			}
		}
		Message.Header header = req == null ? null : req.getHeader();
		String type = header == null ? null : header.getValue("Content-Type");
		byte[] form = null;
		// Matches case-insensitively with optional spaces and parameters, e.g.
		// "Application/x-www-form-urlencoded; charset=UTF-8".
		if( type != null && type.matches("(?i)\\s*application/x-www-form-urlencoded\\s*;?.*") ) {
			try { form = req.getContent(); } catch( IOException ex ) {}
		}
		// Query and body are joined with '&', so query "a=1" with body "b=2" gives "a=1&b=2" and
		// two rows; values are not URL-decoded.
		if( form != null ) {
			if( params.length() > 0 ) {
				params.append('&');
			}
			params.append(new String(form, Charset.forName("UTF-8")));
		}
		addParams(this.param, params.toString().split("&"));
		String cookies = header == null ? null : header.getValue("Cookie");
		if( cookies != null ) {
			// Splits on ';' with surrounding spaces, so "sid=x; lang=ja" gives sid/x and lang/ja.
			addParams(this.cookie, cookies.split("\\s*;\\s*"));
		}

		this.content.setContent(content, contentType);
	}

	private static void addParams(ParamTableModel model, String[] list) {
		for(int i=0;i<list.length;i++) {
			// An empty item, such as splitting an empty string gives, is no parameter.
			if( list[i].length() == 0 ) {
				continue;
			}
			// The split is at the first '=', so "t=a=b" gives key t and value "a=b"; an item
			// without '=' gets a null value.
			int idx = list[i].indexOf('=');
			if( idx >= 0 ) {
				String key = list[i].substring(0, idx);
				String val = list[i].substring(idx+1);
				model.add(key, val);
			} else {
				model.add(list[i], null);
			}
		}
	}
	
    /**
     * Places a component by GridBagConstraints built from the arguments: grid cell and span,
     * anchor and fill, weights, internal padding, then insets in top, left, bottom, right order.
     */
    protected static void layout(Container container, Component component, int x, int y, int w, int h, int anchor, int fill,
    		double weightx, double weighty, int padx, int pady, int top, int left, int bottom, int right) {
    	assert container.getLayout() instanceof GridBagLayout;
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = x;
        gridBagConstraints.gridy = y;
        gridBagConstraints.gridwidth = w;
        gridBagConstraints.gridheight = h;
        gridBagConstraints.anchor = anchor;
        gridBagConstraints.fill = fill;
        gridBagConstraints.weightx = weightx;
        gridBagConstraints.weighty = weighty;
        gridBagConstraints.ipadx = padx;
        gridBagConstraints.ipady = pady;
        gridBagConstraints.insets = new Insets(top, left, bottom, right);
        container.add(component, gridBagConstraints);
    }
}
