package com.baidu.appx.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.baidu.appx.util.ResourceLoader;
import com.baidu.appx.util.ViewUtil;

/**
 * 换页指示器, 以圆点或图片显示页数和当前页.
 * 
 */
public class PageIndicator extends View {
	
	public PageIndicator(Context context) {
		super(context);
		init(context);
	}
	
	
	/**
	 * Set page count.<p>
	 * Method is safe and could set as value like -1, and will auto to fix as minimum 0.
	 */
	public void setPageCount(int count){
		// The measured width depends on the count, so this view is measured, laid out and drawn
		// again; requestLayout also reaches the parent.
		pageCount = Math.max(0, count);
		requestLayout();
		invalidate();
	}
	
	
	/**
	 * Set current page to indicate.<p>
	 * Method is safe and could set as value like -1, and will auto to fix as valid value.
	 */
	public void setCurrentPage(int currentPage){
		// The upper bound is applied before the lower one, so with 0 pages any value ends up as 0.
		if(currentPage >= pageCount){
			currentPage = pageCount - 1;
		}
		this.currentPage = Math.max(0, currentPage);
		invalidate();
	}
	
	
	private int pageCount = 0;
	private int currentPage = 0;
	
	private int dotSize;
	private int dotSpacing;
	private int dotTop;
	private Rect srcRect;
	private Rect dotRect;
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// The loop shifts the rect along, so it is reset to the first dot on every draw.
		dotRect.set(0, dotTop, dotSize, dotSize+dotTop);
		if( normalBitmap != null && selectedBitmap != null ){
			for(int i = 0; i < pageCount; ++i){
				canvas.drawBitmap(currentPage == i ? selectedBitmap : normalBitmap, srcRect, dotRect, null);
				dotRect.offset(dotSize+dotSpacing, 0);
			}
		}
		else{
			for(int i = 0; i < pageCount; ++i){
				canvas.drawCircle(dotRect.centerX(), dotRect.centerY(), dotSize/2,
						currentPage == i ? selectedPaint : normalPaint);
				dotRect.offset(dotSize+dotSpacing, 0);
			}
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		// The width is n dots with n-1 gaps between them; for 3 pages that is 3*(12+34)-34 = 104
		// dp, and 0 pages take no width. The height leaves dotTop both above and below the dots.
		setMeasuredDimension(measureDimension(widthMeasureSpec, Math.max(0, (dotSize+dotSpacing)*pageCount - dotSpacing)),
				measureDimension(heightMeasureSpec, dotSize + dotTop*2));
	}
	
	private int measureDimension(int measureSpec, int desiredSize){
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = desiredSize;
		
	    // With UNSPECIFIED, the desired size is used unchanged.
	    switch (specMode) {
        case MeasureSpec.AT_MOST:
            result = Math.min(desiredSize, specSize);
            break;
        case MeasureSpec.EXACTLY:
            result = specSize;
            break;
	    }
	    return result;
	}
	
	private void init(Context ctx){
		normalBitmap = ResourceLoader.loadBitmap("pageIndicatorNormal", this, this.getResources());
		selectedBitmap = ResourceLoader.loadBitmap("pageIndicatorSelected", this, this.getResources());
		dotSize = (int) ViewUtil.dipToPx(12, ctx);
		dotSpacing = (int) ViewUtil.dipToPx(34, ctx);
		dotTop = (int) ViewUtil.dipToPx(30, ctx);
		dotRect = new Rect(0, dotTop, dotSize, dotTop+dotSize);
		// The paints exist only when a bitmap is missing, which matches onDraw: it draws bitmaps
		// only when both of them loaded.
		if( normalBitmap == null || selectedBitmap == null ){
			srcRect = new Rect(0, 0, dotSize, dotSize);
			selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			selectedPaint.setStyle(Paint.Style.FILL);
			selectedPaint.setColor(0xff333333);
			normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			normalPaint.setStyle(Paint.Style.FILL);
			normalPaint.setColor(0xffdbdbdb);
		}
		else{
			// Both bitmaps are drawn from this same source rect, so they are expected to be the
			// same size.
			srcRect = new Rect(0, 0, normalBitmap.getWidth(), normalBitmap.getHeight());
		}
	}
	
	private Bitmap normalBitmap = null;
	private Bitmap selectedBitmap = null;
	private Paint selectedPaint = null;
	private Paint normalPaint = null;
}
