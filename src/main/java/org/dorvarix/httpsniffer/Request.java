package org.dorvarix.httpsniffer;

import java.net.URL;

/**
 * HTTP リクエストを表すクラスです。
 */
public class Request extends Message {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** メソッド */
	private String method = null;

	/** URL */
	private URL url = null;

	/**
	 * 新しい Request インスタンスを構築します。
	 */
	public Request() {
	}

	/*
	 * (非 Javadoc)
	 * @see org.dorvarix.httpsniffer.Message#getStatus()
	 */
	public String getStatus() {
		// Returns an empty string until method, URL and version are all set, so a request that is
		// only partly parsed shows nothing.
		if (method == null || url == null || getVersion() == null) {
			return "";
		}
		final StringBuilder buff = new StringBuilder();
		// getFile gives the path with its query string, without scheme or host.
		buff.append(method).append(" ").append(url.getFile()).append(" ")
				.append(getVersion());
		return buff.toString();
	}

	/**
	 * フィールド "method" を取得します。
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * フィールド "method" を変更します。
	 */
	public void setMethod(String method) {
		assert method != null;
		this.method = method;
	}

	/**
	 * フィールド "url" を取得します。
	 */
	public URL getUrl() {
		return url;
	}

	/**
	 * フィールド "url" を変更します。
	 */
	public void setUrl(URL url) {
		assert url != null;
		this.url = url;
	}

}
