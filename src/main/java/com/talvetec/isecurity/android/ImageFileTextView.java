package com.talvetec.isecurity.android;

import android.content.Context;
import android.widget.TextView;

/**
 * A TextView that carries the name of the image file it stands for.
 */
public class ImageFileTextView extends TextView
{
	private final String fileName;

	public ImageFileTextView(Context context, String fileName)
	{
		super(context);
		this.fileName = fileName;
	}

	public String getFileName()
	{
		return fileName;
	}
}
