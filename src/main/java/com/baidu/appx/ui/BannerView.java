/*
 * Builds a banner container that shows one kind of content: a web page, a single image view, or an
 * icon with scrolling title and message text beside a download button. The last content setter
 * called decides which, and records it in contentType. onLayout reads contentType and positions
 * only the matching children, while an optional background view stays lowest and an optional logo
 * is pinned to the bottom-right corner. A lazily built ConfirmView overlay can cover everything to
 * ask the user to confirm a click, either by tapping its icon or by waiting out a countdown, and
 * the result reaches the public listener through onConfirmResult. The content setters add children
 * without removing earlier ones, so replacing content goes through clear first.
 */
package com.baidu.appx.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.appx.util.ResourceLoader;
import com.baidu.appx.util.ViewUtil;

/**
 * 视图组件
 *
 */
public class BannerView extends ViewGroup {
	/**
	 * Receives each change between attached and detached, reported once per change through the
	 * attached flag, and the final confirmation coming from the confirm overlay.
	 */
	public interface BannerListener{
		/**
		 * Called by {@linkplain BannerView} when attached or detached
		 * @param attached if attached.
		 */
		public void OnBannerViewAttachedToWindow(boolean attached);
		/**
		 * called by {@linkplain BannerView} when confirmed to click banner content.
		 */
		public void OnBannerViewConfirmedToClick();
	}
	private WebView webView;
	/**
	 * Selects the branch taken in onLayout; Invalid also makes clear return at once.
	 */
	private enum ContentType{
		Invalid,
		WebView,
		ImageView,
		ImageTextView
	}
	
	/**
	 * Shares one int wrapper between dp and sp sizes, millisecond intervals, ARGB colors and a
	 * second count; only the dp entries are passed through dipToPx, the others are used as they
	 * are.
	 */
	private enum BannerDimension{
		BannerWidthDp			(320),
		BannerHeightDp			(50),
		IconImgSizeDp			(36),
		IconFrameSizeDp			(50),
		BtnWidthDp				(50),
		BtnHeightDp				(50),
		TitleFontSp				(16),
		MsgFontSp				(14),
		BigSpaceXDp				(7),
		SmallSpaceXDp			(2),
		TextTimeInterval		(5000),
		AnimationTimeInterval	(500),
		// Dimensions for confirm
		ConfirmTextPadding		(2),
		ConfirmViewPadding		(5),
		ConfirmCancelTextFontSp	(12),
		ConfirmCountdownTextFontSp(14),
		ConfirmTextColor		(0xffb6b6b6),
		ConfirmAlphaColor		(0x7f000000),
		ConfirmCountdownSeconds	(3),
		;
		private int value;
		BannerDimension(int dip){
			value = dip;
		}
	}

	private ContentType contentType = ContentType.Invalid;
	
	private MarqueeView textView;
	private View imageView;
	private View downloadButton;
	private View backgroundView;
	private View logoView;

	public BannerView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		// Converts the parent-relative bounds to this view's own coordinates, because children are
		// placed relative to its top-left corner; from here on r and b are the width and height.
		r-=l;l=0;
		b-=t;t=0;
		if(logoView != null){
			// Uses the logo's current size, so a logo that was never measured or laid out is
			// placed with zero size.
			int w = logoView.getWidth(), h = logoView.getHeight();
			logoView.layout(r-w, b-h, r, b);
		}
		if(confirmView != null){
			confirmView.layout(0, 0, r, b);
		}
		if(backgroundView != null) backgroundView.layout(l, t, r, b);
		if(contentType.equals(ContentType.WebView)){
			webView.layout(l, t, r, b);
		}
		else if(contentType.equals(ContentType.ImageView)){
			imageView.layout(l, t, r, b);
		}
		else if(contentType.equals(ContentType.ImageTextView)){
			// space is the gap on each side of the text: 7dp when there is no icon, reduced to 2dp
			// once the icon has added its own margin.
			int space = dipToPx(BannerDimension.BigSpaceXDp.value), h = b - t;
			if(imageView != null){
				int imgvFrameSize = dipToPx(BannerDimension.IconFrameSizeDp.value);
				int imgvIconSize = dipToPx(BannerDimension.IconImgSizeDp.value);
				// Scales the icon with the banner height. Example at density 1 with a 60px high
				// banner: frame 50 and icon 36 become icon 60*36/50+0.5 = 43.7, cast to 43, and
				// frame 60.
				if(imgvFrameSize!=h&&h>0&&imgvFrameSize>0){
					imgvIconSize = (int)(1.0f*h*imgvIconSize/imgvFrameSize+0.5);
					imgvFrameSize = h;
				}
				// Centers the icon in a square frame; with the numbers above both margins are
				// (60-43)/2 = 8px.
				int spaceY = (b-t-imgvIconSize)/2, spaceX = (imgvFrameSize-imgvIconSize)/2;
				imageView.layout(l+spaceX, t+spaceY, l+spaceX+imgvIconSize, t+spaceY+imgvIconSize);
				// The text area starts after the icon plus a right margin equal to the left one.
				l = imageView.getRight() + spaceX;
				space = dipToPx(BannerDimension.SmallSpaceXDp.value);
			}
			
			
			if(downloadButton != null){
				// A square button as wide as the banner is high, flush with the right edge; the
				// text then ends at its left side.
				int btnWidth = h; // Square shape
				int spaceY = 0;
				downloadButton.layout(r-btnWidth, t+spaceY, r, b-spaceY);
				r = downloadButton.getLeft();
			}
			
			if(textView != null){
				textView.layout(l+space, t, r-space, b);
			}
		}
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	protected WebView createWebView(){
		WebView newWebView = new WebView(getContext());
		newWebView.getSettings().setJavaScriptEnabled(true);
		newWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				view.loadUrl(url);
		        return true;
			}
		});
		return newWebView;
	}
	
	/**
	 * Default button used when setImageTextContent gets no button; loadImage leaves it without an
	 * image if the bitmap cannot be loaded.
	 */
	protected View createDownloadButton(){
		ImageButton button = new ImageButton(getContext());
		button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		loadImage(button, "appx_download");
		return button;
	}
	
	/**
	 * To clear and recycle resources for active.<br>
	 * Should be called after setWebContent or setImageContent etc.<br>
	 */
	public void clear(){
		// Does nothing if no content was set. The logo reference and the listener are kept, but
		// removeAllViews detaches the logo view as well. A running confirm countdown is stopped, so
		// it cannot confirm a click on the cleared content.
		if(contentType.equals(ContentType.Invalid)) return;
		removeAllViews();
		if(confirmView != null) confirmView.cancelTick();
		
		// Clear contents
		contentType = ContentType.Invalid;
		// With confirmView set to null, the next showConfirm builds a new overlay instead of
		// reusing the detached one.
		webView = null;
		imageView = null;
		downloadButton = null;
		textView = null;
		backgroundView = null;
		confirmView = null;
	}
	
	/**
	 * @param content url or html string
	 */
	public void setWebContent(final String content){
		// Any string starting with http, https included, is loaded as a URL; anything else is
		// rendered as inline HTML in UTF-8. content must not be null.
		contentType = ContentType.WebView;
		
		webView = createWebView();
		addView(webView);
		if(content.startsWith("http")){
			webView.loadUrl(content);
		}
		else{
			webView.loadData(content, "text/html", "UTF-8");
		}
	}
	
	/**
	 * Sets an image view as the content.
	 * @param image
	 */
	public void setImageView(View image){
		// A null image is ignored and the previous content type is kept.
		if(image == null) return;
		contentType = ContentType.ImageView;
		imageView = image;
		addView(imageView);
	}
	
	/**
	 * icon is optional. title and msg both go into one MarqueeView with their own font sizes and
	 * the 5000 ms interval. A default button is created when downloadBtn is null, so this content
	 * always has a button; a null downloadOperation leaves it without a click listener.
	 */
	public void setImageTextContent(View icon, String title, String msg,
			View downloadBtn, OnClickListener downloadOperation){
		contentType = ContentType.ImageTextView;
		if(icon != null){
		    this.imageView = icon;
		    addView(imageView);
		}
		MarqueeView bannerTextView = new MarqueeView(getContext());
		bannerTextView.addText(title, BannerDimension.TitleFontSp.value, BannerDimension.TextTimeInterval.value);
		bannerTextView.addText(msg, BannerDimension.MsgFontSp.value, BannerDimension.TextTimeInterval.value);
		bannerTextView.clear();
		this.textView = bannerTextView;
		addView(textView);
		
		downloadButton = downloadBtn!=null?downloadBtn:createDownloadButton();
		addView(downloadButton);
		if(downloadOperation != null){
			downloadButton.setOnClickListener(downloadOperation);
		}
	}
	
	/**
	 * The old logo is removed only while it is still a child here; the new one is appended, so it
	 * is drawn above the children added before it.
	 */
	public void setLogoView(View logo){
		if(logoView != null && logoView.getParent() != null){
			removeView(logoView);
		}
		
		logoView = logo;
		if(logoView != null){
			addView(logoView);
		}
	}
	
	public void setBackgroundView(View background){
		if(backgroundView != null && backgroundView.getParent() != null){
			removeView(backgroundView);
		}
		
		backgroundView = background;
		if(backgroundView != null){
			// Index 0 keeps the background beneath every other child in drawing order.
			addView(backgroundView, 0);
		}
	}
	
	/**
	 * To Set text color like TextView.setTextColor.
	 * @param color
	 */
	public void setTextColor(int color){
		// Only image-text content has a text view, and the color is not stored, so calling this
		// before setImageTextContent has no effect.
		if(textView != null){
			textView.setTextColor(color);
		}
	}
	
	public void loadImage(ImageView image, String imgName){
		Bitmap bmp = ResourceLoader.loadBitmap(imgName, this, this.getResources());
		if( bmp == null || image == null ) return;
		image.setImageBitmap(bmp);
		// Gives a view that has no size yet the bitmap's size, so it has a non-zero width and
		// height before any parent layout.
		if(image.getWidth()<=0||image.getHeight()<=0)
			image.layout(0, 0, bmp.getWidth(), bmp.getHeight());
	}
	
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params){
        // WRAP_CONTENT is replaced by the fixed 320 x 50 dp banner size; the params object passed
        // in is itself changed.
        if(params.height == LayoutParams.WRAP_CONTENT){
            params.height = dipToPx(BannerDimension.BannerHeightDp.value);
        }
        if(params.width == LayoutParams.WRAP_CONTENT){
            params.width = dipToPx(BannerDimension.BannerWidthDp.value);
        }
        super.setLayoutParams(params);
    }
    private int dipToPx(int dip){
    	float pixels = ViewUtil.dipToPx(dip, getContext());
    	// Rounds to the nearest pixel, e.g. 7dp at density 1.5 is 10.5, which becomes 11.
    	return (int)(pixels + 0.5f);
    }
    public static int getBannerWidth(ViewGroup container, boolean fillParent){
    	// With fillParent the container's current width is used, which is 0 until the container
    	// has been laid out.
    	float width = fillParent ? container.getWidth() :
    		ViewUtil.dipToPx(BannerDimension.BannerWidthDp.value, container.getContext());
    	return (int)(width + 0.5);
    }
    public static int getBannerHeight(ViewGroup container){
    	float height = ViewUtil.dipToPx(BannerDimension.BannerHeightDp.value, container.getContext());
    	return (int)(height + 0.5);
    }
    
    /**
     * Tracks the last state reported to the listener so that repeated attach or detach calls do
     * not send duplicate callbacks.
     */
    public boolean attached = false;
	@Override
    protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!attached){
			attached = true;
			if(listener!=null){
				listener.OnBannerViewAttachedToWindow(attached);
			}
		}
    }
	
	@Override
    protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(attached){
			attached = false;
			if(listener!=null){
				listener.OnBannerViewAttachedToWindow(attached);
			}
		}
    }
	
	/**
	 * Semi-transparent overlay that covers the banner, with a cancel label at the top left, a
	 * confirm icon square at the right and an optional countdown text left of the icon. Being
	 * clickable, it takes the touches meant for the content beneath.
	 */
	private class ConfirmView extends ViewGroup implements OnClickListener{
	    private View confirmIcon;
	    private TextView cancelButton;
	    // For countdown
	    Handler handler;
	    Runnable tickTask;
	    private TextView countdownText;
	    /**
	     * Seconds still to show; tick decrements it after each display.
	     */
	    private int countdown;
	    
	    public ConfirmView(Context context) {
	        super(context);
	        initAppearance();
	        this.setClickable(true); // Consume click event.
        }
        
	    private void initAppearance(){
	        setBackgroundColor(BannerDimension.ConfirmAlphaColor.value);
	    }
	    
	    private void addCancelButton(){
	        cancelButton = new TextView(getContext());
	        cancelButton.setText("取消");
	        cancelButton.setTextSize(BannerDimension.ConfirmCancelTextFontSp.value);
	        cancelButton.setTextColor(BannerDimension.ConfirmTextColor.value);
	        int textPadding = dipToPx(BannerDimension.ConfirmTextPadding.value);
	        cancelButton.setPadding(textPadding, textPadding, textPadding, textPadding);
	        cancelButton.setIncludeFontPadding(false);
	        // Rounded 4dp border drawn in the text color with a transparent fill, so the label
	        // looks like an outlined button.
	        GradientDrawable borderBg = new GradientDrawable();
	        borderBg.setColor(Color.TRANSPARENT);
	        borderBg.setCornerRadius(dipToPx(4));
	        borderBg.setStroke(dipToPx(1), BannerDimension.ConfirmTextColor.value);
	        cancelButton.setBackgroundDrawable(borderBg);
	        cancelButton.setClickable(true);
	        cancelButton.setOnClickListener(this);
	        addView(cancelButton);
	    }
	    
	    private void addCountdownText(){
	        countdownText = new TextView(getContext());
	        countdownText.setBackgroundColor(Color.TRANSPARENT);
	        countdownText.setTextColor(BannerDimension.ConfirmTextColor.value);
	        addView(countdownText);
	    }
        
	    private void addIconView(String imgName){
            confirmIcon = ViewUtil.loadImage(imgName, getContext(), this);
            ViewUtil.setScaleType(confirmIcon, ImageView.ScaleType.FIT_XY);
            // A black placeholder stands in when the icon image cannot be loaded, so layout and
            // clicks still work.
            if(confirmIcon == null){
                confirmIcon = new ImageView(getContext());
                confirmIcon.setBackgroundColor(Color.BLACK);
            }
            confirmIcon.setClickable(true);
            confirmIcon.setOnClickListener(this);
            confirmIcon.setId(getIconId());
            addView(confirmIcon);
        }
        
        private int getIconId(){
        	return 0x3f01; // 一个不可能找到的值
        }
        
        private void scheduleTick(){
            if(handler == null) handler = new Handler();
            if(tickTask == null) tickTask = new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            };
            // Schedules one tick per second.
            handler.postDelayed(tickTask, 1000);
        }
        
        private void cancelTick(){
            if(handler != null && tickTask != null){
                handler.removeCallbacks(tickTask);
            }
            // Clearing both lets the next scheduleTick start a fresh handler and task.
            handler = null;
            tickTask = null;
        }
	    
        
        private void tick(){
            // Trace from countdown 3: the ticks show "3秒后", "2秒后" and "1秒后", leaving 0. The
            // following tick, about three seconds after the first, confirms with canceled false,
            // so the listener is told the click was confirmed.
            if(countdown<=0){
                onConfirmResult(false);
                cancelTick();
            }
            else if(countdownText != null) {
                String stringNext = countdown + "秒后";
                // The text is right-aligned against the icon, so a change in length needs a new
                // layout; the first tick, starting from empty text, always lays out.
                boolean needLayout = countdownText.getText().length() != stringNext.length();
                
                countdownText.setText(stringNext);
                
                if(needLayout){
                    layoutCountdown(getWidth(), getHeight());
                }
                
                countdown--;
                
                scheduleTick();
            }
            else{
                // Without a countdown text the countdown stops and no result is reported.
                cancelTick();
            }
        }
        
        
        @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        // Before build has run there are no children to place.
	        if(cancelButton == null) return;
	        
	        int width = r-l, height = b-t;
	        int padding = dipToPx(BannerDimension.ConfirmViewPadding.value);
	        
	        // Layout cancel button, align left.
	        cancelButton.measure(width, height); // Use full size, to ensure the borderline is right.
	        cancelButton.layout(padding, padding,
	                padding + cancelButton.getMeasuredWidth(), padding + cancelButton.getMeasuredHeight());
	        
	        // Layout confirm icon, align right.
	        confirmIcon.layout(width-height, 0, width, height);
	        
	        
	        // Layout countdown text
	        layoutCountdown(width, height);
	    }
	    
	   private void layoutCountdown(int width, int height){
            int padding = dipToPx(BannerDimension.ConfirmViewPadding.value);
            
            // Layout countdown text
            countdownText.measure(width, height);
            int spaceY = (height - countdownText.getMeasuredHeight()) / 2;
            
            // The right edge sits one padding left of the icon, and the text is centered
            // vertically.
            countdownText.layout(confirmIcon.getLeft() - padding - countdownText.getMeasuredWidth(), spaceY,
                    confirmIcon.getLeft() - padding, height - spaceY);
        }
        
	    /**
	     * The icon is created first, since layoutCountdown reads its left edge. build must run
	     * before setCountdownMode, which uses the cancel button and the countdown text.
	     */
	    public void build(String confirmBtnImgName) {
            addIconView(confirmBtnImgName);
            
            addCancelButton();
            
            addCountdownText();
        }

        /**
         * In countdown mode the first tick runs immediately and the cancel label is shown.
         * Otherwise the cancel label and countdown are hidden, and tapping anywhere on the overlay
         * except the icon cancels.
         */
        public void setCountdownMode(boolean shouldCountdown) {
            if(shouldCountdown){
                countdown = BannerDimension.ConfirmCountdownSeconds.value;
                
                tick();
            }
            
            // In countdown mode a tap on the backdrop is consumed without any result.
            setOnClickListener(shouldCountdown? null : this);
            cancelButton.setVisibility(shouldCountdown? View.VISIBLE : View.INVISIBLE);
            countdownText.setVisibility(shouldCountdown? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onClick(View v) {
            cancelTick();
            boolean isCanceled = v != confirmIcon;
            onConfirmResult(isCanceled);
        }
    }
	
	/**
	 * The overlay is detached but kept in confirmView, so showConfirm can reuse it.
	 */
	protected void onConfirmResult(boolean canceled){
	    removeConfirmView();
	    // Do nothing if canceled.
	    if(canceled) return;
	    
	    if(listener!=null)
	        listener.OnBannerViewConfirmedToClick();
	}
	
	private ConfirmView confirmView;
	/**
	 * btnImgName is used only when the overlay is built, that is on the first call or the first
	 * call after clear; later calls reuse the existing icon. The overlay is laid out at once to
	 * the banner's current size, so it covers the banner without waiting for the next layout pass.
	 */
	public void showConfirm(String btnImgName, boolean withCountDownBtn){
	    // Only create and init when needed.
	    if(confirmView == null){
	        confirmView = new ConfirmView(getContext());
	        confirmView.build(btnImgName);
	    }
	    
	    confirmView.setCountdownMode(withCountDownBtn);
	    
	    // Add and do layout
	    if(confirmView.getParent() == null){
	        addView(confirmView);
	        confirmView.layout(0, 0, getWidth(), getHeight());
	    }
	}
	
	private void removeConfirmView(){
	    if(confirmView != null && confirmView.getParent() != null){
	        removeView(confirmView);
	    }
	}
	
	
	
	/**
	 * May be null; each callback is skipped then.
	 */
	public BannerListener listener;
}
