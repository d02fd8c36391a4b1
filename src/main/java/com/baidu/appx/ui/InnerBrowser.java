/*
 * Hosts an in-app browser: a WebView takes all spare height above a 1dp divider and a toolbar of
 * five equally weighted buttons for back, forward, reload, open in another app and close. The
 * WebViewClient keeps every link inside the WebView. After each page finishes, it enables back and
 * forward from the WebView's history and reports the URL to the BrowserListener, together with
 * whether it was the first page. Toolbar clicks go through onClick to protected actions that
 * subclasses may replace; closing finishes the Activity passed as context.
 */
package com.baidu.appx.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.ResourceLoader;
import com.baidu.appx.util.ViewUtil;

/**
 * 浏览器组件<p>
 * 此组件包含功能: 浏览当前页面, 后退, 前进, 刷新, 使用外部浏览器打开, 关闭浏览器<br>
 *
 */
public class InnerBrowser extends LinearLayout implements View.OnClickListener{
	private LinearLayout toolbar;
	
	private WebView webView;
	
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton refreshButton;
	private ImageButton openButton;
	private ImageButton closeButton;
	
	/**
	 * 是否为浏览的第一页<br>
	 * 首次页面加载完成后, 不再算第一页<br>
	 */
	private boolean firstPage = true;
	
	/**
	 * 代理。侦听webview调用情况。
	 */
	public interface BrowserListener{
		/**
		 * 当某个页面加载完成时回调
		 * 
		 * @param url 目前页面URL
		 * @param firstPage 若为第一页面.
		 */
		public void onPageLoaded(String url, boolean firstPage);
	}

	/**
	 * May be null, in which case page loads are not reported.
	 */
	private BrowserListener delegate;
	public InnerBrowser(Context context, String url, BrowserListener listener) {
		super(context);
		this.context = context;
		this.delegate = listener;
		
		setOrientation(LinearLayout.VERTICAL);
		
		webView = new WebView(context);
		// Set before loading so that the first page to finish is reported with firstPage true.
		firstPage = true;
		webView.loadUrl(url);
		webView.setWebViewClient(createClient());
		// Height 0 with weight 1 gives the WebView all vertical space left after the divider and
		// the toolbar.
		addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		
		// borderline
		View topBorder = new View(context);
		topBorder.setBackgroundColor(Color.parseColor("#ececec"));
		addView(topBorder, LayoutParams.MATCH_PARENT, (int)ViewUtil.dipToPx(1, context));
		
		
		toolbar = new LinearLayout(context);
		// May give null when the image cannot be loaded; the white fallback below covers that
		// case.
		Drawable drawable = loadDrawable("appx_bg.9");
        if(drawable == null) {
        	// None toolbar background image, set a default.
            toolbar.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        else{
        	toolbar.setBackgroundDrawable(drawable);
        }
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        
		initToolbar(context);
		addView(toolbar, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	private void initToolbar(Context context){
		backButton = new ImageButton(context);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		// Back and forward start disabled, and onPageFinished enables them once the WebView has
		// history in that direction.
		backButton.setEnabled(false);
		backButton.setOnClickListener(this);
		backButton.setImageDrawable(
				buildStateDrawable("appx_pre_off", "appx_pre_on", "appx_pre"));
		toolbar.addView(backButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		
		
		forwardButton = new ImageButton(context);
		forwardButton.setEnabled(false);
		forwardButton.setBackgroundColor(Color.TRANSPARENT);
		forwardButton.setOnClickListener(this);
		forwardButton.setImageDrawable(
				buildStateDrawable("appx_next_off", "appx_next_on", "appx_next"));
		toolbar.addView(forwardButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		
		refreshButton = new ImageButton(context);
		refreshButton.setOnClickListener(this);
		refreshButton.setBackgroundColor(Color.TRANSPARENT);
		refreshButton.setImageDrawable(
				buildStateDrawable(null, "appx_refresh_on", "appx_refresh"));
		toolbar.addView(refreshButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		
		
		openButton = new ImageButton(context);
		openButton.setOnClickListener(this);
		openButton.setBackgroundColor(Color.TRANSPARENT);
		openButton.setImageDrawable(
				buildStateDrawable(null, "appx_out_on", "appx_out"));
		toolbar.addView(openButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		
		
		closeButton = new ImageButton(context);
		closeButton.setOnClickListener(this);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageDrawable(
				buildStateDrawable(null, "appx_exit_on", "appx_exit"));
		toolbar.addView(closeButton, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
	}
	
	/**
	 * StateListDrawable uses the first entry whose states match, in the order added. The disabled
	 * entry must therefore come before the not-pressed one, which would otherwise match a disabled
	 * button too. When imageNameOff is null, a disabled, unpressed button shows the normal image.
	 */
	private StateListDrawable buildStateDrawable(String imageNameOff, String imageNameOn, String imageNameNormal){
		StateListDrawable statelistDrawable = new StateListDrawable();
		if(imageNameOff != null) statelistDrawable.addState(new int[] {-android.R.attr.state_enabled},
				new BitmapDrawable(getResources(), ResourceLoader.loadBitmap(imageNameOff, this, getResources())));
		statelistDrawable.addState(new int[] {-android.R.attr.state_pressed},
				new BitmapDrawable(getResources(), ResourceLoader.loadBitmap(imageNameNormal, this, getResources())));
		statelistDrawable.addState(new int[] {android.R.attr.state_pressed,android.R.attr.state_enabled},
				new BitmapDrawable(getResources(), ResourceLoader.loadBitmap(imageNameOn, this, getResources())));
		return statelistDrawable;
	}
	
	private Drawable loadDrawable(String imgName){
		Resources res = getResources();
        Bitmap bmp = ResourceLoader.loadBitmap(imgName, this, res);
        return ViewUtil.createDrawable(bmp, res);
	}
    
	
	
	private WebViewClient createClient() {
        return new WebViewClient() {
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
            
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            	AppLog.log("innerbrower start to load url:" + url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Refreshes the buttons from the WebView history after each finished page,
            	// including back and forward navigation.
            	backButton.setEnabled(view.canGoBack());
            	forwardButton.setEnabled(view.canGoForward());
                
            	// The listener hears whether this is the first page before the flag is cleared.
            	if(delegate != null) delegate.onPageLoaded(url, firstPage);
            	
            	// Only the first finished page counts as first; every later one is reported with
            	// false.
            	if(firstPage == true){
            		firstPage = false;
            	}
            }
        };
    }
	
	/**
	 * 使此方法, 可以让调用者, 设置WevView的参数.
	 * @return
	 */
	public WebView getWebView(){
		return webView;
	}

	@Override
	public void onClick(View v) {
		if(v == backButton){
			goBack(v);
		}
		else if(v == forwardButton){
			goForward(v);
		}
		else if(v == refreshButton){
			reload(v);
		}
		else if(v == openButton){
			openInBrowser(v);
		}
		else if(v == closeButton){
			closeBrowser(v);
		}
	}
	protected void goBack(View v){
		// The history checks make these buttons do nothing when the history is empty, even if they
		// are pressed while still enabled.
		if( webView.canGoBack() ){
			webView.goBack();
		}
	}
	
	protected void goForward(View v){
		if( webView.canGoForward() ){
			webView.goForward();
		}
	}
	
	protected void reload(View v){
		webView.reload();
	}
	
	/**
	 * Hands the page currently shown to whichever app handles ACTION_VIEW for its URL, using the
	 * context given to the constructor.
	 */
	protected void openInBrowser(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(webView.getUrl()));
		context.startActivity(intent);
	}
	
	/**
	 * The context passed to the constructor must be an Activity; otherwise the cast throws
	 * ClassCastException.
	 */
	protected void closeBrowser(View view) {
		((Activity) context).finish();
	}
	
	private Context context;
}
