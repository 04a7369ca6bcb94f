/*
 * WebChromeClient that saves the loaded page's favicon into the bookmark given at construction.
 * The icon database is opened in the app's "icons" directory at construction and closed when
 * progress reaches 100. An icon received before then is stored through
 * BookmarkAppApplication.updateFavIcon; if none was received, updateFavIcon is called with null.
 * Failures while opening or closing are ignored.
 */
package org.vallador.bookmarkapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;

/**
 * ファビコンを取得してブックマークに保存するための WebChromeClient
 */
public class MyWebChromeClient extends WebChromeClient {
	private Context context;
	private Bookmark bookmark;
	/**
	 * Set once a non-null icon arrives; it decides whether the end of loading stores null.
	 */
	private boolean iconReceived = false;

	public MyWebChromeClient(Context context, Bookmark bookmark) {
		this.context = context;
		this.bookmark = bookmark;
		try {
			WebIconDatabase.getInstance().open(context.getDir("icons", 0).getPath());
		} catch (Exception e) {
		}
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		if (newProgress == 100) {
			try {
				WebIconDatabase.getInstance().close();
				if (!iconReceived) {
					BookmarkAppApplication.updateFavIcon(context, bookmark, null);
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
		if (icon != null) {
			iconReceived = true;
			BookmarkAppApplication.updateFavIcon(context, bookmark, icon);
		}
	}
}
