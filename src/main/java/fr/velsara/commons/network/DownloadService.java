/*
 * Downloads one file per intent into the app's private files directory and reports progress,
 * failure and completion through the ResultReceiver carried in the intent. onHandleIntent opens a
 * connection for the headers, taking the size from the intent or a File-Size header and an
 * optional Checksum header. It then streams the body to disk, compares the file's MD5 with the
 * checksum, and starts over on a mismatch. The static active flag is set in onCreate and cleared
 * in onDestroy, which lets the copy loop stop once the service is destroyed. The static
 * downloadSpeed holds a smoothed bytes-per-second estimate kept by measureDownloadSpeed.
 */
package fr.velsara.commons.network;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public class DownloadService extends IntentService {

	public DownloadService() {
		super("DownloadService");
	}

	/**
	 * Result codes sent to the receiver: DOWNLOAD_PROGRESS carries a Bundle with progress,
	 * downloaded and totalBytes, while both error codes carry null.
	 */
	public static final int DOWNLOAD_PROGRESS = 8344;
	public static final int HTTP_UNKNOWN_ERROR = 8345;
	public static final int FILE_INTEGRITY_ERROR = 8346;

	public static boolean active = false;
    public static float downloadSpeed = -1;
    
    private URLConnection connection = null;
	private InputStream input = null;
	private OutputStream output = null;
    
    /**
     * Speed-sampling state kept between calls to measureDownloadSpeed: the last sampled byte
     * total, its time, and how many samples have been taken.
     */
    private int lastMeasureDownloaded = 0;
    private long lastMeasureTime = 0;
    private int numSpeedMeasures = 0;
	private static final int NUM_IGNORED_FIRST_MEASURES = 15;
	
	@Override
    public void onCreate() {
		active = true;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	active = false;
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("Update", "DownloadService / onHandleIntent");
		
		active = true;

		String urlToDownload = intent.getStringExtra("url");
		String outputFileName = intent.getStringExtra("output");
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		// -1 means the caller gave no size, so the size is read from the File-Size header below.
		int fileSize = intent.getIntExtra("fileSize", -1);
		String checksum = null;

		try {
	        URL url = new URL(urlToDownload);
	        connection = url.openConnection();
	        connection.setRequestProperty("connection", "close");
	        connection.connect();

			// Without a size no percentage can be computed, so the download is abandoned with
			// HTTP_UNKNOWN_ERROR.
			if(fileSize == -1){
				if(!connection.getHeaderFields().containsKey("File-Size")){
					receiver.send(HTTP_UNKNOWN_ERROR, null);
			        return;
				} else {
					fileSize = connection.getHeaderFieldInt("File-Size", 0);
				}
			}

			if(connection.getHeaderFields().containsKey("Checksum")){
				checksum = connection.getHeaderField("Checksum");
			}
	        
	        // download the file
	        input = new BufferedInputStream(url.openStream());
	        // The body is read through url.openStream, which opens its own connection; the
	        // connection above only supplies headers. MODE_PRIVATE replaces any existing file of
	        // that name.
	        output = openFileOutput(outputFileName, Context.MODE_PRIVATE);
	
	        byte data[] = new byte[1024];
	        int count;
	        int total = 0;
	        int counter = 0;
	        
	        Bundle resultData = new Bundle();
	        
	        Log.i("Update", "fileLength = "+fileSize);
	        
	        while ((count = input.read(data)) != -1) {
	        	// Checked before each 1024-byte buffer is written, so after the service is
	        	// destroyed the last buffer read is discarded and the partial file stays as it is.
	        	if(!active) break;
	        	
	            total += count;
	            // Example: 512000 of 1024000 bytes gives 50.0. Updates stop once the value reaches
	            // 100, and the final 100 is sent only after the checksum step.
	            float percentage = ((total * 100.0F) / fileSize);

	            if(percentage < 100){
		            resultData.putFloat("progress", percentage);
		            resultData.putInt("downloaded", total);
		            resultData.putInt("totalBytes", fileSize);
		            receiver.send(DOWNLOAD_PROGRESS, resultData);
	            
		            // Speed is sampled on every 50th progress update, starting with the first.
		            if(counter % 50 == 0){
		            	measureDownloadSpeed(total);
		            }
		            counter++;
	            }
	
	            output.write(data, 0, count);
	        }

	        Log.i("Update", "DownloadService / after while");
	        
	        output.flush();

		} catch (IOException e) {
			e.printStackTrace();
			receiver.send(HTTP_UNKNOWN_ERROR, null);
			return;
		}  finally {
			if (output != null) {
	            try {
	                output.close();
		        	output = null;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if (input != null) {
	            try {
	                input.close();
		        	input = null;
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        // disconnect runs on its own thread, so onHandleIntent goes on without waiting for it.
	        if (connection != null){
	        	final HttpURLConnection connectionToDisconnect = (HttpURLConnection) connection;
	        	(new Thread(new Runnable() {
					@Override
					public void run() {
						connectionToDisconnect.disconnect();
					}
				})).start();
        		connection = null;
	        }
		}
        
        // Skipped when the service was destroyed mid-download, so neither a completion nor an
        // integrity result is sent then.
        if(active){
	        if(checksum != null && !checksumSuccess(outputFileName, checksum)){
	        	Log.i("Update", "DownloadService / IntegrityError");
		        receiver.send(FILE_INTEGRITY_ERROR, null);

				Toast.makeText(this, 
						"Une erreur a survenu lors du téléchargement du fichier. Le téléchargement va recommencer...", 
						Toast.LENGTH_LONG).show();
				
		        // A mismatch restarts the whole download for the same intent, and each retry
		        // repeats the check.
		        onHandleIntent(intent);
	        } else {
	        	Log.i("Update", "DownloadService / end");
		        stopSelf();
		        // The final update reports 100 percent, with downloaded set to the expected size
		        // rather than the bytes counted.
		        Bundle resultData = new Bundle();
		        resultData.putFloat("progress", 100);
		        resultData.putInt("downloaded", fileSize);
		        resultData.putInt("totalBytes", fileSize);
		        receiver.send(DOWNLOAD_PROGRESS, resultData);
	        }
        }
	}
	
	private boolean checksumSuccess(String outputFileName, String checksum) {
		// Builds the same path under getFilesDir that openFileOutput wrote to.
		String filename = getFilesDir() + File.separator + outputFileName;
		String fileChecksum = fileToMD5(filename);
		return checksum.equals(fileChecksum);
	}

	private void measureDownloadSpeed(int totalDownloaded) {
		numSpeedMeasures++;

		// ignore the first measures
		if(numSpeedMeasures >= NUM_IGNORED_FIRST_MEASURES){
			if(lastMeasureDownloaded == 0){
				lastMeasureDownloaded = totalDownloaded;
	            lastMeasureTime = SystemClock.elapsedRealtime();
			} else {
				long timeNow = SystemClock.elapsedRealtime();
				long timeDelta = timeNow - lastMeasureTime;
				int measureDelta = totalDownloaded - lastMeasureDownloaded;
				
				// Bytes per millisecond times 1000 gives bytes per second; for example, 51200
				// bytes over 1000 ms gives 51200.
				float currentDownloadSpeed = (float)measureDelta/timeDelta * 1000;

				if(downloadSpeed > -1){
					// Moving average that shifts 0.5% towards each new sample: from 100000 with a
					// sample of 50000, the estimate becomes 99750.
					downloadSpeed = (float) (downloadSpeed - ((downloadSpeed - currentDownloadSpeed) * 0.005));
				} else {
					downloadSpeed = currentDownloadSpeed;
				}
				
				lastMeasureTime = timeNow;
				lastMeasureDownloaded = totalDownloaded;
			}
		}
	}
	
	public static String fileToMD5(String filePath) {
	    InputStream inputStream = null;
	    try {
	        inputStream = new FileInputStream(filePath);
	        byte[] buffer = new byte[1024];
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        int numRead = 0;
	        // Reads until read returns -1. Any exception, such as a missing file, yields null, and
	        // checksumSuccess then treats that as a mismatch.
	        while (numRead != -1) {
	            numRead = inputStream.read(buffer);
	            if (numRead > 0)
	                digest.update(buffer, 0, numRead);
	        }
	        byte [] md5Bytes = digest.digest();
	        return convertHashToString(md5Bytes);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return null;
	    } finally {
	        if (inputStream != null) {
	            try {
	                inputStream.close();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	    }
	}

	private static String convertHashToString(byte[] md5Bytes) {
	    String returnVal = "";
	    for (int i = 0; i < md5Bytes.length; i++) {
	        // Adding 0x100 forces three hex digits and substring(1) drops the first, so each byte
	        // becomes exactly two lowercase digits; 0x0a gives "10a", then "0a".
	        returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
	    }
	   return returnVal;
	}
}
