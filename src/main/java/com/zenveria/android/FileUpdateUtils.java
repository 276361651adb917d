package com.zenveria.android;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import java.io.File;

class FileUpdateUtils {

    /**
     * Moves the plain files directly under /mediaflyav/ into its cache subfolder. Directories,
     * including cache itself, are left in place, and rename failures are ignored.
     */
    public static void moveBaseFilesToCache() {
        if (Zenveria.isExternalStorageReady) {
            File directory = Environment.getExternalStorageDirectory();
            File baseDirectory = new File(directory, "/mediaflyav/");
            baseDirectory.mkdirs();
            File[] files = baseDirectory.listFiles();
            // create dir
            File cacheDirectory = new File(directory, "/mediaflyav/cache/");
            cacheDirectory.mkdirs();
           
            // move files
            
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File source = files[i];
                    if (source.isFile()) {
                        File dest = new File(cacheDirectory, source.getName());
                        source.renameTo(dest);
                    }
                }
            }
        }
    }
    
    /**
     * Detects when the app version has been updated, deletes old files if necessary and sets the upgrade dialog text.
     */
    public static void onUpgrade() {
        int thisVersionCode;
        try {
            PackageInfo pi = Zenveria.getInstance().getPackageManager().getPackageInfo(Zenveria.getInstance().getPackageName(), 0);
            thisVersionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            // if you can't get version code, just stop.
            return;
        } 
        // -1 means no version has ever been recorded, which marks a fresh install.
        final int lastVersionCode = Zenveria.settings.getInt("lastversioncode", -1);

        // Upgrade steps run only when the version code grew. The same version or a downgrade does
        // nothing.
        if (thisVersionCode > lastVersionCode) { // checks upgrade
            // delete files from the system directory
            if (lastVersionCode < 35 && Zenveria.isExternalStorageReady) {
                File directory = new File(Environment.getExternalStorageDirectory(), "/mediaflyav/system/");

                File[] files = directory.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        file.delete();
                    }
                }
            }
            
            // upgrade dialog for versions before 47
            if (lastVersionCode < 47 && lastVersionCode > -1) { // not a fresh install
                Zenveria.onUpgradeDialogTitle = Zenveria.getInstance().getString(R.string.upg_47_title);
                Zenveria.onUpgradeDialogMessage = Zenveria.getInstance().getString(R.string.upg_47_message);
            }
            
            if (lastVersionCode < 60 && lastVersionCode > -1) { // not a fresh install
                Zenveria.onUpgradeDialogTitle = Zenveria.getInstance().getString(R.string.upg_60_title);
                Zenveria.onUpgradeDialogMessage = Zenveria.getInstance().getString(R.string.upg_60_message);
                Zenveria.deleteDownloadedFiles(Zenveria.ERASE_ALL);
            }

            // Recorded only after all steps, so an interrupted run repeats them on the next
            // launch.
            SharedPreferences.Editor edit = Zenveria.settings.edit();
            edit.putInt("lastversioncode", thisVersionCode);
            edit.commit();
        }
    }

    /**
     * Deletes files if they have not been used or modified for more than a certain amount of time. Affects the cache and the
     * downloads directories on the external storage. Images are deleted as well.
     * 
     * @param oldFileInterval
     *            the time in milliseconds from now, before which files are deleted
     */
    public static void deleteOldFiles(long oldFileInterval) {
        // Images are included by default.
        deleteOldFiles(oldFileInterval, true);
    }

    /**
     * Deletes files if they have not been used or modified for more than a certain amount of time. Affects the cache and the
     * downloads directories on the external storage.
     * 
     * @param oldFileInterval
     *            the time in milliseconds from now, before which files are deleted
     * @param deleteImages
     *            if <code>true</code>, images are also deleted if they are old enough
     */
    public static void deleteOldFiles(long oldFileInterval, boolean deleteImages) {
        if (Zenveria.isExternalStorageReady) {
            long nowLong = System.currentTimeMillis();

            File fileCache = new File(Environment.getExternalStorageDirectory(), "/mediaflyav/cache/");
            deleteOldFilesRecursively(fileCache, oldFileInterval, nowLong, deleteImages);

            File fileDownloads = new File(Environment.getExternalStorageDirectory(), Zenveria.FILE_PATH_DOWNLOADS);
            deleteOldFilesRecursively(fileDownloads, oldFileInterval, nowLong, deleteImages);

        }
    }

    /**
     * Walks the tree and deletes only files; directories are kept. A file goes only when its age
     * is strictly greater than the interval: with a 1000 ms interval, a file 1000 ms old stays.
     */
    private static void deleteOldFilesRecursively(File fileDir, long oldFileInterval, long nowLong, boolean deleteImages) {
        if (fileDir.isDirectory()) {
            // The listing is null when the folder can't be read; it is skipped then.
            File[] files = fileDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteOldFilesRecursively(file, oldFileInterval, nowLong, deleteImages);
                }
            }
        }
        else {
            boolean oldEnough = (nowLong - fileDir.lastModified() > oldFileInterval);
            if (oldEnough) {
                boolean isImage = isImage(fileDir.getName());
                if (!isImage || deleteImages) {
                    fileDir.delete();
                    // remove the database reference to the deleted media file
                    if (!isImage) {
                        try {
                            Zenveria.databaseManager.eraseEpisodeMediaByFilename(fileDir.getAbsolutePath());
                        }
                        catch (SQLiteException e) {
                        }
                    }
                }
            }
        }
    }

    private static boolean isImage(String filename) {
        // Matches on the last three characters only and is case-sensitive, so "a.JPG" and "b.jpeg"
        // do not count as images. A name shorter than three characters is compared whole.
        final String lastThree = filename.substring(Math.max(filename.length() - 3, 0), filename.length());
        return (lastThree.equals("png") || lastThree.equals("jpg") || lastThree.equals("gif"));
    }

    /**
     * Moves/rearranges files in prescribed places, depending on type and stage.
     */
    public static void upgradeFilePlaces() {
        if (Zenveria.isExternalStorageReady) {
            File parentDir = Environment.getExternalStorageDirectory();
            // *** IMAGES
            // new images folder
            File fileImages = new File(parentDir, "/mediaflyav/cache/images/");
            if (fileImages.mkdirs()) {
                Zenveria.log("CREATED: " + fileImages);
            }
            
            // downloads folder
            File fileDownloads = new File(parentDir, Zenveria.FILE_PATH_DOWNLOADS);
            if (fileDownloads.mkdirs()) {
                Zenveria.log("CREATED: " + fileDownloads);
            }

            File dir = new File(parentDir, "/mediaflyav/cache/");
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];

                    String filename = file.getName();
                    boolean isImage = isImage(filename);

                    // Only top-level cache files are sorted. Subfolders such as images/ are
                    // skipped.
                    if (file.isDirectory()) {
                        continue;
                    }
                    else {
                        if (isImage) {
                            File fileImageNew = new File(fileImages, filename);

                            if (file.renameTo(fileImageNew)) {
                                Zenveria.log("MOVED " + file + "->" + fileImageNew);
                            }
                            // retry once, and log if the file is still in place
                            if (!file.renameTo(fileImageNew) && file.exists()) {
                                Zenveria.log("CAN'T MOVE " + file + "->" + fileImageNew);
                            } 
                        }
                        else if (!".nomedia".equals(filename)) { // do not display warning if that's the only file in cache folder
                            // A non-image file still in cache that the database references means
                            // media lives in the old place, so the compatibility-mode message is
                            // flagged.
                            final boolean isPresent = Zenveria.databaseManager.isEpisodeMediaPresentForFilename(file.getAbsolutePath());
                            if (isPresent) {
                                Zenveria.setShowDownloadsInCompatibilityModeMessage(true);
                            }
                        }
                    }
                }
            }
        }
    }

}
