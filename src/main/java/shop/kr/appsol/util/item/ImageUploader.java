/*
 * Sends a local image file to the server as a multipart/form-data POST and returns the server's
 * reply as one string. upload starts the inner AsyncTask and blocks on its result, so the caller's
 * thread waits until the request ends or a timeout fires. The task writes a "category" text part,
 * then the file part with the raw file bytes, then the closing boundary, and finally reads the
 * reply. An IOException inside the task makes the result null.
 */
package shop.kr.appsol.util.item;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads one image file to the server as multipart/form-data:
 * a text part "category" and a file part "uploaded_file" named after the remote file name.
 */
public class ImageUploader {

    private static final String BOUNDARY = "----ShopImageBoundary";
    // Connect and read limits (ms), as in HttpPoster: the caller waits on the task.
    private static final int TIMEOUT = 10000;

    /**
     * upload returns this field, so a call whose get() throws returns whatever an earlier call on
     * the same instance stored, or null on a fresh instance.
     */
    private String response;

    public String upload(String localPath, String remoteFileName, String category) {
        try {
            // Arguments are positional and must match doInBackground: args[0] local path, args[1]
            // remote file name, args[2] category. get() blocks the calling thread until
            // doInBackground returns.
            response = new UploadTask().execute(localPath, remoteFileName, category).get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    private class UploadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            try {
                HttpURLConnection httpConn = (HttpURLConnection) new URL(new ServerUrl().getUrl()).openConnection();
                httpConn.setDefaultUseCaches(false);
                httpConn.setConnectTimeout(TIMEOUT);
                httpConn.setReadTimeout(TIMEOUT);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setRequestMethod("POST");
                // The boundary declared here must equal the one written between parts in the body,
                // or the server cannot split the parts.
                httpConn.setRequestProperty("content-type", "multipart/form-data; boundary=" + BOUNDARY);

                DataOutputStream out = new DataOutputStream(httpConn.getOutputStream());
                // Each part opens with "--" plus the boundary and has CRLF-separated headers ended
                // by a blank line. The file part is always labelled image/jpeg, whatever the file
                // holds.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"category\"\r\n\r\n"
                        + args[2] + "\r\n--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"uploaded_file\"; filename=\""
                        + args[1] + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                FileInputStream file = new FileInputStream(args[0]);
                byte[] buffer = new byte[8192];
                int read;
                // Copies the file in 8 KB chunks. read returns -1 at end of file, and only the
                // bytes actually read in each pass are written.
                while ((read = file.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                file.close();
                // The closing delimiter is the boundary with a trailing "--". The CRLF before it
                // ends the file bytes.
                out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
                out.flush();

                // Reading the input stream completes the request and waits for the reply. readLine
                // drops line breaks, so a multi-line reply comes back joined into one line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String str;
                while ((str = reader.readLine()) != null) {
                    builder.append(str);
                }
                reader.close();
                out.close();
                httpConn.disconnect();

                return builder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after an IOException, so upload then returns null.
            return null;
        }
    }
}
