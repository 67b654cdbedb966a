/*
 * Appends lines to monitor.log under ROOT_PATH and rotates the file daily. At class load the
 * static block picks the base directory: a monitor subfolder of the default path when that path
 * exists and is writable, else a relative monitor folder, creating it as needed. printLog, called
 * once per Monitors window, first renames the file after the day of its last change when that day
 * is not today, then appends. setLoggerDir later swaps the directory without creating it.
 */
package com.github.welrarex.monitor.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class LogUtil {

    public static String ROOT_PATH = "/home/admin/logs";

    static {
        try {
            File root = new File(ROOT_PATH);
            if(root.exists() && root.canWrite()){
                ROOT_PATH = ROOT_PATH + "/monitor";
                FileUtils.forceMkdir(new File(ROOT_PATH));
            }else{
                ROOT_PATH = "monitor";
                FileUtils.forceMkdir(new File(ROOT_PATH));
            }
        } catch (Exception e) {
           System.out.println(e);
        }
    }

    /**
     * Strips one trailing slash because printLog adds "/monitor.log" itself.
     */
    public static synchronized void setLoggerDir(String dir) {
        if (!Utils.isNotBlank(dir)) {
            return;
        }
        ROOT_PATH = dir;
        if (ROOT_PATH.endsWith("/")) {
            ROOT_PATH = ROOT_PATH.substring(0, ROOT_PATH.length() - 1);
        }
    }

    static SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");

    public static synchronized void printLog(List<String> log) {
        try {
            if (log == null || log.isEmpty()) {
                return;
            }

            File today = new File(ROOT_PATH + "/monitor.log");
            if (!today.exists()) {
                FileUtils.touch(today);
            } else if (!sf.format(new Date(today.lastModified())).equals(sf.format(new Date()))) {
                Calendar lastDay = Calendar.getInstance();
                lastDay.setTimeInMillis(today.lastModified());

                // The day of the last write names the rotated file, e.g. a monitor.log.2024-05-01
                // style suffix.
                File lastDayFile = new File(ROOT_PATH + "/monitor.log." + sf.format(lastDay.getTime()));

                // If a file for that day already exists, nothing moves and lines are appended to
                // the current file.
                if (!lastDayFile.exists()) {
                    FileUtils.moveFile(today, lastDayFile);
                    today = new File(ROOT_PATH + "/monitor.log");
                    today.createNewFile();
                }
            }

            // The true flag appends, one line per list entry.
            FileUtils.writeLines(today, log, true);
        } catch (Exception e) {
            // Failures are printed and dropped so the calling Timer goes on.
            System.out.println(e);
        }
    }
}
