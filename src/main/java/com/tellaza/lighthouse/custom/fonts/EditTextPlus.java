package com.tellaza.lighthouse.custom.fonts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tellaza.lighthouse.R;

/**
 * An EditText that takes the customFont attribute: the file name of a font under assets/fonts.
 */
public class EditTextPlus extends EditText {

	public EditTextPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
		String font = attributes.getString(R.styleable.TextViewPlus_customFont);
		attributes.recycle();
		if (font != null) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/" + font));
		}
	}
}
