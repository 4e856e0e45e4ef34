package com.tellaza.lighthouse.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellaza.lighthouse.R;

/**
 * A tab's icon in the navigation bar: its picture, its title and a badge with a count.
 */
public class TabIcon extends LinearLayout {

	public TabIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.tab_icon, this, true);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TabIcon);
		((TextView) findViewById(R.id.icon_list_item_text)).setText(attributes.getString(R.styleable.TabIcon_iconTitle));
		((ImageView) findViewById(R.id.imageView)).setImageDrawable(attributes.getDrawable(R.styleable.TabIcon_image));
		attributes.recycle();
	}

	/** Shows the text in the badge; an empty text or "0" hides the badge. */
	public void setBadge(String text) {
		((TextView) findViewById(R.id.badgeText)).setText(text);
		boolean show = text != null && !text.isEmpty() && !text.equals("0");
		findViewById(R.id.badgeLayout).setVisibility(show ? View.VISIBLE : View.GONE);
	}
}
