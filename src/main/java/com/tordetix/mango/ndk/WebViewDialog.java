/*
 * Dialog whose whole content is one WebView, with methods to place its window at absolute
 * coordinates and load a URL.
 */
package com.tordetix.mango.ndk;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog showing one web page, placed at the given window bounds.
 */
public class WebViewDialog extends Dialog
{
	protected WebView webView;
	
	public WebViewDialog(Context context, String name)
	{
		super(context);
		setTitle(name);
		webView = new WebView(context);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
	}
	
	public void setWindowBounds(int x, int y, int width, int height)
	{
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// With LEFT|TOP gravity, lp.x and lp.y are offsets from the top-left corner rather than
		// from the centre.
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.x = x;
		lp.y = y;
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
	}
	
	public void loadUrl(String url)
	{
		webView.loadUrl(url);
	}
}
