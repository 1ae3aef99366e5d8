package com.talvovia.finaletools;

/** The document's file information: its title, composer, copyright and description texts. */
final class Header {

	private final Pdk fx;
	private final Version version;
	private String encoding = "";
	private String title = "";
	private String composer = "";
	private String userCopyright = "";
	private String description = "";

	public Header(Pdk fx, Version version) {
		this.fx = fx;
		this.version = version;
	}

	/** The encoding the texts are read in. */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/** Reads the file-info texts; false where the document has none of them. */
	public boolean load() {
		boolean any = false;
		RawText text = new RawText(fx, version, Extag.TX_FILE_INFO);
		// The encoding is set before any load, so setEncoding must be called before load() for
		// every text to be read in it.
		text.setEncoding(encoding);
		// One RawText is reused for every text. A text that fails to load keeps its earlier value,
		// empty by default.
		if (text.load(RawText.FileInfoID.TITLE)) {
			title = text.getText();
			any = true;
		}
		if (text.load(RawText.FileInfoID.COMPOSER)) {
			composer = text.getText();
			any = true;
		}
		if (text.load(RawText.FileInfoID.COPYRIGHT)) {
			userCopyright = text.getText();
			any = true;
		}
		if (text.load(RawText.FileInfoID.DESCRIPTION)) {
			description = text.getText();
			any = true;
		}
		return any;
	}

	public String getTitle() {
		return title;
	}

	public String getComposer() {
		return composer;
	}

	public String getUserCopyright() {
		return userCopyright;
	}

	public String getDescription() {
		return description;
	}
}
