/*
 * Two-button confirmation dialog: the right button reports onClick, while the left button or
 * cancelling reports onDismiss. mClicked keeps the two callbacks apart, so each instance reports
 * at most once. showNow, which adds a dialog even after state is saved, is shared with
 * SingleBtnFragmentDialog.
 */
package com.example.doctorchat.comm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * 双按钮对话框: 右键 onClick, 左键或取消 onDismiss
 */
public class DoubleBtnFragmentDialog extends DialogFragment {
	/**
	 * Not kept in the arguments, so a dialog rebuilt by the system has null here and its callbacks
	 * are skipped.
	 */
	private OnDilaogClickListener mListener;
	private boolean mClicked;

	public interface OnDilaogClickListener {
		void onDismiss(DialogFragment fragment);

		void onClick(DialogFragment fragment, android.view.View v);
	}

	public static DoubleBtnFragmentDialog showDefault(FragmentManager fm, String msg, String leftText,
			String rightText, OnDilaogClickListener listener) {
		DoubleBtnFragmentDialog dialog = new DoubleBtnFragmentDialog();
		Bundle args = new Bundle();
		args.putString("msg", msg);
		args.putString("left", leftText);
		args.putString("right", rightText);
		dialog.setArguments(args);
		dialog.mListener = listener;
		showNow(fm, dialog, "DoubleBtnFragmentDialog");
		return dialog;
	}

	/** 状态已保存时也能弹出, 并立即显示 */
	static void showNow(FragmentManager fm, DialogFragment dialog, String tag) {
		// commitAllowingStateLoss lets the dialog be added after the activity has saved its state,
		// where a plain commit would throw; the dialog is then absent from that saved state.
		fm.beginTransaction().add(dialog, tag).commitAllowingStateLoss();
		try {
			// Runs the add now so the dialog is attached when the caller gets it back; if the
			// manager is already executing transactions this throws, and the queued add runs later
			// instead.
			fm.executePendingTransactions();
		} catch (IllegalStateException e) {
			// 正在执行其他事务时, 稍后由主线程显示
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// The left button has no listener, so it only dismisses, which ends in onDismiss below.
		return new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(args.getString("msg"))
				.setNegativeButton(args.getString("left"), null)
				.setPositiveButton(args.getString("right"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Set before the listener runs, so the dismiss that follows the click does
						// not also report onDismiss.
						mClicked = true;
						if (mListener != null) {
							mListener.onClick(DoubleBtnFragmentDialog.this,
									((AlertDialog) dialog).getButton(which));
						}
					}
				}).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!mClicked && mListener != null) {
			mListener.onDismiss(this);
		}
		// Setting it afterwards stops a second dismiss from reporting again.
		mClicked = true;
	}
}
