/*
 * Downloads a document's PDF over HTTP into external storage on a worker thread, retrying failed
 * attempts and resuming from a byte offset with a Range header. setDocument must be called before
 * the thread runs: it sets the URL, the destination directory, a file name built from Hasher
 * output for the URL plus ".pdf", and resets the resume point. perform follows redirects by hand,
 * writes the body to that file, reports progress and the final result to the listener, and records
 * the expected size in a sibling ".info" file. The static helpers compare a file's length with
 * that recorded size to decide completeness, and delete both files together.
 */
package com.zenveria.android.downloader;

import android.os.Environment;

import com.zenveria.android.Zenveria;
import com.zenveria.android.pieces.Document;
import com.zenveria.android.utils.CustomThread;
import com.zenveria.android.utils.Hasher;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PdfDownloadThread extends CustomThread {
	/**
	 * Used both for the read buffer and for the BufferedOutputStream in front of the file.
	 */
	private static final int MAX_BUFFER_SIZE = 8196;

	private static final boolean LOG = false;

	protected String url;
	protected String destDir;
	protected String destFile;

	/**
	 * totalRead counts bytes already on disk before the resume point as well as bytes read in this
	 * run; totalLength is -1 when the size is unknown.
	 */
	protected long totalRead;
	protected long totalLength;
	protected long resumePosition;

	protected DownloadListener listener;
	private Document document;

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public PdfDownloadThread(String name) {
		super(name);
	}

	public void setDocument(Document document) {
		this.document = document;
		this.url = document.url;
		destDir = Environment.getExternalStorageDirectory() + Zenveria.FILE_PATH_PDFS;

		// The name depends only on the URL, so a later run for the same document writes to the
		// same file.
		this.destFile = Hasher.getHashFromString(url) + ".pdf";
		setResumePosition(0);
	}

	/**
	 * Each failed attempt is followed by waitBeforeRetry, so the default gives up after 40
	 * attempts with about one second between them.
	 */
	protected int getRepeatCount() {
		return 40;
	}

	public void setTotalRead(long totalRead) {
		this.totalRead = totalRead;
	}

	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
	}

	public void setResumePosition(long resumePosition) {
		this.resumePosition = resumePosition;
		// Keeping totalRead equal to the offset makes progress include the bytes kept from earlier
		// attempts.
		this.totalRead = resumePosition;
	}

	@Override
	protected void perform() {
		this.isRun = true;
		preExecute();
		boolean success = false;
		// The loop ends on success, after getRepeatCount attempts, or once isRun is false.
		for (int i = 0; i < getRepeatCount() && !success && isRun; i++) {
			InputStream is = null;
			BufferedOutputStream outputStream = null;
			HttpURLConnection connection = null;
			attempt: try {
				URL requestUrl = new URL(getUrl().replace(" ", "%20"));
				// Seeding with a 3xx status makes the loop send the first request; if the tenth
				// response is still a redirect, the loop exits with that 3xx status and it is
				// treated as a connection error.
				int status = 300;
				int numRequests = 0;
				// follow redirects manually, sending at most 10 requests
				while (status / 100 == 3 && numRequests < 10) {
					numRequests++;
					checkInterrupted();
					if (connection != null) {
						String location = connection.getHeaderField("Location");
						if (location != null)
							location = location.replace(" ", "%20");
						// A relative location is resolved against the URL that was redirected.
						requestUrl = new URL(requestUrl, location);
						connection.disconnect();
					}
					connection = (HttpURLConnection) requestUrl.openConnection();
					connection.setInstanceFollowRedirects(false);
					connection.setRequestMethod("GET");
					// The Range header is resent on every redirect hop, not only on the first
					// request.
					if (getResumePosition() != 0) {
						connection.setRequestProperty("Range", "bytes=" + getResumePosition() + "-");
					}
					checkInterrupted();
					connection.connect();
					checkInterrupted();
					status = connection.getResponseCode();
					checkInterrupted();
				}

				// With 416 the partial file is dropped and the resume point reset, so the next
				// attempt downloads from byte zero.
				if (status == 416) {
					handleResumeNotSupported();
					break attempt;
				}

				if (status / 100 != 2) {
					handleConnectionError(status);
					break attempt;
				}

				// A server that ignores the Range header answers 200 with the whole file, which
				// then replaces the partial file.
				if (status != 206) {
					setResumePosition(0);
				}

				int contentLength = connection.getContentLength();
				// A zero length ends the loop as successful without writing the file. An unknown
				// (-1) length, as in a chunked response, is read to the end of the stream.
				if (!checkShouldDownload(contentLength)) {
					success = true;
					break;
				}

				File destFolder = new File(getDestDir());
				if (!destFolder.exists() && !destFolder.mkdirs()) {
					throw new IOException("Can't create dirs " + destFolder);
				}

				File destFileTemp = new File(getDestDir(), getDestFile());
				if (!destFileTemp.exists()) {
					destFileTemp.createNewFile();
				}

				// The body follows the bytes before the resume point, also when an attempt is retried.
				FileOutputStream fos = new FileOutputStream(destFileTemp, true);
				// Append mode writes at the end of the file, and the truncate makes that end the
				// resume point; for example, resume 1000 with 1500 bytes left by a failed attempt
				// trims the file to 1000 first.
				fos.getChannel().truncate(getResumePosition());
				outputStream = new BufferedOutputStream(fos, MAX_BUFFER_SIZE);

				// copy stream
				is = connection.getInputStream();
				byte[] buf = new byte[MAX_BUFFER_SIZE];
				int read;
				checkInterrupted();
				while ((read = is.read(buf)) != -1) {
					checkInterrupted();
					outputStream.write(buf, 0, read);
					// Syncing after each chunk keeps the bytes on disk in line with the totalRead
					// that progress reports.
					fos.getFD().sync();
					notifyBytesRead(read);
					checkInterrupted();
					Thread.yield();
				}

				success = true;
			} catch (InterruptedException e) {
				break;
			} catch (MalformedURLException e) {
				Zenveria.error("MalformedURLException: " + e + " for " + getUrl());
				e.printStackTrace();
			} catch (IOException e) {
				Zenveria.error("IOException: " + e);
				e.printStackTrace();
				// Hook for subclasses; the attempt is then retried after the wait.
				handleIOException();
			} finally {
				if (outputStream != null)
					try {
						outputStream.close();
					} catch (Exception e2) {
					}
				if (is != null)
					try {
						is.close();
					} catch (Exception e2) {
					}
				if (connection != null) {
					connection.disconnect();
				}
			}
			if (!success && !interrupted && isRun) {
				try {
					waitBeforeRetry();
				} catch (InterruptedException e) {
					isRun = false;
				}
			}
		}
		// Reached exactly once per perform, whatever ended the loop.
		postExecute(success);
	}

	protected void handleIOException() {
	}

	protected void waitBeforeRetry() throws InterruptedException {
		waitFor(1000);
	}

	protected void postExecute(boolean success) {
		if (listener != null)
			listener.notifyDownloadFinished(document, success);
	}

	protected void preExecute() {
	}

	protected void notifyBytesRead(int amount) {
		setTotalRead(totalRead + amount);
		// Progress is reported only when the total size is known and positive.
		if (listener != null && totalLength > 0)
			listener.notifyDownloadProgress(document, totalRead, totalLength);
	}

	protected boolean checkShouldDownload(int contentLength) {
		// A resumed response holds only the rest of the file. An unknown length stays unknown.
		setTotalLength(contentLength < 0 ? -1 : getResumePosition() + contentLength);

		// False only for an empty body, which perform treats as a finished download.
		boolean result =  contentLength != 0;
		if (contentLength > 0){
			generateInfoFile();
		}

		return result;
	}

	protected void handleResumeNotSupported() {
		File destFile = new File(getDestDir(), getDestFile());
		if (destFile.exists()) {
			destFile.delete();
		}
		setResumePosition(0);
		setTotalRead(0);
		setTotalLength(-1);
	}

	/**
	 * Only 404 stops the thread; other non-2xx statuses, including a redirect chain that exceeded
	 * the limit, are retried.
	 */
	protected void handleConnectionError(int status) {
		if (status == 404) {
			stopThread();
		}
	}

	protected long getResumePosition() {
		return resumePosition;
	}

	protected String getDestFile() {
		return this.destFile;
	}

	protected String getDestDir() {
		return destDir;
	}

	protected String getUrl() {
		return url;
	}

	public static interface DownloadListener {
		void notifyDownloadFinished(Document document, boolean success);

		void notifyDownloadProgress(Document document, long totalRead, long totalLength);
	}

	/**
	 * Overwrites the info file with totalLength as decimal text; failures are printed and ignored,
	 * so the download continues without it.
	 */
	protected void generateInfoFile() {
	    FileOutputStream fos = null;
	    try {
	        File destFolder = new File(getDestDir());
	        
	        if (!destFolder.exists() && !destFolder.mkdirs()) {
	            throw new IOException("Can't create dirs " + destFolder);
	        }
	        File destFileTemp = new File(getDestDir(), getDestFile()+".info");
	        if (!destFileTemp.exists()) {
	            destFileTemp.createNewFile();
	        }
	        fos = new FileOutputStream(destFileTemp, false);

	        fos.write(Long.toString(this.totalLength).getBytes());
	        fos.getFD().sync();
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    finally {
	        if (fos != null){
	            try{
	                fos.close();
	            }
	            catch (Exception e){
	                e.printStackTrace();
	            }
	        }
	    }
	}
	
	/**
	 * Returns 0 when the info file is missing, unreadable or not a number; fis may be null in
	 * finally, which the catch absorbs.
	 */
	protected static long getExpectedSize(File file) {
	    long result = 0;
	    File infoFile = new File(file.getPath()+".info");
	    if (!infoFile.exists()){
	        return 0;
	    }
	    
	    FileInputStream fis = null;
	    try {
	        fis = new FileInputStream(infoFile);
            byte[] read = readFully(fis);
            String expected = new String(read);

            result = Long.parseLong(expected);
	    } catch (Exception e) {
	    }
	    finally {
            try {
                fis.close();
            } catch (Exception e1) {
            }
        }
        
	    return result;
	}
	
	static byte[] readFully(InputStream in) throws IOException {
	    byte[] buffer = new byte[2048];
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    
	    int read;
	    while ((read = in.read(buffer)) != -1) {
	        out.write(buffer, 0, read);
	    }
	    
	    return out.toByteArray();
	}

	
	/**
	 * A download whose length was unknown never gets an info file, so its expected size is 0 and
	 * it never counts as fully loaded.
	 */
	public static boolean isFullyLoaded(File file) {
		if (!file.exists()) {
			return false;
		}
		long actualSize = file.length();
		long expectedSize = getExpectedSize(file);
		System.out.println("expected " + expectedSize +" actual "+ actualSize);
		return actualSize > 0 && actualSize == expectedSize;
	}

	/**
	 * Both deletions ignore their results, so a missing file or info file is not an error.
	 */
	public static void deletePdfFile(File file) {
		file.delete();
		File infoFile = new File(file.getPath() + ".info");
		infoFile.delete();
	}
}
