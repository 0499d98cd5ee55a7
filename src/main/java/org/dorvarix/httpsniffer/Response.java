package org.dorvarix.httpsniffer;

/**
 * HTTP レスポンスを表すクラスです。
 */
public class Response extends Message {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** ステータスコード (ステータス行の解析前は 0) */
	private int code = 0;

	/** 理由句 */
	private String phrase = null;

	/**
	 * 新しい Response インスタンスを構築します。
	 */
	public Response() {
	}

	/*
	 * (非 Javadoc)
	 * @see org.dorvarix.httpsniffer.Message#getStatus()
	 */
	public String getStatus() {
		// Until the status line is parsed (code still 0), or while no version is set, an empty
		// string is returned rather than a partial line.
		if (code == 0 || getVersion() == null) {
			return "";
		}
		final StringBuilder buff = new StringBuilder();
		// A null phrase still leaves the trailing space, e.g. "HTTP/1.1 200 ".
		buff.append(getVersion()).append(" ").append(code).append(" ")
				.append(phrase == null ? "" : phrase);
		return buff.toString();
	}

	/**
	 * フィールド "code" を取得します。
	 */
	public int getCode() {
		return code;
	}

	/**
	 * フィールド "code" を変更します。
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * フィールド "phrase" を取得します。
	 */
	public String getPhrase() {
		return phrase;
	}

	/**
	 * フィールド "phrase" を変更します。
	 */
	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

}
