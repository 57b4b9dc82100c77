/*
 * Draws a map scale bar whose length stands for a round distance taken from SCALE_VALUE, in metric
 * and optionally also in feet or miles. updateScale divides the meter argument by 100, and also by
 * AppConfig.density in presenter mode. It then picks the largest table value not above that span,
 * sets the label and turns the ratio into a pixel length using the density dpi. onDraw draws
 * nothing until a metric label exists. It lays the rectangle out along the longer bar and marks
 * the shorter bar's end with its own tick. Line, text and height sizes switch between two presets
 * on each update.
 */
package com.qualatra.uie.map.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.qualatra.uie.R;
import com.qualatra.uie.base.AppConfig;

public class NIScaleView extends View {
	
	public static final int SCALE_TYPE_DEFAULT = 0;
	public static final int SCALE_TYPE_INCH = 1;
	
	private Paint mPaint = null;// 画笔
	
	private Context mContext = null;
	
	private int mScaleHeight = 20;//  px
	
	private int mTextColor = 0xFF000000;
	private String mText = null;
	private String mTextInch = null;
	private int mTextSize = 30;// px

	private int mScaleSpace = 10;// 文字和线间距
	private int mScaleColor = 0xFF000000;
	private int mScaleWidth = 100;// 公制距离放大后线长
	private int mScaleInchWidth = 50;// 英制距离放大后线长
	
	float lineWidth = 5;//px

	/**
	 * Dots per inch used to turn a distance ratio into pixels; replaced by 240 in presenter mode.
	 */
	private int mDensityDpi = AppConfig.mDensityDpi;
	
	/**
	 * When true both metric and imperial ticks and labels are drawn; when false only metric.
	 */
	private boolean bInchScaleType = false;//默认显示公制
	
	/**
	 * Left offset of the bar in px, also the horizontal shift of the imperial label.
	 */
	private int scaleMarge = 10;//大距离和小距离的间隔

	/**
	 * Reused every frame; its right edge is the pixel width of the longer bar until drawScale
	 * moves it.
	 */
	private Rect mScaleLineRect = new Rect();//用来区分大小距离
	private PointF mPoint1 = new PointF();
	private PointF mPoint2 = new PointF();
	private PointF mPoint3 = new PointF();
	private PointF mPoint4 = new PointF();
	private PointF mPoint5 = new PointF();
	private PointF mPoint6 = new PointF();
	private PointF mPoint7 = new PointF();
	private PointF mPoint8 = new PointF();

	
	/**
	 * Largest first, so the first match in the search loop is the largest value not above the
	 * span; 10 is the smallest entry.
	 */
	private static final int[] SCALE_VALUE = { 1000000, 500000, 200000,
			100000, 50000, 30000, 20000, 10000, 5000, 2000, 1000, 500, 200,
			100, 50, 25, 10 };
	
	private static float In2Cm = 2.54f;// 1英寸=2.54厘米
	private static final float Meter2Ft = 3.28084f;//1米=3.28084英尺
	private static final float Ft2Mi = 5280.0f;//1英里=5280英尺
	
	/**
	 * Static, so shared by every instance: true means the metric bar is longer and sets the drawn
	 * rectangle's width.
	 */
	private static boolean scaleUp = true;
		
	
	
	/**
	 * Label lookups return an empty string while mContext is null.
	 */
	public NIScaleView(Context context) {
		super(context);
		init(context);
		mContext = context;
	}

	public NIScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		mContext = context;
	}

	private void init(Context context) {
		mPaint = new Paint();
	}
	
	/**
	 * Only stored, and it shows at the next redraw; updateScaleTextColor, by contrast, invalidates
	 * at once.
	 */
	public void setScaleColor(int color)
	{
		mScaleColor = color;
	}
	public void updateScaleTextColor(int textColor) {
		mTextColor = textColor;
		invalidate();
	}

	/**
	 * Unknown types leave the setting unchanged, and no redraw is requested here.
	 */
	public void setScaleType(int type) {
		switch (type) {
		case SCALE_TYPE_DEFAULT:
			bInchScaleType = false;
			break;
		case SCALE_TYPE_INCH:
			bInchScaleType = true;			
			break;
		default:
			break;
		}
	}

	
	/**
	 * 设置比例尺高度
	 * 
	 * @param height
	 *            高度(px)
	 */
	private void setScaleHeight(int height) {
		mScaleHeight = height;
	}

	/**
	 * 设置文字大小
	 */
	private void setTextSize(int textSize) {
		mTextSize = textSize;
	}
	
	private void setLineWidth(int lineWidth) {
		this.lineWidth = lineWidth;
	}

	/**
	 * Called on every updateScale, so these sizes always match the latest isPresent flag.
	 */
	private void setPresenter(boolean isPresent) {
		if (isPresent) {
			setScaleHeight(8);
			setTextSize(14);
			this.setLineWidth(2);
			mDensityDpi = 240;
		} else {
			setScaleHeight(20);
			setTextSize(30);
			this.setLineWidth(5);
			mDensityDpi = AppConfig.mDensityDpi;
		}
	}

	public void updateScale(float meter, boolean isPresent, float zoom) {//zoom:当前地图等级
		setPresenter(isPresent);
		// Example at 240 dpi with meter 3000: the span is 30, the metric search picks 25, so
		// scaleMeter is 25/30 ≈ 0.833 and the bar is 240/2.54 × 0.833 ≈ 78 px.
		float traditionalMapScal = meter / 100;// 1mm=meter/100m
		if (isPresent)
		{
			traditionalMapScal = meter / 100 / AppConfig.density;// 1mm=meter/100m
		}
		float scaleValueMeter = getScaleValueByTraditional(traditionalMapScal, false, zoom);
		float scaleMeter = scaleValueMeter / traditionalMapScal;
		mScaleWidth = (int) (mDensityDpi / In2Cm * scaleMeter);

		// Imperial pass on the same span of 30: about 98.4 ft, under 10 mi, so 50 ft is chosen,
		// which is about 15.24 m back in metres, giving 240/2.54 × 15.24/30 ≈ 48 px.
		float scaleValueInchMeter = getScaleValueByTraditional(
				traditionalMapScal, true, zoom);
		float scaleInchMeter = scaleValueInchMeter / traditionalMapScal;
		mScaleInchWidth = (int) (mDensityDpi / In2Cm * scaleInchMeter);
		
		// scaleUp turns false only in inch mode when the imperial bar is at least as long; in
		// metric-only mode it keeps its previous value.
		if (mScaleWidth > mScaleInchWidth) {
			scaleUp = true;
		} else if (bInchScaleType) {
			scaleUp = false;
		}

		postInvalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a table match has set the metric label.
		if (mText != null) {
			mPaint.setAntiAlias(true);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(mTextSize);
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mPaint.setStrokeWidth(lineWidth);		
			mPaint.setShadowLayer(0, 0, 0, 0xFFFFFFFF);
			mPaint.setTextAlign(Paint.Align.LEFT);
			int drawScaleWidth = 0;
			if (scaleUp) {
				drawScaleWidth = mScaleWidth;
			} else {
				drawScaleWidth = mScaleInchWidth;
			}		

			// Spans from scaleMarge to the longer bar's width, with the top placed below the text
			// size plus spacing.
			mScaleLineRect.set(scaleMarge, mTextSize + mScaleSpace, drawScaleWidth,
					mTextSize + mScaleSpace + mScaleHeight);
			
			drawScale(canvas, mScaleLineRect);
		}
	}

	private void drawScale(Canvas canvas,Rect rect) {
								
		mPoint1.set(rect.left, rect.top);
		// In inch mode the left tick spans twice the height so it reaches both the upper and lower
		// end ticks.
		if (bInchScaleType) {
			mPoint2.set(rect.left, rect.top + mScaleHeight * 2);
		} else {
			mPoint2.set(rect.left, rect.top + mScaleHeight + lineWidth / 2);
		}
		// One horizontal line at half the scale height serves both units.
		mPoint3.set(rect.left, rect.top + mScaleHeight / 2);
		mPoint4.set(rect.right, rect.top + mScaleHeight / 2);
		
		mPaint.setColor(mScaleColor);
		canvas.drawLine(mPoint1.x, mPoint1.y, mPoint2.x, mPoint2.y, mPaint);
		canvas.drawLine(mPoint3.x, mPoint3.y, mPoint4.x, mPoint4.y, mPaint);
		// Metric end ticks reach up to the top and imperial end ticks sit in the lower band from
		// top+height to top+2·height. The longer bar's tick is inset by half the line width, and
		// rect.right is overwritten with the shorter bar's width to place the other tick.
		if (scaleUp) {
			mPoint5.set(rect.right - lineWidth / 2, rect.top);
			mPoint6.set(rect.right - lineWidth / 2, rect.top + mScaleHeight);
			canvas.drawLine(mPoint5.x, mPoint5.y, mPoint6.x, mPoint6.y, mPaint);
			if (bInchScaleType) {
				rect.right = mScaleInchWidth;
				mPoint7.set(rect.right, rect.top + mScaleHeight);
				mPoint8.set(rect.right, rect.top + mScaleHeight * 2);
				canvas.drawLine(mPoint7.x, mPoint7.y, mPoint8.x, mPoint8.y,
						mPaint);
			}
		} else {
			mPoint5.set(rect.right - lineWidth / 2, rect.top + mScaleHeight);
			mPoint6.set(rect.right - lineWidth / 2, rect.top + mScaleHeight * 2);
			canvas.drawLine(mPoint5.x, mPoint5.y, mPoint6.x, mPoint6.y, mPaint);
			if (bInchScaleType) {
				rect.right = mScaleWidth;
				mPoint7.set(rect.right, rect.top + mScaleHeight);
				mPoint8.set(rect.right, rect.top);
				canvas.drawLine(mPoint7.x, mPoint7.y, mPoint8.x, mPoint8.y,
						mPaint);
			}
		}
				
		// Both labels must be set before either is drawn; metric text sits above the bar and
		// imperial text below it, shifted right by scaleMarge.
		if (mText != null && mTextInch != null) {
			mPaint.setColor(mTextColor);
			// mTextSize已经为px
			canvas.drawText(mText, mPoint1.x,
					mTextSize + mScaleSpace/2, mPaint);
			if (bInchScaleType) {
				canvas.drawText(mTextInch, mPoint1.x + scaleMarge, mPoint3.y + lineWidth/2 + mScaleHeight + mScaleSpace,
						mPaint);
			}
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Returns the chosen table value in metres, or 0 when the span is not positive or is below
	 * every entry; in that case the label fields keep their earlier text.
	 */
	private float getScaleValueByTraditional(float traditionalMapScale,
			boolean isInch, float zoom) {
		float scaleValue = 0;
		if (traditionalMapScale > 0) {
			int mi = 0;
			if (isInch) {
				//换算成英尺，达到表中最小值英里以上时换算成英里
				traditionalMapScale = traditionalMapScale * Meter2Ft;
				// Once the span in miles reaches the smallest table value, it is measured in miles
				// and the label unit changes to miles.
				mi = (int) (traditionalMapScale / Ft2Mi);
				// Miles are used from 10 whole miles up. For example, 100000 ft gives mi = 18, the
				// span becomes about 18.9 mi, 10 is picked and the label reads in miles.
				if (mi >= SCALE_VALUE[SCALE_VALUE.length - 1]) {
					traditionalMapScale = traditionalMapScale / Ft2Mi;
				} else {
					mi = 0;
				}
			}
			for (int i = 0; i < SCALE_VALUE.length; i++) {
				if (traditionalMapScale >= (float) SCALE_VALUE[i]) {
					scaleValue = (float) SCALE_VALUE[i];
					if (isInch) {
						mTextInch = formatScaleInch(SCALE_VALUE[i], mi);
					} else {
						mText = formatScaleMeter(SCALE_VALUE[i]);
					}
					break;
				}
			}
			// Converts feet or miles back to metres so updateScale can compare against the metre
			// span; 10 mi gives about 16093 m.
			if (isInch) {
				if (mi > 0) {
					scaleValue = scaleValue * Ft2Mi / Meter2Ft;
				} else {
					scaleValue /= Meter2Ft;
				}
			}
		}
		return scaleValue;
	}

	private String formatScaleInch(int value, float miles) {
		String result = "";
		// Any positive miles value selects the mi label, and 0 selects feet.
		if (miles <= 0) {
			result = value + " " +  getTextResource(R.string.map_scale_ft);
		} else {
			result = value + " " + getTextResource(R.string.map_scale_mi);
		}
		return result;
	}
	
	private String getTextResource(int rid) {
		if (mContext != null && rid != 0) {
			return mContext.getResources().getString(rid);
		}
		return "";
	}

	private String formatScaleMeter(int value) {
		String result = "";
		// Integer division: 5000 becomes 5 with the km label, and values below 1000 keep their raw
		// number with the other label.
		if ((value / 1000) > 0) {
			result = value / 1000 + " " + getTextResource(R.string.km);
		} else {
			result = value + " " + getTextResource(R.string.mile);
		}
		return result;
	}

}
