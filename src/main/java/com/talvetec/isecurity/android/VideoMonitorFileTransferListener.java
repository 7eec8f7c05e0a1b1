/*
 * Accepts every incoming XMPP file transfer, reads its stream to the end and discards the bytes,
 * measuring throughput along the way. Every fifth read, the running rate in kbit/s goes to
 * setBandwidth. setBandwidth hands a Runnable to the inherited monitorActivity's invokeHandler,
 * and that Runnable writes the rate into the inherited textView and stamps
 * MonitorActivity.currentTimestamp. When the stream ends or a read fails, the stream is closed and
 * the total bytes, elapsed milliseconds and average rate are printed.
 */
package com.talvetec.isecurity.android;

import android.widget.TextView;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class VideoMonitorFileTransferListener extends MonitorFileTransferListener implements FileTransferListener
{
	private static final String logTag = "aJOrion";
	

	@Override
	public void fileTransferRequest(FileTransferRequest request) 
	{
		boolean accept = true;
		long totalRead = 0;
		long start = 0;
		long stop = 0;
		
		if (accept)
		{		
			IncomingFileTransfer transfer = request.accept();
			System.out.println("fileTransferRequest() accepted "+
					transfer.getFileName());
			
			InputStream in = null;
			try 
			{
				in = transfer.recieveFile();
				DataInputStream din = new DataInputStream(new BufferedInputStream(in));

				int read=0;
				// A second read that returns zero bytes ends the inner loop, as does end of
				// stream, whose -1 is not counted.
				int readZeroCount = 0;
				// Counts every read call, including zero-length reads and the final -1, to pace
				// the rate updates.
				int readCount = 0;
				
				start = System.currentTimeMillis();
				while (true)
				{
					int buffSize = 1023;
					byte[] buffer = new byte[buffSize];
					// Exits on end of stream (-1) or on the second zero-byte read.
					while (read >= 0)
					{
						read = din.read(buffer, 0, buffSize);
						if (read == 0)
						{
							readZeroCount++;
							if (readZeroCount > 1) break;
						}
						else if (read > 0)
						{
							totalRead += read;
						}
						readCount++;
						// Rate = bytes × 8 / seconds / 1024. For example, 1024000 bytes after 2000
						// ms gives 8192000 bits / 2 s = 4096000 bit/s, shown as 4000 kBits/second.
						if (readCount % 5 == 0)
						{
							stop = System.currentTimeMillis();
							long bits = totalRead * 8;
							float millis = stop - start;
							float seconds = millis / 1000f;
							float bps = (float) ((double) bits / seconds);
							float kBitsPerSecond = bps / 1024f;
							setBandwidth(kBitsPerSecond);
						}
					}
					// Records the end time for the final figure, then closes the stream and leaves
					// the outer loop.
					if (read <= 0)
					{
						System.out.println("VideoMonitorFileTransferListener Read == -1 break.");
						stop = System.currentTimeMillis();
		            	try {
		    				in.close();
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    			}
		            	break;
					}
					else
					{
						totalRead += read;						
					}
				}
			} 
			catch (XMPPException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				// A failed read ends the transfer, so its stream is closed as at the end.
				try {
					in.close();
				} catch (IOException closing) {
				}
			}	
			System.out.println("VideoMonitorFileTransferListener Read " +
						totalRead	+ " bytes.");
			System.out.println("VideoMonitorFileTransferListener in " + (stop - start) +	" millis.");
			// Applies the same formula as the periodic update, but over the whole transfer, using
			// the start and stop times recorded above.
			long bits = totalRead * 8;
			float millis = stop - start;
			float seconds = millis / 1000f;
			float bps = (float) ((double) bits / seconds);
			float kBitsPerSecond = bps / 1024f;
			System.out.println("VideoMonitorFileTransferListener " + (int)kBitsPerSecond + " kbits/second.");
		}
		else
		{
			System.out.println("VideoMonitorFileTransferListener.fileTransferRequest() rejected");
			request.reject();
		}
	}
	
	public void setBandwidth(final float bandwidth)
	{
		// Copies the field into a final local so the Runnable uses the view that was current when
		// the rate was posted.
		final TextView textView2 = textView;
		Runnable runner = new Runnable()
		{
			@Override
			public void run() 
			{
				if (textView2 != null)
				{
					long now = System.currentTimeMillis();
					Date date = new Date(now);
					String s = date.toLocaleString();
					// Each update also stamps MonitorActivity.currentTimestamp with the local time
					// it ran.
					MonitorActivity.currentTimestamp = s;
					textView2.setText(bandwidth + " kBits/second");
					textView2.invalidate();
				}
				else
				{
					System.out.println("SuperMonitorFileTransfer.fileTransferRequest() imageView2 is null");
				}
			}
		};
		
		monitorActivity.invokeHandler(runner);
	}
}
