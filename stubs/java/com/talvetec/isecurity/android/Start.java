// The program's start on this machine, under Robolectric with the stand-ins; see README.
package com.talvetec.isecurity.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start on this machine (README): brings up the stand-in server and peer, launches
 * the main screen under Robolectric, its Android host, and starts the service with the app's own
 * Start button. It prints the main screen's status and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void run() throws Exception
	{
		Host.startServerAndPeer();
		Host.settings("orion", "secret");
		aJOrionMain main = Host.launch();
		main.findViewById(R.id.service).performClick();
		Host.waitFor(() -> XMPPConnectionService.getConnectionState() == 4
				&& main.getString(R.string.main_network_on).equals(text(main, R.id.networkStatusText)), 20000);
		for (int id : new int[] { R.id.networkStatusText, R.id.orionStatusText, R.id.service, R.id.versionName })
		{
			System.out.println("main screen: " + text(main, id));
		}
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main screen: saved target/main-screen.png");
	}

	private static String text(aJOrionMain main, int id)
	{
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
