/*
 * Performs an HTTP POST of a form-encoded body and returns the reply text. post stores the address
 * and body in fields, starts a PostTask and blocks until it finishes. The task's background method
 * reads those fields back through the outer instance, so one call must finish before the fields
 * change again.
 */
package shop.kr.appsol.util.item.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPoster {

    // Connect and read limits (ms): the caller waits on the task, so a server that never answers must give up.
    private static final int TIMEOUT = 10000;

    private Context context;
    private String url;
    private String body;
    /**
     * Holds the last reply. post returns it even when the wait fails, so on a fresh instance a
     * failed wait yields null.
     */
    private String response;

    public HttpPoster(Context context) {
        this.url = null;
        this.context = context;
        this.body = null;
    }

    public String post(String url, String body) {
        try {
            this.url = url;
            this.body = body;
            // get() makes the calling thread wait until doInBackground returns, which turns the
            // task into a synchronous call. Interruption or a task error lands in the catch below.
            response = new PostTask().execute().get();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    private class PostTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {
            return postRequest(voids);
        }

        private String postRequest(Void... voids) {
            try {
                URL url = new URL(HttpPoster.this.url);

                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setDefaultUseCaches(false);
                httpConn.setConnectTimeout(TIMEOUT);
                httpConn.setReadTimeout(TIMEOUT);
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);

                httpConn.setRequestMethod("POST");
                httpConn.setRequestProperty("content-type", "application/x-www-form-urlencoded");


                // The body is written as UTF-8 and flushed so that all of it is sent before the
                // reply is read.
                OutputStreamWriter writer = new OutputStreamWriter(httpConn.getOutputStream(), "UTF-8");

                PrintWriter pwrite = new PrintWriter(writer);
                pwrite.write(HttpPoster.this.body);
                pwrite.flush();


                InputStreamReader tmp = new InputStreamReader(httpConn.getInputStream(), "UTF-8");
                BufferedReader reader = new BufferedReader(tmp);
                StringBuilder builder = new StringBuilder();
                String str;
                // readLine drops line breaks, so a reply of "{\n\"result\":1\n}" comes back as
                // "{\"result\":1}", which still parses as JSON.
                while ((str = reader.readLine()) != null) {
                    builder.append(str);
                }
                httpConn.disconnect();

                writer.close();
                tmp.close();
                reader.close();

                return builder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            deliverResult(s);
        }

        /**
         * Only forwards to the base class; post reads the result through get(), not through this
         * callback.
         */
        protected void deliverResult(String result) {
            super.onPostExecute(result);
        }
    }
}
