/*
 * Accepts each incoming file transfer and reads it as a sequence of length-prefixed images until a
 * length of -1 arrives. Each image is decoded into a bitmap and stored on MonitorActivity. A
 * runnable that shows it, rotated by ImageActivity.ROTATE, is then handed to
 * monitorActivity.invokeHandler. On an XMPP or I/O failure the listener asks MonitorActivity to
 * leave monitor mode. setBandwidth posts a label update through the same handler path.
 */
package com.talvetec.isecurity.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ImageStreamMonitorFileTransferListener extends MonitorFileTransferListener implements FileTransferListener {

	private static final String logTag = "aJOrion";
	
	public ImageStreamMonitorFileTransferListener(){
		System.out.println("ImageStreamMonitorFileTransferListener.<init>");
	}
	
	public void fileTransferRequest(FileTransferRequest request) {
		
		// Always true, so the reject branch below is never taken.
		boolean accept = true;
		
		int totalRead = 0;
		long start = 0;
		long stop = 0;
		
		if(accept){
			IncomingFileTransfer transfer = request.accept();
		
			System.out.println("ImageStreamMonitorFileTransferListener.fileTransferRequest() accepted "+transfer.getFileName());
			
			InputStream in = null;
			try{	
				in = transfer.recieveFile();
				
				DataInputStream din = new DataInputStream(new BufferedInputStream(in));
				
				int read = 0;
				int length = 0;
				
				start = System.currentTimeMillis();

				byte[] imageBuffer;
				
				// Each image is sent as a length prefix followed by that many bytes; a length of -1 ends the stream.
				while(true){
					
					// readInt reads four bytes as a big-endian int; if the stream ends partway
					// through, it throws EOFException, which the IOException handler below
					// catches.
					length = din.readInt();

					if(length == -1){
						System.out.println("ImageStreamMonitorFileTransferListener read -1");
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						break;
					}
					
					// Any negative length other than -1 stops the stream through the IOException
					// handler.
					if(length < 0){
						throw new IOException("Invalid image length: "+length);
					}
					
					// totalRead counts only the bytes of the current image, so the figures logged
					// after the loop describe one image, not the whole stream.
					totalRead = 0;
					byte[] chunk = new byte[8192];
					ByteArrayOutputStream imageData = new ByteArrayOutputStream(Math.min(length, chunk.length));
					
					while(read >= 0){
						// The read is capped at the bytes still owed for this image, so it never
						// consumes the next length prefix. For example, a length of 20000 takes
						// reads of up to 8192, 8192 and 3616 bytes.
						read = din.read(chunk, 0, Math.min(chunk.length, length-totalRead));
						
						if(read == -1){
							break;
						}
						
						imageData.write(chunk, 0, read);
						totalRead += read;
						
						// A length of 0 asks for a zero-byte read, so this test passes at once and
						// an empty buffer is passed on.
						if(totalRead == length){
							stop = System.currentTimeMillis();
							System.out.println("ImageStreamMonitorFileTransferListener read done: "+((stop - start)/1000f));
							start = stop;
							break;
						}
					}
					
					imageBuffer = imageData.toByteArray();
					setImage(imageBuffer, imageBuffer.length);
				}								
			}catch(XMPPException ex){
				System.out.println("ImageStreamMonitorFileTransferListener XMPPException");
				// Either failure asks MonitorActivity to leave monitor mode before the stack trace
				// is printed.
				MonitorActivity.getInstance().requestMonitorMode(false);
				ex.printStackTrace();
			}catch(IOException ioe){
				System.out.println("ImageStreamMonitorFileTransferListener IOException");
				MonitorActivity.getInstance().requestMonitorMode(false);
				ioe.printStackTrace();
				// The stream ended early or gave a bad length, so it is closed as at the end.
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			
			System.out.println("ImageStreamMonitorFileTransferListener Read "+totalRead+" bytes.");
			System.out.println("ImageStreamMonitorFileTransferListener in "+(stop-start) + " millis.");
			
			long bitsRead = totalRead*8;
			float seconds = ((stop-start)/1000f);
			float kBitsPerSecond = (float) ((double) bitsRead/seconds)/1024f;
			System.out.println("ImageStreamMonitorFileTransferListener "+(int)kBitsPerSecond+" kbits/second.");
		}else{
			System.out.println("ImageStreamMonitorFileTransferListener.fileTransferRequest() rejected");
			request.reject();
		}
	}
	
	/**
	 * Decodes one image and publishes it: decodeByteArray gives null for bytes that are not a
	 * valid image. The decoded bitmap goes into the inherited testImageBitmap field and
	 * MonitorActivity.bitmap, and the display work is posted as a runnable.
	 */
	private void setImage(byte[] imageBuffer, int size){
		
		testImageBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, size);
		MonitorActivity.bitmap = testImageBitmap;
	    
	    final ImageView imageView2 = imageView;
	    final TextView textView2 = textView;
	    // The runnable shows this frame, even if the next one replaces the field before it runs.
	    final Bitmap frame = testImageBitmap;
		
		Runnable runner = new Runnable()
	    {
			public void run()
			{
				if(imageView2 != null){
					
					Matrix mat = new Matrix();
					// Uses the angle set by ImageActivity's menu, so streamed frames turn the same
					// way as saved images.
					mat.postRotate(ImageActivity.ROTATE);

				    if(frame != null){
				    	Bitmap bMapRotate = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), mat, true);
				    	imageView2.setImageBitmap(bMapRotate);
				    	// The rotated copy is also stored on MonitorActivity, beside the unrotated
				    	// one in MonitorActivity.bitmap.
				    	MonitorActivity.currentBitmap = bMapRotate;
				    }
				    
				    MonitorActivity.viewInstance.invalidate();
					imageView2.invalidate();
				}else{
					Log.i(logTag, "MonitorFileTransfer.fileTransferRequest() imageView2 is null");
				}
			}
	    };
	    
	    monitorActivity.invokeHandler(runner);
	    
	}
	
	/**
	 * Posts a runnable that writes the rate into the inherited text view and records the current
	 * time as MonitorActivity.currentTimestamp.
	 */
	public void setBandwidth(float bandwidth){
	    final TextView textView2 = textView;
	    
		final float bandwidth2 = bandwidth;
		
		Runnable runner = new Runnable()
	    {
			public void run()
			{
				if(textView2 != null){				    
				    String timestamp = new Date(System.currentTimeMillis()).toLocaleString();
				    MonitorActivity.currentTimestamp = timestamp;
				    
				    textView2.setText(""+bandwidth2+" kBits/second");
				    textView2.invalidate();
				}else{
					System.out.println("SuperMonitorFileTransfer.fileTransferRequest() imageView2 is null");
				}
			}
	    };
	    
	    monitorActivity.invokeHandler(runner);
	}
}
