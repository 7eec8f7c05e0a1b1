/*
 * Receives the monitor images sent over XMPP file transfer and puts them on the monitor screen.
 * setMonitorActivity must come first: it supplies the activity whose views and handler
 * fileTransferRequest uses. A request described as "MONITOR" is accepted and read fully into
 * memory while a daemon watchdog closes the stream after 30 seconds. The image is then decoded and
 * scaled to the view width, and a display time is parsed from the file name. A runnable posted to
 * the activity's handler rotates the frame by ImageActivity.ROTATE, shows it, and records it in
 * MonitorActivity's static fields for later redisplay.
 */
package com.talvetec.isecurity.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetec.isecurity.android.service.XMPPConnectionService;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MonitorFileTransferListener implements FileTransferListener {
    private static final String logTag = "aJOrion";
    protected ImageView imageView;
    protected TextView textView;
    protected Bitmap testImageBitmap;
    protected MonitorActivity monitorActivity;

    /**
     * Numbers watchdog threads by creation order; it is only incremented inside the thread
     * factory.
     */
    protected int watchdogCounter = 0;
    protected ExecutorService watchdogExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MonitorFileTransfer Watchdog (" + watchdogCounter++ + ")");
            // Daemon threads let a sleeping watchdog never keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });
    
    public void setMonitorActivity(MonitorActivity monitorActivity) {
        
        Log.i(logTag,"MonitorFileTransferListener.setMonitorActivity()");
        this.monitorActivity = monitorActivity;
        imageView = (ImageView) monitorActivity.findViewById(R.id.monitorViewImage);
        Log.i(logTag,"MonitorFileTransferListener.setMonitorActivity() imageView == null? " + (imageView == null) );
    
        textView = (TextView) monitorActivity.findViewById(R.id.monitorTimeStamp);
    }
    
    protected int imageCount = 1;

    private String timestamp;
    public void fileTransferRequest(FileTransferRequest request) {
        Log.i(logTag,"MonitorFileTransfer.fileTransferRequest()");
        // Only transfers described as monitor images are accepted
        boolean match = request.getDescription().equals("MONITOR");
        if ( match ) {
            IncomingFileTransfer transfer = request.accept();
            
            String filePath = XMPPConnectionService.externalImageStore + "/"+transfer.getFileName();
            timestamp = dateFromFilename( transfer.getFileName() );
            
            // The whole image is read into memory before it is decoded
            int size = (int) request.getFileSize();
            InputStream inStream = null;
            byte [] imageBuffer;
            try {
                inStream = transfer.recieveFile();
                // The watchdog closes this stream 30 seconds after the transfer starts, whether or
                // not reading has finished.
                watchdogExecutor.submit(new InputStreamWatchdog(inStream));
                Log.i(logTag,"MonitorFileTransfer.fileTransferRequest() inStream returned");
                final ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
                final byte [] buffer =  new byte [8192];
                // Stops at end of stream, or as soon as the declared size has been read when it is
                // positive: for 20000 bytes, reads of 8192, 8192 and 3616 reach 20000 and the loop
                // ends without waiting for -1; a size of 0 or less means read until -1.
                int read, readSum = 0, readCount = 0;

                while(true) {
                    read = inStream.read(buffer);
                    if(read != -1) {
                        baos.write(buffer, 0, read);
                        readSum += read;
                        readCount++;
                        if(size <= 0 || readSum < size) continue;
                    }
                    break;
                }
                Log.i(logTag,"\r\nMonitorFileTransfer.fileTransferRequest() readCount " + readCount);
                imageBuffer = baos.toByteArray();
                
            } catch (XMPPException ex) {
                Log.i(logTag,"MonitorFileTransfer.fileTransferRequest() XMPPException");
                ex.printStackTrace();
                return;
            } catch (IOException e) {
                Log.i(logTag,"MonitorFileTransfer.fileTransferRequest() IOException");
                e.printStackTrace();
                return;
            } catch (Exception e) {
                Log.i(logTag,"MonitorFileTransfer.fileTransferRequest() Exception");
                e.printStackTrace();
                return;
            } catch (Error e) {
                Log.i(logTag,"MonitorFileTransfer.fileTransferRequest() Error");
                e.printStackTrace();
                return;
            } finally {
                Log.i(logTag,"MonitorFileTransfer.fileTransferRequest() finally");
                try {
                    if (inStream != null) {
                        inStream.close();
                    }
                } catch (IOException e) {
                    // ignored
                }
            }
            
            // Decode the received image and scale it to the width of the view
            testImageBitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
            if (testImageBitmap == null) {
                Log.i(logTag,"MonitorFileTransfer.fileTransferRequest() image could not be decoded");
                return;
            }

            // A failed decode already returned above, so width is read from a real bitmap here.
            int width = testImageBitmap.getWidth();
            int height = testImageBitmap.getHeight();
            
            // Scales so the shown frame fills the view width after rotation. For a 640x480 image
            // and a 320-pixel view, ratio is 0.75: at 0 or 180 degrees the target is 320x240; at
            // 90 or 270 it is 426x320, which the runnable turns into 320x426.
            float ratio = (float) height / width;

            if(ImageActivity.ROTATE % 180 == 0) {
                MonitorActivity.bitmap = Bitmap.createScaledBitmap(testImageBitmap, imageView.getMeasuredWidth(), (int) (imageView.getMeasuredWidth() * ratio), false) ;
            } else {
                MonitorActivity.bitmap = Bitmap.createScaledBitmap(testImageBitmap, (int) (imageView.getMeasuredWidth() / ratio), imageView.getMeasuredWidth(), false) ; 
            }

            // From here testImageBitmap holds the scaled frame, the same one
            // MonitorActivity.rotate starts from.
            testImageBitmap = MonitorActivity.bitmap;
            
            final ImageView imageView2 = imageView;
            final TextView textView2 = textView;
            // The runnable shows this image with its own time, even if a later transfer replaces
            // the fields before it runs.
            final Bitmap image2 = testImageBitmap;
            final String timestamp2 = timestamp;

            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    // Rotation is applied here on the UI thread with the angle current at run
                    // time, not the one used for scaling.
                    if(imageView2 != null) {
                        Matrix m = new Matrix();
                        m.postRotate(ImageActivity.ROTATE);
                        if ( image2 != null ) {
                            Bitmap bMapRotate = Bitmap.createBitmap(image2, 0, 0, image2.getWidth(), image2.getHeight(), m, true);
                            imageView2.setImageBitmap(bMapRotate);
                            MonitorActivity.currentBitmap = bMapRotate;
                        }
                        MonitorActivity.viewInstance.invalidate();
                        imageView2.invalidate();
                        
                        
                        MonitorActivity.currentTimestamp = timestamp2;
                        textView2.setText( timestamp2 );
                        textView2.invalidate();
                    } else {
                        Log.i(logTag,"MonitorFileTransfer.fileTransferRequest() imageView2 is null");
                    }
                }
            };
            
            // Needs setMonitorActivity to have been called, since both the views and the handler
            // come from that activity.
            monitorActivity.invokeHandler(runner);
        }
    }
    
    /**
     * Expects a name of the form a_b_HHMMSS_ZONE_MMDDYYYY.ext: everything after the second
     * underscore and before the last dot is parsed, so 143005 becomes 14:30:05. A name not in this
     * form makes substring or parseInt throw.
     */
    public String dateFromFilename( String name ) {
        int startFrom = 0;
        int index = 0;
        for ( int i=0 ; i < 2 ; i++ ) {
            // After two passes, index holds the position of the second underscore.
            index = name.indexOf('_', startFrom);
            startFrom = index + 1;
        }
        String tmpString = name.substring(index + 1, name.lastIndexOf('.'));
        
        // The zone is the text between the first and last underscores of the remainder;
        // TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
        String timeZoneString = tmpString.substring(tmpString.indexOf('_') + 1, tmpString.lastIndexOf('_')); 
        
        int year = Integer.parseInt( tmpString.substring( tmpString.length() - 4 ) );
        int date = Integer.parseInt( tmpString.substring( tmpString.length() - 6, tmpString.length() - 4 ) );
        // Calendar months are zero-based, so the two digits read here are reduced by one.
        int month = Integer.parseInt( 
                                tmpString.substring( tmpString.length() - 8, 
                                                     tmpString.length() - 6 ) 
                                ) - 1;
        int hours = Integer.parseInt( tmpString.substring(0,2) );
        int minutes = Integer.parseInt( tmpString.substring(2,4) );
        int seconds = Integer.parseInt( tmpString.substring(4,6) );

        Calendar cal = Calendar.getInstance();
        
        TimeZone timeZone = TimeZone.getTimeZone( timeZoneString );
        
        cal.setTimeZone( timeZone );
        
        cal.set(year, month, date, hours, minutes, seconds);

        // Date.toString prints the instant in the device's default time zone, not in the zone
        // parsed from the name.
        return cal.getTime().toString();
    }
    
    protected class InputStreamWatchdog implements Runnable {
        private InputStream inputStream;
        public InputStreamWatchdog(InputStream inputStream) {
            this.inputStream = inputStream;
        }
        
        @Override
        public void run() {
            try {
                // An interrupt only shortens the wait; the stream is closed either way.
                Thread.sleep(30*1000);
            } catch (InterruptedException ex) {
            }
            if(inputStream != null) {
                try {
                    inputStream.close();
                    Log.i(logTag,">==> MonitorFileTransferListener$InputStreamWatchdog.run() inputStream.close()");
                } catch (IOException ex) {
                    Log.i(logTag,">++> MonitorFileTransferListener$InputStreamWatchdog.run() IOException");
                }
            }
        }
    }

}
