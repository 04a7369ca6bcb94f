package org.vallador.bookmarkapp;

/**
 * ドロップダウンメニューの項目
 * 
 * The id tells the listener which entry was picked; the text is what the menu shows.
 */
public class DropDownMenuItem {

	private int id;
	private String text;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
