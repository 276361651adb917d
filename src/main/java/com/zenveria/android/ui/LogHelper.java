/*
 * Builds a feedback e-mail holding phone details, database row counts and a filtered dump of the
 * device log, then hands it to a chooser for apps that can send it. logcat output is read to the
 * end before the intent is built, so the call blocks its caller until logcat finishes. An
 * IOException ends the attempt with no chooser and no message, and the reader is closed in every
 * case.
 */
package com.zenveria.android.ui;

import android.content.Intent;
import android.os.Build;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

class LogHelper {
    static void sendLog(ZenveriaActivity activity) {
        Process logcatProc = null;
        BufferedReader reader = null;

        try {
            // -d dumps the current log and exits, which lets the read loop end. The filter keeps
            // AndroidRuntime errors, every level for the app's TAG and System.err warnings, and
            // *:S silences all other tags.
            logcatProc = Runtime.getRuntime().exec(
                    new String[] {
                            "logcat", "-d", "AndroidRuntime:E " + Zenveria.TAG
                                    + ":V *:S System.err:W"
                    });

            reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));

            StringBuilder log = new StringBuilder();
            String separator = System.getProperty("line.separator");
            // The blank lines after the prompt leave room for the user to type above the technical
            // details.
            log.append("Enter your feedback below.").append(separator);
            log.append(separator);
            log.append(separator);
            log.append(separator);
            log.append("Phone information:").append(separator);
            log.append(" Version: ").append(android.os.Build.VERSION.RELEASE).append(separator);
            log.append(" Model: ").append(Build.MODEL).append(separator);
            log.append(" Device: ").append(Build.DEVICE).append(separator);
            log.append(" Device ID: ").append(Zenveria.deviceId).append(separator);
            log.append(" Code version: core ").append(activity.getString(R.string.code_core))
                    .append(" pr ").append(activity.getString(R.string.code_provider)).append(separator);
            log.append(separator);
            log.append("Database:").append(separator);
            // Each count comes from databaseManager; the short labels are kept as they stand.
            log.append(" CSE: ").append(Zenveria.databaseManager.getCSECount()).append(separator);
            log.append(" EM: ").append(Zenveria.databaseManager.getEpisodeMediaCount())
                    .append(separator);
            log.append(" Experienced: ").append(Zenveria.databaseManager.getExperiencedCount())
                    .append(separator);
            log.append(" BU: ").append(Zenveria.databaseManager.getBoundUsersCount()).append(separator);
            log.append(" P: ").append(Zenveria.databaseManager.getPreloaderCount()).append(separator);
            log.append(" CS: ").append(Zenveria.databaseManager.getContentSourcesCount())
                    .append(separator);
            log.append(" BM: ").append(Zenveria.databaseManager.getBindingMethodsCount())
                    .append(separator);
            log.append(" MM: ").append(Zenveria.databaseManager.getMediaModesCount()).append(separator);
            log.append(" DF: ").append(Zenveria.databaseManager.getDocumentFormatCount())
                    .append(separator);
            log.append(separator);
            log.append("Device log:").append(separator);
            log.append(separator);

            String line;
            // readLine returns null at end of stream, which comes once logcat has finished
            // writing.
            while ((line = reader.readLine()) != null) {
                log.append(line).append(separator);
            }

            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            // Both recipients come from string resources.
            String[] to = new String[] {
                    activity.getResources().getString(R.string.str_sendlog_email_to_1),
                    activity.getResources().getString(R.string.str_sendlog_email_to_2)
            };
            sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
            sendIntent.putExtra(Intent.EXTRA_TEXT, log.toString());

            // The subject is EMAIL_SUBJECT, the application version and the current time in
            // milliseconds, separated by spaces; the capacity of 40 is only an initial size.
            StringBuilder subjectBuilder = new StringBuilder(40);
            subjectBuilder.append(Zenveria.EMAIL_SUBJECT).append(' ')
                    .append(((Zenveria)activity.getApplication()).getApplicationVersion()).append(' ')
                    .append(System.currentTimeMillis());
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subjectBuilder.toString());
            // The message/rfc822 type limits the chooser to apps that handle e-mail messages.
            sendIntent.setType("message/rfc822");

            activity.startActivity(Intent.createChooser(sendIntent, "Send feedback+log"));
            
        } catch (IOException e) {
        	// ignore
        	
        } finally {
            // clean up
            if (reader != null) {
                // A failure to close is ignored, because by then the intent has been started or
                // the attempt has already ended.
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
