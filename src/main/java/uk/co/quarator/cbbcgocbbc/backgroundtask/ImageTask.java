/*
 * Downloads one image on a background thread into a local file, then reports the outcome to a
 * TaskCallback on the UI thread. doInBackground does the work and records two outcomes: a success
 * flag, and a ResultCode that explains certain failures. onPostExecute then calls onComplete or
 * onError. When a positive maximum width is given and the downloaded image is wider, the file is
 * rewritten as a smaller JPEG at the same path. The target file comes either from the caller or
 * from ImageHelper based on the URL.
 */
package uk.co.quarator.cbbcgocbbc.backgroundtask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.quarator.cbbcgocbbc.AppConnectivityManager;
import uk.co.quarator.cbbcgocbbc.helpers.ImageHelper;

public class ImageTask extends AsyncTask<Void, Void, Void> {

    /**
     * A value of zero or less disables the downscaling step entirely.
     */
    private int mMaxImageWidth;
    /**
     * Set only by doInBackground and read in onPostExecute to choose between onComplete and
     * onError.
     */
    private boolean isSuccessful = false;
    private int attempts = 1;
    /**
     * Starts as Okay and is changed only on certain failures, so a failed task can still report
     * Okay.
     */
    private ResultCode m_result = ResultCode.Okay;
    private TaskCallback<ImageTask> mCallback;
    private String mUrl;
    private File mFileLocation;

    public ImageTask(int maxWidth, String url, File fileLocation, TaskCallback<ImageTask> callback) {
        mMaxImageWidth = maxWidth;
        mUrl = url;
        mCallback = callback;
        mFileLocation = fileLocation;

        // The check only logs; the task is still built and will try this URL when run.
        if (url.equals("http://"))
        {
            Log.d("ImageTask", "Invalid URL");
        }
    }

    /**
     * The destination is derived from the URL by ImageHelper, so two tasks for the same URL share
     * one file and the second finds it already present.
     */
    public ImageTask(int maxWidth, String url, TaskCallback<ImageTask> callback) {
        mMaxImageWidth = maxWidth;
        mUrl = url;
        mCallback = callback;
        mFileLocation = ImageHelper.getFileForItemURL(url);

        if (url.equals("http://"))
        {
            Log.d("ImageTask", "Invalid URL");
        }
    }
    
    /**
     * NoConnection, InvalidResponse, FileError and CaptivePortal are each set on a specific
     * failure path below; Okay is the default.
     */
    public enum ResultCode {
        Okay, NoConnection, InvalidResponse, CaptivePortal, FileError
    }

    public ResultCode getResultCode()
    {
        return m_result;
    }

    public String getUrl()
    {
        return mUrl;
    }

    @Override
    public Void doInBackground(Void... params) {
        Log.d("ImageTask", "Starting Image task download for " + this.mUrl);

        // An existing file counts as success without any network check, so a file already at this
        // location is never downloaded again; a failed download deletes its partial file. With no
        // connection the task ends with isSuccessful false and m_result NoConnection.
        if(mFileLocation.exists()) {
            Log.d("ImageTask", "Image already exsists for " + this.mUrl);
            isSuccessful = true;
        } else if(AppConnectivityManager.hasInternetConnection()) {
            InputStream inputStream = null;
            FileOutputStream fileOutput = null;
            HttpURLConnection urlConnection = null;

            try {
                // If the parent folder cannot be created, the task fails with FileError before any
                // network request is made.
                File parentFile = mFileLocation.getParentFile();

                if(!parentFile.exists())
                {
                    // Another task may make the same folder at the same moment
                    if(!parentFile.mkdirs() && !parentFile.isDirectory())
                    {
                        m_result = ResultCode.FileError;
                        isSuccessful = false;
                        return null;
                    }
                }

                URL url = new URL(mUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                urlConnection.connect();

                // Any status other than 200, including other 2xx codes, ends the task with
                // InvalidResponse; nothing is written to disk in that case.
                int httpResponse = urlConnection.getResponseCode();

                //Check response valid
                if (httpResponse != HttpURLConnection.HTTP_OK)
                {
                    isSuccessful = false;
                    m_result = ResultCode.InvalidResponse;
                    return null;
                }

                urlConnection.getHeaderFields();

                //Check we were not redirected to a routers captive portal
                String expectedHost = url.getHost();
                String actualHost = urlConnection.getURL().getHost();
                if(!expectedHost.equals(actualHost)){
                    m_result = ResultCode.CaptivePortal;
                    throw new RuntimeException("Feed has been redirected\nFrom: " + url.getHost().toString() + "\nTo: " + urlConnection.getURL().getHost().toString() + " - aborting download");
                }

                inputStream = urlConnection.getInputStream();
                fileOutput = new FileOutputStream(mFileLocation);
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                // read returns -1 at end of stream, which ends the loop.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }
                // Closing here flushes every byte to the file before BitmapFactory reads it back.
                fileOutput.close();

                // Example: with a max width of 512 and an image 2048 wide, options_scale is 0.25,
                // inSampleSize is 4, and the file is rewritten at 512 by a quarter of the original
                // height. An image 400 wide gives a ratio of at least 1, so scale stays 1 and the
                // file is left as downloaded. A negative bounds width gives a negative ratio,
                // which the scale > 0 check skips.
                if(mMaxImageWidth > 0){
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mFileLocation.getAbsolutePath(), opt);
                    float scale = 1;
                    float options_scale = (float) mMaxImageWidth / opt.outWidth;
                    int outWidth = opt.outWidth;
                    int outHeight = opt.outHeight;

                    if(options_scale < 1) {
                        scale = options_scale;
                    }

                    if(scale > 0 && scale < 1){
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The truncated reciprocal gives a coarse subsample to save memory;
                        // createScaledBitmap then produces the exact target size.
                        options.inSampleSize = (int)(1 / scale);
                        Bitmap bitmap =BitmapFactory.decodeFile(mFileLocation.getAbsolutePath(),options);
                        double newWidth = outWidth * scale;
                        double newHeight = outHeight * scale;

                        if(bitmap != null && newWidth > 0 && newHeight > 0)
                        {
                            Bitmap scaledBitMap = Bitmap.createScaledBitmap(bitmap, (int)newWidth, (int)newHeight, true);
                            bitmap.recycle();
                            FileOutputStream out = new FileOutputStream(mFileLocation);
                            // The file is overwritten as a JPEG at quality 90, whatever format was
                            // downloaded.
                            scaledBitMap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            scaledBitMap.recycle();
                        }
                    }
                }
                isSuccessful = true;

            } catch (Exception e) {
                isSuccessful = false;
                // fileOutput is non-null only once writing has begun, so the file is deleted only
                // in that case and an earlier failure leaves any existing file alone.
                if (fileOutput != null)
                    mFileLocation.delete();

                String errmsg = e.getMessage();

                Log.e("ImageTask", String.valueOf(errmsg));
                // This message is matched so that certificate host mismatches are reported as
                // CaptivePortal; other exceptions leave m_result at its previous value.
                if(errmsg != null && errmsg.contains("was not verified"))
                {
                    m_result = ResultCode.CaptivePortal;
                }

                e.printStackTrace();

            } finally {
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (fileOutput != null)
                        fileOutput.close();
                } catch (Exception e) {
                    Log.d("ImageTask", e.toString());
                }
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        } else {
            m_result = ResultCode.NoConnection;
        }

        return null;
    }

    /**
     * AsyncTask runs this on the UI thread after doInBackground finishes, so the callback may
     * touch views.
     */
    @Override
    public void onPostExecute(Void params) {
        if (isSuccessful) {
            mCallback.onComplete(this);

        } else {
            mCallback.onError(this);
        }
    }

    /**
     * Image downloads never retry; these keep the same shape as ServiceTask's methods.
     */
    public boolean shouldRetry(){
        return false;
    }

    public int getRetryDelay(){
        return 0;
    }

    public String getId() {
        return mUrl;
    }
}
