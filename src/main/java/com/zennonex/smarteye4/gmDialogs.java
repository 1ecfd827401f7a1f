/*
 * Static helpers build and show Android alert dialogs with a message, an optional title and one or
 * two buttons, and manage one shared progress dialog. ShowProgressDlg stores its dialog in a
 * static field, which StopProgressDlg dismisses and clears, so the two calls are meant to be
 * paired. Only the most recently shown progress dialog is held.
 */
package com.zennonex.smarteye4;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class gmDialogs {
	/**
	 * Holds the latest dialog from ShowProgressDlg; it is null before any show and after
	 * StopProgressDlg.
	 */
	private static ProgressDialog m_ProgressDialog = null;

	public static void YesNoDlg(Context activity,
									 DialogInterface.OnClickListener listener,
									 String strCaption,
									 String yes,
									 String no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(strCaption);
		builder.setPositiveButton(yes, listener);
		// A null listener means the negative button just closes the dialog without a callback.
		builder.setNegativeButton(no,null);
		builder.setCancelable(true);
		builder.show();
	}
	public static void YesDlg(Context activity,
								  DialogInterface.OnClickListener listener,
								  String strCaption) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(strCaption);
		// A fixed, space-padded positive label; the caller's listener runs when it is pressed.
		builder.setPositiveButton("   确定   ", listener);
		builder.setCancelable(true);
		builder.show();
	}

	public static void YesNoDlg(Context activity,
                            DialogInterface.OnClickListener listener,
                            String strCaption,
                            String title,
                            String yes,
                            String no) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(strCaption);
		builder.setPositiveButton(yes, listener);
		builder.setNegativeButton(no,null);
		builder.setCancelable(true);
		builder.show();
	}

	public static void OKDlg(Context activity, String strCaption) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(strCaption);
		builder.setPositiveButton("   确定   ", null);
		builder.show();
	}
	
	public static void ShowProgressDlg(Context Ctx, String strMessage) {
		// Empty title, indeterminate and cancelable; if the user cancels it, the field keeps the
		// reference until StopProgressDlg runs.
		m_ProgressDialog = ProgressDialog.show(Ctx, "", strMessage, true, true);
	}
	
	public static void StopProgressDlg() {
		if (m_ProgressDialog != null) {
			m_ProgressDialog.dismiss();
			m_ProgressDialog.cancel();
			// Clearing the field makes a repeated StopProgressDlg call do nothing.
			m_ProgressDialog = null;
		}

	}
}
