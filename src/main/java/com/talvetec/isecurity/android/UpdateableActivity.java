/*
 * Declares progress posting, progress cancelling and Handler access for activities.
 */
package com.talvetec.isecurity.android;

import android.os.Handler;

public interface UpdateableActivity 
{
	public void cancelProgress();
	public void postProgress(String actionString);
	public Handler getHandler();
}
