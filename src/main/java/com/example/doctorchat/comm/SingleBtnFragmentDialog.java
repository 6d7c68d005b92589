/*
 * One-button notice dialog built from the title, message and button text stored in its arguments.
 * The showDefault variants supply a fixed title and button text and delegate to show, which uses
 * DoubleBtnFragmentDialog.showNow so the dialog can appear even after state is saved.
 */
package com.example.doctorchat.comm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * 单按钮提示框
 */
public class SingleBtnFragmentDialog extends DialogFragment {
	/**
	 * Optional and not kept in the arguments; with a null listener, or after the system recreates
	 * the dialog, the button only closes it.
	 */
	private OnClickSureBtnListener mListener;

	public interface OnClickSureBtnListener {
		void onClickSureHander();
	}

	public static SingleBtnFragmentDialog showDefault(FragmentManager fm, String msg) {
		return show(fm, "提示", msg, "确定", null);
	}

	public static SingleBtnFragmentDialog showDefault(FragmentManager fm, String msg, OnClickSureBtnListener listener) {
		return show(fm, "提示", msg, "确定", listener);
	}

	public static SingleBtnFragmentDialog show(FragmentManager fm, String title, String msg, String btnText,
			OnClickSureBtnListener listener) {
		SingleBtnFragmentDialog dialog = new SingleBtnFragmentDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("msg", msg);
		args.putString("btn", btnText);
		dialog.setArguments(args);
		dialog.mListener = listener;
		DoubleBtnFragmentDialog.showNow(fm, dialog, "SingleBtnFragmentDialog");
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity()).setTitle(args.getString("title"))
				.setMessage(args.getString("msg"))
				.setPositiveButton(args.getString("btn"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button dismisses the dialog either way; cancelling with back or an
						// outside touch never reaches the listener.
						if (mListener != null) {
							mListener.onClickSureHander();
						}
					}
				}).create();
	}
}
