/*
 * Loads its content layout, then wires the button so each click hands the text field's trimmed
 * text to the listener set through setOnDialogButtonClickListener; until one is set, clicks do
 * nothing.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/**
 * Asks for the check code that fetches the user's certificate.
 */
public class QueryUserCertDialog extends Dialog {

	public interface OnDialogButtonClickListener {
		void onDialogButtonClick(View v, String checkCode);
	}

	private final EditText mCheckCode;
	private OnDialogButtonClickListener mListener;

	public QueryUserCertDialog(Context context, int style) {
		super(context, style);
		setContentView(EUExUtil.getResLayoutID("plugin_emm_query_user_cert_layout"));
		mCheckCode = (EditText) findViewById(EUExUtil.getResIdID("plugin_uexemm_query_cert_code"));
		findViewById(EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn")).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mListener != null) {
							// The text is read at click time and trimmed, so " 1234 " arrives as
							// "1234" and an empty field as "".
							mListener.onDialogButtonClick(v, mCheckCode.getText().toString().trim());
						}
					}
				});
	}

	/**
	 * Replaces any earlier listener; passing null makes the button do nothing again.
	 */
	public void setOnDialogButtonClickListener(OnDialogButtonClickListener listener) {
		mListener = listener;
	}
}
