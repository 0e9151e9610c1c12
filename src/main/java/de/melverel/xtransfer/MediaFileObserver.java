/*
 * Watches a set of directories for finished writes, deletions and moves, and forwards each event
 * as a full path to the engine's file-created or file-deleted callback. Paths are collected with
 * addFilePaths, then startWatching removes duplicates and starts one SingleFileObserver per
 * directory with eventMask, while the outer observer's own onEvent only logs. stopWatching stops
 * and discards the observers and the path list, so the same instance cannot be filled or started
 * again. The last reported file and its directory are static and shared by every observer of every
 * instance.
 */
package de.melverel.xtransfer;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.common.util.log.Logger;
import wtg.common.EngineExport;

public class MediaFileObserver extends FileObserver {
    /**
     * Blocks onEvent for this many milliseconds before looking up the newest file after a
     * temporary video is closed; the default 500 waits half a second.
     */
    public static int eventDelayMs = 500;
    /**
     * File name without its directory, last reported as created. It is compared with
     * lastCreatedDir to drop a repeated close, and reset to empty when that file is deleted or
     * moved out.
     */
    public static String lastCreatedPath = "";
    private static String lastCreatedDir = "";
    /**
     * Each instance's own observers and paths: stopping an old instance (also when it is
     * collected) leaves the current one watching.
     */
    public List<SingleFileObserver> observers;
    public List<String> filePaths;
    public int eventMask = FileObserver.CLOSE_WRITE
             | FileObserver.MOVED_FROM
             | FileObserver.DELETE
             | FileObserver.MOVED_TO;

    public static String tempVideoMarker = "temp_video";

    /**
     * Watches one directory and prefixes its path to each event's file name, so the engine always
     * receives full paths.
     */
    public class SingleFileObserver extends FileObserver {

        public String path;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        /**
         * Only events equal to one of the four handled constants lead to a callback; any other
         * value returns without one.
         */
        public void onEvent(int event, String file) {
            switch (event) {
                case CLOSE_WRITE:
                    // Suppresses a repeated CLOSE_WRITE for the same file as the previous one, so
                    // a file closed twice in a row is reported once.
                    if (lastCreatedPath.equals(file) && lastCreatedDir.equals(path)) {
                        return;
                    }
                    // temporary video files are replaced by the newest file in the folder
                    if (file.contains(tempVideoMarker)) {
                        try {
                            Thread.sleep(eventDelayMs);
                        } catch (Exception e) {
                            Log.e("Exception", "Exception - " + e.getMessage());
                        }
                        file = getLatestFileName(path);
                    }
                    lastCreatedPath = file;
                    lastCreatedDir = path;

                    Log.e(tag, "SingleFileObserver - File created - " + path + File.separator + file);
                    EngineExport.WTG_xfer_on_file_created(path + File.separator + file);

                    break;
                case MOVED_FROM:
                case DELETE:
                    Log.e(tag, "SingleFileObserver - File deleted or moved out - " + path + File.separator + file);
                    // Resetting the remembered name lets the same file be reported again if it is
                    // later closed in this directory.
                    if (lastCreatedDir.equals(path) && file.equals(lastCreatedPath)) {
                        lastCreatedPath = "";
                    }
                    EngineExport.WTG_xfer_on_file_deleted(path + File.separator + file);
                    break;
                // Moved-in files skip the repeated-close check and do not update the remembered
                // name.
                case MOVED_TO:
                    Log.e(tag, "SingleFileObserver - File moved in - " + path + File.separator + file);
                    EngineExport.WTG_xfer_on_file_created(path + File.separator + file);
                    break;
                default:
                    return;
            }
        }
    }

    public String tag = MediaFileObserver.class.getName();

    /**
     * stopWatching runs here before any observers exist and sets filePaths to null, so the list
     * has to be created after it.
     */
    public MediaFileObserver(){
        super("");
        stopWatching();
        filePaths =  new ArrayList<String>();
        filePaths.clear();
    }

    /**
     * Appends without removing duplicates, because startWatching does that. After stopWatching the
     * list is null, and the paths are dropped with only a log line.
     */
    public void addFilePaths(List<String> filePathsList){
        if( filePaths != null ) {
            filePaths.addAll(filePathsList);
        }
        else{
            Logger.log("sFilePaths is null");
        }
    }

    public static String getLatestFileName(String path) {
        return findNewestFileName(path);
    }

    /**
     * Returns null when the directory cannot be listed or is empty. Otherwise the greatest
     * lastModified wins and a tie keeps the earlier file in listing order; e.g. a at 100, b at 300
     * and c at 300 gives "b". Only the part after the last separator is returned.
     */
    public static String findNewestFileName(String path) {
        File file = new File(path);
        File[] files = file.listFiles();

        if (files == null || files.length == 0)
        {
            return null;
        }

        File lastModifiedFile = files[0];
        for (int i = 1; i < files.length; i++) {
            if (lastModifiedFile.lastModified() < files[i].lastModified()) {
                lastModifiedFile = files[i];
            }
        }
        return lastModifiedFile.toString().substring( lastModifiedFile.toString().lastIndexOf( File.separator )+1 );
    }

    public void onEvent(int event, String path) {
        Log.e(tag, "MediaFileObserver - onEvent - " + event);
    }

    public void startWatching() {

        if (filePaths == null)
            return;

        observers = new ArrayList<SingleFileObserver>();
        // Copying through a HashSet drops duplicate paths, so no directory gets two observers, but
        // the list order afterwards follows the set rather than insertion.
        Set<String> pathsList = new HashSet<>(filePaths);
        filePaths.clear();
        filePaths.addAll(pathsList);

        for (int i = 0; observers != null && i < filePaths.size(); i++) {
            observers.add(new SingleFileObserver(filePaths.get(i), eventMask));
        }
        for (int i = 0; observers != null && i < observers.size(); i++) {
            observers.get(i).startWatching();
        }
    }

    /**
     * Nulling both lists means this instance cannot be restarted; a new MediaFileObserver is
     * needed.
     */
    public void stopWatching() {
        for (int i = 0; observers != null && i < observers.size(); i++) {
            observers.get(i).stopWatching();
        }
        if (observers != null) {
            observers.clear();
            observers = null;
        }
        if(filePaths != null) {
            filePaths.clear();
            filePaths = null;
        }
    }
}
