package com.tellaza.lighthouse.custom.listviews.iconlist;

import android.app.Activity;
import android.content.Context;

/**
 * One item of a tab's icon list. target names what it opens: a fragment's class name,
 * "facebook", "twitter" or "youtube" (the tab's location's page), or a web address.
 */
public class IconListItem {

	/** Counts what is still unread for the item's badge. It makes network calls. */
	public interface UnreadCounter {
		int countUnread(Activity activity);
	}

	private final String label;
	private final int iconResource;
	private final String target;
	private final UnreadCounter unreadCounter;

	public IconListItem(Context context, int labelResource, int iconResource, String target,
			UnreadCounter unreadCounter) {
		this.label = context.getString(labelResource);
		this.iconResource = iconResource;
		this.target = target;
		this.unreadCounter = unreadCounter;
	}

	public String getLabel() {
		return label;
	}

	public int getIconResource() {
		return iconResource;
	}

	public String getTarget() {
		return target;
	}

	public UnreadCounter getUnreadCounter() {
		return unreadCounter;
	}
}
