/*
 * Downloads a URL on a background thread into a file named fileName in G.tempDir, then, if the
 * byte count checks out, copies it to dir + fileName, deletes the temporary copy and passes the
 * final file to DialogHelper.showUpdateNotification. The download, the move and that call all run
 * on the worker thread. Failures are printed and swallowed, and the caller gets no result or
 * callback.
 */
package com.calvoro.buyon.criss.util;

import com.calvoro.buyon.criss.G;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class FileDownloader {
    // Copies the temporary download to its destination, removes the temporary file and announces the result
    private static void moveFile(String source, String destination) {
        // Copies in 8192-byte chunks until read returns -1; the source is deleted only after the
        // whole copy succeeds, so an IOException leaves the temporary file in place.
        FileInputStream in = null;
        StringBuilder sb = new StringBuilder();
        sb.append(source);
        sb.append(" ");
        sb.append(destination);
        FileOutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            while (true) {
                int read = in.read(buffer);
                int bufferLength = read;
                if (read <= 0) {
                    break;
                }
                out.write(buffer, 0, bufferLength);
            }
            new File(source).delete();
            DialogHelper.showUpdateNotification(new File(destination));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally so both streams are released even when opening the
            // destination or copying fails; each close has its own try so one failure doesn't skip
            // the other.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns at once; dir must end with a path separator because the final path is dir + fileName
     * with nothing between, e.g. "files/" and "u.apk" give "files/u.apk".
     */
    public static void downloadFile(final String url, final String dir, final String fileName) {
        StringBuilder sb = new StringBuilder();
        sb.append(dir);
        sb.append(fileName);
        // The temporary path uses the same fileName, so two concurrent downloads of one name write
        // to the same temporary file.
        final String path = G.tempDir + fileName;
        new Thread(new Runnable() {
            public final void run() {
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    // This first getInputStream sends the request and waits for the response, so
                    // the Content-Length header can be read next; -1 means none was sent.
                    urlConnection.getInputStream();
                    int contentLength = urlConnection.getContentLength();
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream fileOutput = new FileOutputStream(path);
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[8192];
                    StringBuilder sb = new StringBuilder();
                    sb.append("DL : ");
                    sb.append(contentLength);
                    sb.append(" ");
                    sb.append(0);
                    int totalBytesDownloaded = 0;
                    while (true) {
                        int read = inputStream.read(buffer);
                        int bufferLength = read;
                        if (read <= 0) {
                            break;
                        }
                        totalBytesDownloaded += bufferLength;
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("DL : ");
                    sb2.append(contentLength);
                    sb2.append(" ");
                    sb2.append(totalBytesDownloaded);
                    // Streams are closed before the move so every byte is on disk when moveFile
                    // reads the temporary file.
                    fileOutput.close();
                    inputStream.close();
                    urlConnection.disconnect();
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("DL : ");
                    sb3.append(contentLength);
                    sb3.append(" ");
                    sb3.append(totalBytesDownloaded);
                    // Moves only when the total read equals Content-Length or the length is
                    // unknown. Example: header 5000 with 4800 bytes read means no move, and the
                    // 4800-byte file stays in G.tempDir.
                    if (contentLength == totalBytesDownloaded || contentLength == -1) {
                        StringBuilder sb4 = new StringBuilder();
                        sb4.append("DL : ");
                        sb4.append(contentLength);
                        sb4.append(" ");
                        sb4.append(totalBytesDownloaded);
                        moveFile(path, dir + fileName);
                        StringBuilder sb5 = new StringBuilder();
                        sb5.append("DL : ");
                        sb5.append(contentLength);
                        sb5.append(" ");
                        sb5.append(totalBytesDownloaded);
                    }
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("DL : ");
                    sb6.append(contentLength);
                    sb6.append(" ");
                    sb6.append(totalBytesDownloaded);
                } catch (MalformedURLException e13) {
                    e13.printStackTrace();
                } catch (IOException e14) {
                    e14.printStackTrace();
                }
            }
        }).start();
    }
}
