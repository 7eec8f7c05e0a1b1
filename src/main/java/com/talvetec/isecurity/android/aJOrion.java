/*
 * Application subclass that holds only a shared log tag constant.
 */
package com.talvetec.isecurity.android;

import android.app.Application;

public class aJOrion extends Application 
{
	public static final String logTag = "aJOrion";
}
