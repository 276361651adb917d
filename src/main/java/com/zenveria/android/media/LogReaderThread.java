/*
 * Polls the debug log roughly every 1.5 seconds, pulls the latest buffering percentage from the
 * most recent PlayerDriver line, and measures bytes received since the first poll on whichever
 * network is active. Each round broadcasts the results as preformatted strings. The percentage and
 * the byte baselines persist across rounds, so totals and average rates always count from this
 * thread's first poll. An IOException while reading the log skips the parsing and sends only a
 * failure status, and the loop carries on.
 */
package com.zenveria.android.media;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import com.zenveria.android.Zenveria;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.network.TXRXReader;
import com.zenveria.android.utils.CustomThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogReaderThread extends CustomThread {
    
    /**
     * Action of the broadcast sent once per round; receivers filter on it.
     */
    public final static String INTENT_BUFFER_NOTIFICATION = "com.zenveria.android.media.LogReaderThread.INTENT_BUFFER_NOTIFICATION";

    /**
     * int extra: 0 after a successful round with all other extras set, 1 when reading the log
     * threw IOException, in which case no other extra is added.
     */
    public final static String EXTRA_STATUS = "com.zenveria.android.media.LogReaderThread.EXTRA_STATUS";
    
    /**
     * Buffer text such as "45%", "<1%" for a reported zero, or "0%" before any buffering line is
     * seen.
     */
    public final static String EXTRA_BUFFER_SIZE_STRING = "com.zenveria.android.media.LogReaderThread.EXTRA_BUFFER_SIZE_STRING";
    
    public final static String EXTRA_RX_BYTES_STRING = "com.zenveria.android.media.LogReaderThread.EXTRA_RX_BYTES_STRING";
    
    public final static String EXTRA_RX_RATES_STRING = "com.zenveria.android.media.LogReaderThread.EXTRA_RX_RATES_STRING";

    /**
     * long baseline of the active network; when it is -1 or less the bytes and rate extras are
     * null.
     */
    public final static String EXTRA_BASE_RX_BYTES = "com.zenveria.android.media.LogReaderThread.EXTRA_BASE_RX_BYTES";
    
    /**
     * Kept between rounds, so a round whose last line has no buffering entry repeats the previous
     * value; reset to null only when perform starts.
     */
    private String buffer = null;
    
    /**
     * Baselines are set only while still -1, that is on the first poll, and perform never resets
     * them.
     */
    private long baseRxBytesCell = -1;
    private long baseRxBytesWifi = -1;
    /**
     * Baseline of whichever network the latest round found active.
     */
    private long baseRxBytes = -1;
    private long baseTime = -1;
    
    private long rxBytes = -1;
    
    public LogReaderThread() {
        super("ZenveriaActivity.LogReaderThread");
    }

    /**
     * Loops while isRun stays true, with checkInterrupted calls placed between each costly step.
     */
    @Override public void perform() throws InterruptedException {
        
        final Context context = Zenveria.getInstance();
        
        buffer = null;
        isRun = true;
        
        while (isRun) {
            
            try {
                // An interrupt during the wait is caught here and left to the checkInterrupted
                // call that follows.
                waitFor(1500);
            } catch (InterruptedException e) {}
            
            checkInterrupted();
            
            try {
                // "-d" dumps the current log and exits rather than streaming, so the read loop
                // below ends; the filter keeps PlayerDriver at debug level and silences every
                // other tag.
                final Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "PlayerDriver:D *:S" });
                
                checkInterrupted();
    
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                
                String lastLine = null;
                String tmpLine;
                
                // Only the final line, the newest PlayerDriver message, is kept.
                while ((tmpLine = bufferedReader.readLine()) != null) {
                    lastLine = tmpLine;
                }
                // Ends the dump's process and closes its streams.
                process.destroy();
                
                checkInterrupted();
    
                if (lastLine != null) {
                    int idx = lastLine.lastIndexOf("buffering (");
                    
                    if (idx > -1) {
                        // take the text after "buffering (" up to the closing bracket
                        lastLine = lastLine.substring(idx + 11);

                        // Example: "...buffering (45)" becomes "45)" after the skip of 11
                        // characters and then "45" here.
                        lastLine = lastLine.substring(0, lastLine.length() - 1);

                        buffer = lastLine;
                    }
                }
                
                if (baseRxBytesCell == -1)
                    baseRxBytesCell = TXRXReader.getRxBytesCell();
                
                if (baseRxBytesWifi == -1)
                    baseRxBytesWifi = TXRXReader.getRxBytesWifi();
                
                if (baseTime == -1)
                    baseTime = System.currentTimeMillis();
                
                checkInterrupted();
                
                // Any connection type other than Wi-Fi reads the cellular counter, and each
                // network is measured against its own baseline.
                if (NetworkManager.getNetworkConnectionType() == Zenveria.CONNECTION_WIFI) {
                    rxBytes = TXRXReader.getRxBytesWifi();
                    baseRxBytes = baseRxBytesWifi;
                } else {
                    rxBytes = TXRXReader.getRxBytesCell();
                    baseRxBytes = baseRxBytesCell;
                }
                
                checkInterrupted();

                String bufferString;
                String rxBytesString = null;
                String rxRatesString = null;
                
                StringBuffer strBuffer = new StringBuffer(4);
                
                // Example: buffer "45" gives "45%", "0" gives "<1%", null gives "0%".
                if (buffer == null) {
                    strBuffer.append('0');
                } else {
                    if ("0".equals(buffer)) {
                        strBuffer.append("<1");
                    } else {
                        strBuffer.append(buffer);
                    }
                }
                
                strBuffer.append('%');
                
                bufferString = strBuffer.toString();
                
                // Example: counter 2,000,000 against baseline 500,000 formats 1,500,000 bytes as a
                // size string.
                if (baseRxBytes > -1) {
                    rxBytesString = Formatter.formatFileSize(context, rxBytes - baseRxBytes);

                    strBuffer = new StringBuffer(10);
                    
                    strBuffer.append('(');
                    
                    // Example: 3,000,000 bytes over 6,000 ms gives 1000 * 3,000,000 / 6,000 =
                    // 500,000 bytes/s. At the first poll under a millisecond may have passed, which
                    // counts as one.
                    int bytesPerSecond = (int)(1000 * (rxBytes - baseRxBytes) / Math.max(1, System.currentTimeMillis() - baseTime));
                    strBuffer.append(Formatter.formatFileSize(context, bytesPerSecond));
                    
                    strBuffer.append("/s)");
                    
                    rxRatesString = strBuffer.toString();
                }

                checkInterrupted();

                Intent intent = new Intent(INTENT_BUFFER_NOTIFICATION);

                intent.putExtra(EXTRA_STATUS, 0);
                intent.putExtra(EXTRA_BUFFER_SIZE_STRING, bufferString);
                intent.putExtra(EXTRA_BASE_RX_BYTES, baseRxBytes);
                intent.putExtra(EXTRA_RX_BYTES_STRING, rxBytesString);
                intent.putExtra(EXTRA_RX_RATES_STRING, rxRatesString);
                
                context.sendBroadcast(intent);
                
            } catch (IOException e) {
                
                // On failure the buffer and baselines are left untouched for the next round.
                checkInterrupted();
                
                Intent intent = new Intent(INTENT_BUFFER_NOTIFICATION);
                
                intent.putExtra(EXTRA_STATUS, 1);
                
                context.sendBroadcast(intent);
            }
        }
    }
}
