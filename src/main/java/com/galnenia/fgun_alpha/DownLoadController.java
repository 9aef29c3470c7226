/*
 * Downloads an APK from the URL in the launching intent and hands it to the system installer.
 * onCreate starts a Downloader task. Its onPreExecute shows a progress dialog on the UI thread,
 * doInBackground streams the response to external storage and publishes each chunk's byte count,
 * and onPostExecute closes the dialog and calls wakeupInstaller with the file or null. The
 * activity finishes itself on every path.
 */
package com.galnenia.fgun_alpha;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class DownLoadController extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // URLを取り出す
        Intent _intent = getIntent();
        String _DownLoadURL = _intent.getStringExtra("DOWNLOAD_URL");
        Log.d("## DownLoadController","URL="+_DownLoadURL);
        // Without a URL there is nothing to download, so the activity closes at once.
        if ( _DownLoadURL == null ) {
            // URLが無い場合は終了
            finish();
        }
        else {
            new Downloader(this).execute(_DownLoadURL);
        }
    }

    public void wakeupInstaller(File file)
    {
        // null means the download failed in some way, so the user only sees a toast.
        if ( file != null ) {
            String filepath = file.getPath();    // ＤＬしたファイル名
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Log.d("## DownLoadController","wakeupInstaller filepath="+filepath);
            // The package-archive MIME type on a file URI makes the system package installer open
            // the APK.
            intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
            startActivity(intent);
        }
        else {
            Toast.makeText(
                this,
                "ダウンロードに失敗しました", Toast.LENGTH_LONG).show();

        }
        // Finishes in both branches; the installer runs as a separate activity.
        finish();
    }

    /** ダウンローダ */
    private class Downloader extends AsyncTask<String, Integer, File> {
        private ProgressDialog dialog;
        private DownLoadController activity;

        /** ダウンローダ */
        public Downloader(DownLoadController activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(activity);
            dialog.setMessage("アプリをダウンロード中です");
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Placeholder maximum until doInBackground learns the response's content length.
            dialog.setMax(1); // 仮に1
            dialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Each update carries one chunk's byte count, so progress adds up to the total bytes
            // written.
            dialog.setProgress(dialog.getProgress() + progress[0]);
        }

        @Override
        protected void onPostExecute(File file) {
            dialog.dismiss();
            activity.wakeupInstaller(file);
        }

        @Override
        protected File doInBackground(String... urls) {

            File file;
        
            String url = urls[0];

            try {
                // APKファイル名を取得 (URLとは別)
                final URI uri = new URI(url);
                // Takes the last path segment without the query, e.g. a path of /dir/app.apk gives
                // app.apk.
                final String fileName = new File(uri.getPath()).getName();
                // ===============================================
                 // URLにアクセスして、応答結果とファイルサイズを取得
                // ===============================================
                final HttpClient client = new DefaultHttpClient();
                final HttpGet method = new HttpGet(uri);
                // Only connecting is limited to 15 s; reading the body has no timeout set here.
                client.getParams().setParameter(
                        HttpConnectionParams.CONNECTION_TIMEOUT, 15 * 1000 /* 15sec */);
                final HttpResponse response = client.execute(method);
                final int responseCode = response.getStatusLine().getStatusCode();
                // Sets the bar's maximum to the response length in bytes, so the summed chunk
                // sizes fill it.
                dialog.setMax((int)response.getEntity().getContentLength());

                // ===============================================
                // 取得に成功したら実際にダウンロードを開始
                // ===============================================
                if (responseCode == 200) {
                    final String folderPath = Environment.getExternalStorageDirectory().getPath();
                    final File folder = new File(folderPath);
                    folder.mkdir();
                    
                    Log.d("## DownLoadController","doInBackground filePath="+folderPath+" fileName="+fileName);
                    file = new File(folderPath, fileName);
                    if(file == null)
                    {
                        Log.d("## DownLoadController","file == null");
                    }

                    final InputStream is = response.getEntity().getContent();
                    final BufferedInputStream bis = new BufferedInputStream(is, 10 * 1024);
                    // append=false overwrites an earlier download of the same name in the external
                    // storage root.
                    final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, false), 10 * 1024);
                    final byte[] data = new byte[10 * 1024];
                    
                    for (;;) {
                        int len = 0;
                        // Copies in 10 KB chunks until read returns -1 at end of stream.
                        if (-1 == (len = bis.read(data)))
                            break;

                        bos.write(data, 0, len);
                        publishProgress(len);
                    }
                   
                    bos.flush();
                    bos.close(); // outputstreamとinputstreamは逆の順番で閉じる
                    bis.close();
                    
                }
                else
                {
                    file = null;
                }
            } catch (Exception e) {
                // Any failure, from a malformed URL to an I/O error, yields null and so the
                // failure toast.
                Log.d("## DownLoadController","file == null"+e.toString());
                file = null;
                e.printStackTrace();
            }

            return file;
        }
    }
}
