package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A plain dialog without a title, shown over the page while a sub-widget is checked.
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
