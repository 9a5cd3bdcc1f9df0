/*
 * Extends TextView with three extras read from the TextViewPlus attributes: a typeface loaded from
 * the app's assets, a capitalisation mode applied by setPlusText, and automatic shrinking of the
 * text size to fit the view's width. The attribute constructors read these before calling
 * initialise, so the measuring paint copies the view's paint with the custom typeface already set.
 * Auto sizing adds a global layout listener that calls refitText with the current text and width.
 * refitText then steps the size down in pixels, bounded below by minTextSize.
 */
package com.torrafen.ringeditor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.torrafen.ringeditor2.R;

import java.util.Locale;

public class TextViewPlus extends TextView {
	// 文字最大尺寸
	private float maxTextSize;
	// 文字最小尺寸
	private float minTextSize;
	/**
	 * Separate paint used only for measuring, so trial sizes in refitText never touch the view's
	 * own paint until the final size is applied.
	 */
	private Paint textPaint;
	/**
	 * Mode string from the textCapitalize attribute; null when the attribute is absent or the
	 * one-argument constructor is used.
	 */
	private String textCapitalize;
	/**
	 * Skips attribute reading, so this view has no custom font, no capitalisation mode and no auto
	 * sizing.
	 */
	public TextViewPlus(Context context)
	{
		super(context);
		initialise();
	}
	public TextViewPlus(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setCustomFont(context, attrs);
		setTextCapitalize(context, attrs);
		setAutoFontSize(context, attrs);
		initialise();
	}
	public TextViewPlus(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setCustomFont(context, attrs);
		setTextCapitalize(context, attrs);
		setAutoFontSize(context, attrs);
		initialise();
	}

	private void initialise() {
		textPaint = new Paint();
		textPaint.set(this.getPaint());
		// 设置最大文字
		this.maxTextSize = 60;
		if ( this.maxTextSize < 6) {
			this.maxTextSize = 60;
		}
		// default minimum text size is 5
		this.minTextSize = 5;
	}

	/**
	 * 使最大的字体没有达到字数
	 * 
	 * @param text
	 *            Text to adjust
	 * @param textWidth
	 *            此TextView的当前宽度
	 */
	private void refitText(String text, int textWidth) {
		if (textWidth > 0) {
			textPaint.setTextSize(this.getTextSize());
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			// now measure the string and store width in bounds
			Rect bounds = new Rect();
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int actTextWidth = bounds.width();
			// The shrink loop starts from the view's current size in pixels, and each pass lowers
			// it by 2 until the measured width fits between the paddings or the minimum is reached.
			this.maxTextSize = this.getTextSize();

			// Each step drops 2 px, and the minimum bounds the last step: from 40 px with a
			// minimum of 5, the smallest size reached is 6, since 6 - 2 is below 5.
			while (actTextWidth >  availableWidth && this.maxTextSize - 2 >= minTextSize) {
				this.maxTextSize -= 2;
				textPaint.setTextSize( this.maxTextSize);
				actTextWidth = (int) textPaint.measureText(text);
			}
		}
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX,  this.maxTextSize);
	}
	/**
	 * 从属性中读取自定义字体并应用
	 */
	private void setCustomFont(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
			  R.styleable.TextViewPlus );
	
		String customFont = a.getString( R.styleable.TextViewPlus_customFont );
		setCustomFont( context, customFont );
		a.recycle();
	}
	
	private void setTextCapitalize(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
			  R.styleable.TextViewPlus );
		
		textCapitalize = a.getString( R.styleable.TextViewPlus_textCapitalize );
		a.recycle();
	}
	public float getMaxTextSize() {
		return this.maxTextSize;
	}

	public float getMinTextSize() {
		return this.minTextSize;
	}

	/**
	 * 如果autoFontSize属性设置为真，则字体自动大小
	 */
	public void setAutoFontSize(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
			  R.styleable.TextViewPlus );
		
		boolean autoFontSize = a.getBoolean(R.styleable.TextViewPlus_autoFontSize, false);
		setAutoFontSize(context, autoFontSize);
		a.recycle();
	}

	/**
	 * 手动设置AutoFontSize
	 *
	 */
	public boolean setAutoFontSize(Context context, boolean autoFontSize) {
		// Only true adds a listener; false leaves any listener added earlier in place, and true is
		// returned in both cases.
		if ( autoFontSize) {
			final ViewTreeObserver vto = this.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					// Runs on every global layout pass, refitting against the width the view has
					// at that moment.
					refitText(TextViewPlus.this.getText().toString(), TextViewPlus.this.getWidth());

				}
			});
		}
		return true;
	}

	/**
	 * 设置定制的字体
	 */
	public boolean setCustomFont(Context context, String asset) {
		boolean workedGood = true;
		Typeface tf = null;
		try {
			// If loading throws, the exception is caught, the call returns false and the current
			// typeface stays as it was.
			tf = Typeface.createFromAsset( context.getAssets(), asset );
			this.setTypeface(tf);
		} catch (Exception e) {
			workedGood = false;
		}
		return workedGood;
	}

	/**
	 * 定义最大文字
	 */
	public void setMaxTextSize(int size) {
		 this.maxTextSize = size;
	}
	/**
	 * 定义最小的文字
	 */
	public void setMinTextSize(int minTextSize) {
		this.minTextSize = minTextSize;
	}

	public void setPlusText(CharSequence text) {
		// Null or blank text is set as given, which also keeps the substring calls below from
		// running on an empty string.
		if ( text == null || text.toString().trim().equals("")) {
			setText( text );
			return ;
		}
		if ( textCapitalize != null 
			  && textCapitalize.trim().equals("big-all")) {
			setText( text.toString().trim().toUpperCase( Locale.getDefault() )  );
		}
		else if ( textCapitalize != null 
			  && textCapitalize.trim().equals("big-first")) {
			
			// Only the first character of the trimmed text is uppercased, so "  hello world "
			// becomes "Hello world".
			String capitalised = text.toString().trim().substring( 0, 1).toUpperCase( Locale.getDefault() ) ;
			capitalised += text.toString().trim().substring( 1 );
			
			setText(capitalised);
		}
		else if ( textCapitalize != null 
			  && textCapitalize.trim().equals("small-all")) {
			setText( text.toString().trim().toLowerCase( Locale.getDefault() )  );
		}
		else {
			// Unknown or missing modes set the text unchanged, without trimming.
			setText( text );
		}
	}
	
}
