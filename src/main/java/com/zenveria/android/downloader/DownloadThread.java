/*
 * Downloads one media entry's file over HTTP on a low-priority background thread, resuming from
 * the bytes already saved by sending a Range request. run makes up to 40 attempts. Each attempt
 * opens a connection that follows redirects by hand, sorts the response code, and streams the body
 * into the file while updating the entry's byte count and status. The entry's download status is
 * shared state: the copy loop and the retry loop keep going only while it stays STATUS_REQUESTING,
 * and cancel, error and completion change it and fire the optional state callback. When the thread
 * ends without being canceled, it asks the download service, if initialized, to remove it.
 */
package com.zenveria.android.downloader;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.MediaEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class DownloadThread extends Thread {
	private static final boolean LOG = false;

  /**
   * Makes start call Thread.start at most once; a second call does nothing instead of throwing.
   */
  public boolean alreadyStarted = false;

  /**
   * Used both as the output stream's buffer size and as the size of each read chunk.
   */
  private static final int MAX_BUFFER_SIZE = 8196;

  private URL url = null;
  private HttpURLConnection connection = null;
  /**
   * Set after a 416 or 505 response, or by getContentLength. It is never reset, so every later
   * request from this thread omits the Range header.
   */
  private boolean needToTryWithoutRange = false;
  /**
   * Volatile because cancel can be called from another thread while run polls this flag in both of
   * its loops.
   */
  private volatile boolean canceled = false;
  /**
   * Written by openConnection and read by run right after it returns.
   */
  private int responseCode;

  public final String title;


  private MediaEntry entry;

  public DownloadThread(MediaEntry entry, String title) {
    super("Download:"+title);
    setPriority(MIN_PRIORITY);
    this.entry = entry;
    if (title != null) {
      this.title = title;

    } else {
      this.title = "";
    }
  }
    public MediaEntry getEntry() {
        return this.entry;
    }

  public int getStatus(){
    return this.entry.getDownloadStatus();
  }

  public void cancel(int status) {
    cancel(status, true);
  }

  /**
   * Sets canceled before changing the status so the loops in run stop. The thread is then removed
   * from the service, which starts the next download only when processNext is true.
   */
  void cancel(int status, boolean processNext) {
    canceled = true;
    entry.setDownloadStatus(status);
    performStateChangedCallback();
        if (Zenveria.isDownloadServiceInitialized()) {
            Zenveria.getDownloadService().removeDownloadThread(this, processNext);
        }
    }

  /**
   * Synchronized so two concurrent calls cannot both pass the check and start the thread twice.
   */
  public synchronized void start() {
    if (!alreadyStarted) {
        alreadyStarted = true;
              super.start();
    }
	}

    /**
     * When the file size is known and the byte count has reached it, there is nothing to fetch:
     * the thread is only removed from the service and the status is left alone.
     */
    public void setupForDownload() {
        if (this.entry.getFileSize() > 0 && this.entry.getBytesDownloaded() >= this.entry.getFileSize())
        {
            if (Zenveria.isDownloadServiceInitialized())
                Zenveria.getDownloadService().removeDownloadThread(this, true);

            return;
        }
        this.entry.setDownloadStatus(MediaEntry.STATUS_REQUESTING);
    }

  private void error(int failureCode) {
    entry.setDownloadStatusError(MediaEntry.STATUS_FAILED, failureCode);
    performStateChangedCallback();
  }

  public void run() {
    boolean ok = false;
      entry.setDownloadStatus(MediaEntry.STATUS_REQUESTING);
      int retiresCount = 0;
      // The loop stops after 40 attempts, on success, when cancel is called, or when the status
      // leaves STATUS_REQUESTING. For example, error sets it to failed after a 404 or any 4xx, so
      // those cases do not retry.
      while (retiresCount < 40 && !ok && entry.getDownloadStatus() == MediaEntry.STATUS_REQUESTING && !canceled)
      {
          retiresCount++;

          BufferedOutputStream out = null;
          InputStream is = null;
          try
        {
                File filePath = new File(this.entry.getMediaFileDirectory());
                if (filePath.exists() == false)
                    filePath.mkdirs();

          File file = new File(this.entry.getMediaFileDirectory(), this.entry.getMediaFileName());

          openConnection();

          if (responseCode == 404) {
            error(MediaEntry.FAILURE_404);
          } else if ((responseCode == 416) || (responseCode == 505)) { // Range request not satisfiable - invalidate partetly download
            // Asks again without Range for the full length. If, say, 1000 bytes are saved and the
            // server reports 1000, the file is already whole. Otherwise the partial file is
            // discarded and the next attempt starts from zero.
            long totalLength = getContentLength();
            if (entry.getBytesDownloaded() == totalLength) {
              entry.setFileSize(totalLength);
              setDownloadComlete();
                    ok = true; // Complete
            } else {
              needToTryWithoutRange = true;
              entry.deleteFile();
              entry.setDownloadStatus(MediaEntry.STATUS_REQUESTING);
              entry.setBytesDownloaded(0);
            }
          } else if (responseCode / 100 == 4) { // 4xx - client error, very unlikely to retry
            error(MediaEntry.FAILURE_4XX);
          } else if (responseCode / 100 != 2) { // not 2xx
            error(MediaEntry.FAILURE_UNKNOWN);
          } else {
            int contentLength = connection.getContentLength();
            if (contentLength < 1) {
              error(MediaEntry.FAILURE_UNKNOWN);
            }

            boolean newDownload = prepareDownload(file, contentLength);

            if (newDownload) {

              if (!file.exists())
                file.createNewFile();

              // Records the title, the URL, both slugs and the user next to the media file.
              DownloadService.writeMetaFile(this.entry.getMediaFileDirectory(), this.entry.getMediaFileName(), new String[]{title,
                  this.entry.url,
                  this.entry.contentSourceSlug,
                  this.entry.slug,
                  this.entry.user});

              // A server that ignores the Range header answers 200 with the whole file, which
              // then replaces the partial file.
              if (responseCode != 206) {
                entry.setBytesDownloaded(0);
              }
              // Append mode after a 206, so new bytes follow the partial file at the offset sent
              // in the Range header.
              FileOutputStream fos = new FileOutputStream(file, responseCode == 206);
              out = new BufferedOutputStream(fos, MAX_BUFFER_SIZE);
              is = connection.getInputStream();

              int loopsCounter = 0;
              final int MAX_LOOPS_COUNTER = 127;
              byte[] buf = new byte[MAX_BUFFER_SIZE];

                        int b = 0;
              // Status and cancel are checked before each read, so no more data is read once
              // either one stops the download.
              while ((entry.getDownloadStatus() == MediaEntry.STATUS_REQUESTING) && !canceled && ((b=is.read(buf)) != -1)) {
                        out.write(buf, 0, b);
                        fos.getFD().sync();
                // Advancing the count per chunk means a retry within this run sends a Range header
                // that starts right after the bytes already written.
                entry.setBytesDownloaded(entry.getBytesDownloaded() + b);
                performStateChangedCallback();

                Thread.yield();

                // check free space every MAX_LOOPS_COUNTER chunks
                loopsCounter++;
                // Checks free space after every 128 chunks, which is at most 128 × 8196 =
                // 1,049,088 bytes. The limit is 6 × 1024 × 1024 = 6,291,456 bytes.
                if (loopsCounter > MAX_LOOPS_COUNTER) {
                  loopsCounter = 0;
                  Zenveria.log("bytesAvailable: "+Zenveria.getBytesAvailable());
                  if (Zenveria.getBytesAvailable() <=  (6 * 1024 * 1024)) {
                    Zenveria.error("DownloadThread.run: no free space: "+Zenveria.getBytesAvailable());
                    // Leaving STATUS_REQUESTING ends the copy loop; the no-space case is handled
                    // just below it.
                    entry.setDownloadStatus(MediaEntry.STATUS_NO_SPACE);
                  }
                }
              }
            }

            // Any attempt that gets here without a cancel counts as finished, even if the status
            // changed, so the retry loop ends.
            if (!canceled) {
              ok = true;
              if (entry.getDownloadStatus() == MediaEntry.STATUS_REQUESTING) {
                setDownloadComlete();
              }
              if (entry.getDownloadStatus() == MediaEntry.STATUS_NO_SPACE) {
                // cancel also sets canceled and removes the thread, so the removal at the end of
                // run is skipped.
                cancel(MediaEntry.STATUS_NO_SPACE);
                notifyUserNoSpace();
              }
              entry.saveToDatabase();
            }
          }
        }
        catch (java.net.MalformedURLException ex) {
          Zenveria.error("DownloadThread.run: MalformedURLException: " + ex);
          Zenveria.error("DownloadThread.run: entry.url=" + entry.url + " url=" + url);
          ex.printStackTrace();
        }
        catch (IOException ex) {
          Zenveria.error("DownloadThread.run: IOException: " + ex);
          ex.printStackTrace();
          // An I/O failure with less than 1 MiB free is treated as a full disk. Any other I/O
          // failure falls through to the next retry.
          if (Zenveria.getBytesAvailable() < 1024 * 1024) {
            cancel(MediaEntry.STATUS_NO_SPACE);
            notifyUserNoSpace();
                        entry.saveToDatabase();
          }
        }
        catch (Exception ex) {
          Zenveria.error("DownloadThread.run: " + ex);
          Zenveria.error("DownloadThread.run: entry " + entry + " entry.url=" + entry.url + " url=" + url);
          ex.printStackTrace();
          // go on
        }
        finally {
          if (out != null) {
            try {
              out.close();
            }
            catch (Exception ex) {
              // ignore
            }
          }
          if (is != null) {
            try {
              is.close();
            }
            catch (Exception ex) {
              // ignore
            }
          }
          if (connection != null) {
            connection.disconnect();
          }
        }
        // Waits 3 seconds between attempts, but not after success or cancel. An interrupt only
        // cuts the wait short.
        if (!ok && !canceled) {
          try {
            Thread.sleep(1000 * 3);
          }
          catch (InterruptedException e) {
          }
        }
      }
      if (!canceled) {

          if (Zenveria.isDownloadServiceInitialized()) {
              Zenveria.getDownloadService().removeDownloadThread(this, true);
          }

        if (!ok) {
                      // If no attempt succeeded, the download is marked failed when the service
                      // reports it can download. Otherwise it is parked as waiting for a
                      // connection.
                      if (Zenveria.getDownloadService().canDownload())
			{
                error(MediaEntry.FAILURE_UNKNOWN);
			}
			else if( entry!= null )
                      {
				entry.setDownloadStatus(MediaEntry.STATUS_WAITING_FOR_CONNECTION);
			}
      }
    }
  }

  /**
   * The callback is cleared after the final notification, so no later change reaches it.
   */
  private void setDownloadComlete() {
    entry.setDownloadStatus(MediaEntry.STATUS_SUCCEEDED);
    performStateChangedCallback();
    setDownloadStateChangedCallback(null);
  }

  /**
   * Prepare and configure downloading of file.
   * @param file file to download
   * @param contentLength file length
   * @return true if downloading should be performed
   * @throws IOException
   */
  private boolean prepareDownload(File file, int contentLength) throws IOException {
    boolean newDownload = false;
    // An unknown file size is taken from the response's content length.
    if (entry.getFileSize() <= 0) {
      entry.setFileSize(contentLength);
    }
    // A byte count larger than the file size means the local file is wrong: it is emptied and the
    // download restarts, for example 600 saved against a size of 500. An equal, nonzero count
    // means it is already done, so nothing is copied.
    if ((entry.getBytesDownloaded() >= entry.getFileSize()) && (entry.getBytesDownloaded() != 0)) {
      if (entry.getBytesDownloaded() > entry.getFileSize()) {
        // downloaded bytes is greater than file size ?!
        file.delete();
        file.createNewFile();
        entry.setBytesDownloaded(0);
        newDownload = true;
      } else {
        // done entry already
        newDownload = false;
      }
    } else {
      newDownload = true;
    }

    return newDownload;
  }

    private void notifyUserNoSpace() {
    }


  /**
   * Drops any previous connection first. Spaces are encoded as %20, and responseCode is seeded
   * with 300 so the loop below runs at least once.
   */
  private void openConnection() throws MalformedURLException, IOException, ProtocolException {
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }

    String fixedPath = entry.url.replace(" ", "%20");
    url = new URL(fixedPath); // make sure url is valid
    responseCode = 300;
    int redirectCount = 0;

    // follow up to 10 redirects manually
    while (responseCode / 100 == 3 && redirectCount++ < 10)
      {
        if (connection != null) {
          // Without a Location header the same URL is requested again.
          String redirectTo = connection.getHeaderField("Location");
          if (redirectTo != null) {
            redirectTo = redirectTo.replace(" ", "%20");
            // A relative location is resolved against the URL that was redirected.
            url = new URL(url, redirectTo);
          }
          connection.disconnect();
        }
        connection = (HttpURLConnection)url.openConnection();
        // Redirects are handled by this loop, so the Range header is set again on every hop.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        if (!needToTryWithoutRange) { // request range header, unless a range request was not satisfied
          // Open-ended range from the current count, for example "bytes=1000-" after 1000 bytes.
          connection.setRequestProperty("Range", "bytes="+entry.getBytesDownloaded()+"-");
        }
        connection.connect();
        responseCode = connection.getResponseCode();
      }

  }

  /**
   * Provides access to episode media entry, associated with this thread.
   */
  public MediaEntry getEpisodeMediaEntry() {
	  return entry;
  }

  public void setDownloadStateChangedCallback(DownloadStateChangedCallback downloadStateChangedCallback) {
    stateChangedCallback = downloadStateChangedCallback;
  }

  public interface DownloadStateChangedCallback {
    public void downloadStateChanged(DownloadThread downloadThread);
  }

  private DownloadStateChangedCallback stateChangedCallback = null;

  private void performStateChangedCallback() {
    if (stateChangedCallback != null) {
      stateChangedCallback.downloadStateChanged(this);
    }
  }

  public String toString() {
      StringBuilder sb = new StringBuilder(150);
      sb.append("DownloadThread[title=").append(title).append(",alreadyStarted=").append(alreadyStarted).append(",entry=").append(entry);
      return sb.toString();
  }

  /**
   * Provides length of files, referenced by entry, managed by this task.
   * @return length of files in bytes or -1, if cannot determine episode files length
   */
  private long getContentLength() {
    // Replaces the shared connection with a full, rangeless request and permanently turns off
    // Range for this thread. Returns the header's length, or -1 if the request throws; the
    // connection is always disconnected afterward.
    try {
      needToTryWithoutRange = true;
      openConnection();
      return connection.getContentLength();
    }
    catch(Exception ex) {
      return -1l;
    }
    finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
