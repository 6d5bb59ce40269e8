/*
 * Downloads a URL to a local file on a background thread while a horizontal progress dialog is
 * shown, then reports the outcome to a listener or, if there is none, with a toast. The task takes
 * two strings, the source URL and the destination path. The worker loop publishes the kilobytes
 * received so far, and updateProgress rescales the dialog once the content length is known. A null
 * result means success; any other string is an error or cancellation message. The cancelled flag
 * is set by the worker and read again in finishDownload and in the cleanup step, which removes the
 * partial file.
 */
package com.prinotra.android.BestieCam;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes String arguments (URL, output path), reports Integer progress in kilobytes, and returns a
 * String that is null on success.
 */
public class DownloadTask extends AsyncTask<String, Integer, String>
{
    public interface DownloadListener
    {
        void onStart();
        /**
         * Receives null on success, an error text, or "User cancelled".
         */
        void onFinish(String msg);
    }
    
    private Context context;
    private ProgressDialog progressDialog;
    private DownloadListener listener;
    /**
     * The length reported by the server; it stays 0, or becomes -1 when the server gives no
     * length, and either value leaves the dialog on its default scale.
     */
    private int totalBytes = 0;
    /**
     * Set only by the worker loop when it sees isCancelled(), so a cancellation noticed
     * mid-transfer is reported as "User cancelled" and its file deleted.
     */
    private boolean cancelled = false;

    public DownloadTask(Context context, DownloadListener listener)
    {
        this.context = context;
        this.listener = listener;
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

	@Override
	protected String doInBackground(String... params) 
	{
		return download(params);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) 
	{
		updateProgress(progress);
	}
	
    @Override
    protected void onPreExecute() 
    {
        super.onPreExecute();
        
        // The listener hears onStart before the dialog appears.
        if (listener != null) 
        	listener.onStart();
        
        progressDialog.show();    
    }

    /**
     * Runs on the UI thread. progress[0] is kilobytes so far and the maximum is also in kilobytes,
     * e.g. 2,500,000 bytes gives a max of 2441 and a label like "120KB / 2441KB".
     */
    protected void updateProgress(Integer... progress)
    {
        super.onProgressUpdate(progress);
        
        if (totalBytes > 0) 
        {
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(totalBytes / 1024);
            progressDialog.setProgressNumberFormat("%1dKB / %2dKB");
        }
            
        progressDialog.setProgress(progress[0]);
    }
    	
    @Override
    protected void onCancelled(String msg) 
    {
        notifyCancelled(msg);
    }  

    /**
     * Ignores msg and always passes "User cancelled" to the listener.
     */
    protected void notifyCancelled(String msg) 
    {
        progressDialog.dismiss();

        if (listener != null)
            listener.onFinish("User cancelled");
    }


    @Override
    protected void onPostExecute(String msg) 
    {
        finishDownload(msg);
    }  


    /**
     * A listener gets "User cancelled" whenever the flag is set, else msg as is; without a
     * listener, a non-null msg means failure and null means success.
     */
    protected void finishDownload(String msg) 
    {
        progressDialog.dismiss();

        if (listener != null) 
        {
            if (cancelled) 
                listener.onFinish("User cancelled");
            else
                listener.onFinish(msg);
          }
          else if (msg != null)
          {
              Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
          }
          else
          {
              Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
          }
      }

	/**
	 * Returns null on success, "User cancelled" when stopped, "File not found!" for any status
	 * other than 200, or the exception text.
	 */
	protected String download(String... params)
	{
        int count;
        String result = null;
        HttpURLConnection connection = null;
        OutputStream downloadedFile = null;
        InputStream fileStream = null;
        
        try {
            // A missing URL or path element throws here or below and comes back as the exception
            // text.
            java.net.URL downloadUrl = new URL(params[0]);
            
			connection = (HttpURLConnection) downloadUrl.openConnection();
            
            connection.connect();
            
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) 
            {
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                totalBytes = connection.getContentLength();
                
                // download the file
                fileStream = connection.getInputStream();
                downloadedFile = new FileOutputStream(params[1]);

                byte[] data = new byte[4096];
                long total = 0;

                while ((count = fileStream.read(data)) != -1) 
                {
                    // stop if the task was cancelled
                    if (isCancelled()) 
                    {
                    	result = "User cancelled";
                    	cancelled = true;
                    	break;
                    }

                    // Running byte count, kept as a long across chunks.
                    total += count;

                    // publishing the progress....
                    publishProgress((int)total / 1024);
                    // Written only after the cancel check, so the chunk read when cancellation is
                    // seen is dropped.
                    downloadedFile.write(data, 0, count);
                }
            
            } 
            else
                return "File not found!";
        
        }
        catch (Exception e) 
        {
        	e.printStackTrace();
            return e.toString();
        } 
        finally 
        {
            // Disconnects and closes both streams; a failure while closing is only printed, and
            // later closes in this block are skipped.
            try
            {
                if (connection != null)
                   connection.disconnect();

                if (downloadedFile != null)
                   downloadedFile.close();

                if (fileStream != null)
                   fileStream.close();
            } 
            catch (Exception e) 
            {
            	e.printStackTrace();
            }

            // A cancelled download leaves no partial file behind.
            if (cancelled)
                new File(params[1]).delete();
        }
    
        return result;
	}


}
