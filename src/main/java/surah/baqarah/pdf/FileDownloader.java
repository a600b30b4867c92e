/*
 * Runs each request on the IntentService's single worker thread. It opens an HTTP connection to
 * FROM_URI, rejects a non-2xx response or a listed MIME type, and streams the body into a .part
 * file beside TO_PATH, with progress broadcasts at most every 250 ms. It then renames the .part
 * file onto TO_PATH. The cancelled flag, set when the service is destroyed, is checked before each
 * read, and the final broadcast is chosen only after the connection and the .part file are cleaned
 * up.
 */
package surah.baqarah.pdf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time in the order asked. It broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED locally, each with the request's
 * extras. A failed or cancelled download leaves no partial file at TO_PATH.
 */
public class FileDownloader extends AudioCacheWorker
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.FROM_URI");
        String toPath = intent.getStringExtra("surah.baqarah.pdf.extra.TO_PATH");
        File file = new File(toPath);

        // An existing file counts as done unless OVERWRITE is true; then DOWNLOADED is sent with
        // no DOWNLOADING before it.
        if (! intent.getBooleanExtra("surah.baqarah.pdf.extra.OVERWRITE", false) && file.exists())
        {
            broadcast("surah.baqarah.pdf.FileDownloader.broadcast.DOWNLOADED", intent, null);
            return;
        }

        broadcast("surah.baqarah.pdf.FileDownloader.broadcast.DOWNLOADING", intent, null);

        // Written beside the target and renamed once complete
        File partFile = new File(toPath + ".part");
        String error = null;
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("surah.baqarah.pdf.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            // Parameters and case are dropped before the comparison, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg". No Content-Type gives "", which matches only if "" is
            // listed.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("surah.baqarah.pdf.extra.UNACCEPTABLE_MIME_TYPES");

            // Any status outside 200 to 299, such as 404 or a redirect that was not followed,
            // becomes an error carrying the status line.
            if ((responseCode < 200) || (responseCode > 299))
            {
                error = fromUri + ": " + responseCode + " " + connection.getResponseMessage();
            }
            else if ((unacceptable != null) && unacceptable.contains(mimeType))
            {
                error = fromUri + ": unacceptable content type " + contentType;
            }
            else
            {
                // getContentLengthLong gives -1 when the server sends no length, and that -1 is
                // passed on as TOTAL_BYTES.
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                long lastProgressTime = 0;

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                try
                {
                    byte[] buffer = new byte[8192];
                    int count;
                    // A cancel is noticed only between reads, so a read that blocks delays it.
                    while (! cancelled && ((count = in.read(buffer)) >= 0))
                    {
                        out.write(buffer, 0, count);
                        progressBytes += count;

                        long now = System.currentTimeMillis();
                        // lastProgressTime starts at 0, so the first chunk always sends PROGRESS.
                        // After that, chunks within 250 ms of the last report send none, and the
                        // final byte count may never be reported.
                        if (now - lastProgressTime >= 250)
                        {
                            lastProgressTime = now;
                            Intent progress = new Intent();
                            progress.putExtra("surah.baqarah.pdf.extra.PROGRESS_BYTES", progressBytes);
                            progress.putExtra("surah.baqarah.pdf.extra.TOTAL_BYTES", totalBytes);
                            broadcast("surah.baqarah.pdf.FileDownloader.broadcast.PROGRESS", intent, progress);
                        }
                    }
                }
                finally
                {
                    out.close();
                    in.close();
                }

                // A cancelled download is never renamed. A failed rename becomes an error, and the
                // .part file is then removed below.
                if (! cancelled && ! partFile.renameTo(file))
                    error = "Unable to write " + toPath;
            }
        }
        catch (IOException e)
        {
            error = fromUri + ": " + e;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
            // After a successful rename no .part file is left and this delete does nothing;
            // otherwise it removes the partial file.
            partFile.delete();
        }

        // Cancellation outranks an error, so an IOException caused by the cancel is reported as
        // CANCELLED.
        if (cancelled)
        {
            broadcast("surah.baqarah.pdf.FileDownloader.broadcast.CANCELLED", intent, null);
        }
        else if (error != null)
        {
            Intent message = new Intent();
            message.putExtra("surah.baqarah.pdf.extra.ERROR_MESSAGE", error);
            broadcast("surah.baqarah.pdf.FileDownloader.broadcast.ERROR", intent, message);
        }
        else
        {
            broadcast("surah.baqarah.pdf.FileDownloader.broadcast.DOWNLOADED", intent, null);
        }
    }
}
