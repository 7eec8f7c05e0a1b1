/*
 * Builds a ProgressDialog whose single button, labelled with cancelBtn, cancels it. The dialog is
 * returned unshown, so the caller calls show(), as SettingsActivity does inside a Runnable posted
 * to its uiHandler.
 */
package com.talvetec.isecurity.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Utils 
{
	public static ProgressDialog createCancelableProgressDialog(final Context context,
					String title, String body, String cancelBtn)
	{
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(body);
		progressDialog.setButton(cancelBtn,new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				System.out.println("Utils.createCancelableProgressDialog$onClick CANCEL!!!");
				dialog.cancel();
			}
		});	
		
		return progressDialog;
	}
}
