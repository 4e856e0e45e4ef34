/*
 * Lays text around a thumbnail: the lines that fit beside the image go into one text view and the
 * rest into a second one below it. setText first puts the whole text into a full-width measuring
 * view and beside the image, then a global layout listener, once line breaks exist, estimates how
 * many lines span the image height and splits the text at a line start. The image and its
 * horizontal margin come from XML attributes or from setBitmap and setDrawable.
 */
package com.tellaza.lighthouse.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellaza.lighthouse.R;
import com.tellaza.lighthouse.util.LighthouseUI;

public class TextWrappedImageView extends RelativeLayout {
	final TextView imageSideTextView;
	/**
	 * Holds the whole text; its layout supplies the line starts used for the split.
	 */
	final TextView allTextTV;
	final TextView remainingTextView;
	final View thumbnailView;
	final Context context;
	
	/**
	 * Horizontal margin in pixels on each side of the image; set only by the attribute
	 * constructor, otherwise 0.
	 */
	int margin;
	
	public TextWrappedImageView(Context context) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.text_wrapped_imageview, this, true);
		
		imageSideTextView = (TextView) findViewById(R.id.image_side_text);
		allTextTV = (TextView) findViewById(R.id.all_text);
		remainingTextView = (TextView) findViewById(R.id.remaining_text);
		thumbnailView = findViewById(R.id.imageView);
		
		this.context = context;
	}
	
	/**
	 * Reads text, thumbnail drawable and margin from the view's attributes.
	 */
	public TextWrappedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.text_wrapped_imageview, this, true);
		
		imageSideTextView = (TextView) findViewById(R.id.image_side_text);
		allTextTV = (TextView) findViewById(R.id.all_text);
		remainingTextView = (TextView) findViewById(R.id.remaining_text);
		thumbnailView = findViewById(R.id.imageView);
		
		this.context = context;
		
		try {
		    TypedArray array = context.obtainStyledAttributes(attrs, 
		            R.styleable.TextWrappedImageView, 0, 0);
	        
	        setDrawable(array.getDrawable(R.styleable.TextWrappedImageView_image_src));
	        setText(array.getString(R.styleable.TextWrappedImageView_text));
	        margin = (int) array.getDimension(R.styleable.TextWrappedImageView_image_margin, 0 /*default*/);
	        array.recycle();
	        // The new params carry no RelativeLayout rules, so they replace any placement the
	        // inflated layout gave the image, keeping only wrap_content sizing and the side
	        // margins.
	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            lp.setMargins(margin, 0, margin, 0);

            thumbnailView.setLayoutParams(lp);
		}
		catch (NullPointerException e) {
		    e.printStackTrace();
		}
	}
	
	public void setText(String text) {
	    if (text == null) {
	        text = "";
	    }
		allTextTV.setText(text);
		imageSideTextView.setText(text);
		
		// The split needs allTextTV's line breaks, which exist only after layout, so it happens in
		// a global layout callback, which removes itself once it has split the text.
		ViewTreeObserver vto = imageSideTextView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new CustomViewTreeObserver());
	}

	public void setBitmap(Bitmap bitmap) {
	    // thumbnailView must be an ImageView in the inflated layout, or this cast throws.
	    ImageView img = ((ImageView) thumbnailView);
		img.setImageBitmap(bitmap);
	}
	
	public void setDrawable(Drawable drawable) {
        ImageView img = ((ImageView) thumbnailView);
        img.setImageDrawable(drawable);
    }
	
	private class CustomViewTreeObserver implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			// Plain pixel sizes passed as measure specs have mode UNSPECIFIED, so the image
			// reports its natural height.
			thumbnailView.measure(LighthouseUI.getDisplayWidth(context),
					LighthouseUI.getDisplayHeight(context));

			int imageBottom = thumbnailView.getMeasuredHeight();

			float lineHeightInPixels = allTextTV.getPaint().getTextSize();

			// The text size is used as the height of one line: an image 120 px tall with 40 px
			// text gives 3 lines.
			int numOfFullLinesAboveImage = Math.round(imageBottom
					/ lineHeightInPixels);
			
			try {
			    String leftSideText, remainingText;
			    if (numOfFullLinesAboveImage < allTextTV.getLineCount() && numOfFullLinesAboveImage > 0) {
                    int charIndAtFirstCharOfLineBelowImage = allTextTV.getLayout()
                            .getLineStart(numOfFullLinesAboveImage - 1);
                    leftSideText = allTextTV.getText().toString()
                            .substring(0, Math.max(charIndAtFirstCharOfLineBelowImage - 1, 0));
                    remainingText = allTextTV.getText().toString()
                            .substring(charIndAtFirstCharOfLineBelowImage);
                }
                else {
                    // Line count not between 1 and the text's line count: all text stays beside
                    // the image and nothing goes below.
                    leftSideText = allTextTV.getText().toString();
                    remainingText = "";
                }
			
                imageSideTextView.setText(leftSideText);
                remainingTextView.setText(remainingText);
                // Removed only after a successful split; if getLayout is still null the
                // NullPointerException skips this line and the listener runs again on the next
                // layout.
                imageSideTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			catch (NullPointerException e) {
			    e.printStackTrace();
			}
		}

	}
}
