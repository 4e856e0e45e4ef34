package com.tellaza.lighthouse.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Dialogs and small display helpers the screens share.
 */
public class LighthouseUI {

	/** Asks a question; the yes listener runs only on yes, no just closes the dialog. */
	public static AlertDialog getCallbackDialog(int title, int question, int yes, int no,
			DialogInterface.OnClickListener yesListener, Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(question)
				.setPositiveButton(yes, yesListener)
				.setNegativeButton(no, null)
				.show();
	}

	/** Tells something; the one button closes the dialog. */
	public static AlertDialog getMessageDialog(int title, int message, int button, Context context) {
		return new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(button, null)
				.show();
	}

	/** The API writes a missing value as null, which JSON reads back as "null": both show as "". */
	public static String getDisplayableString(String value) {
		if (!isNotNullOrEmptyString(value)) {
			return "";
		}
		return value;
	}

	public static boolean isNotNullOrEmptyString(String value) {
		return value != null && !value.trim().isEmpty() && !value.equals("null");
	}

	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	public static int getDisplayWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}
}
