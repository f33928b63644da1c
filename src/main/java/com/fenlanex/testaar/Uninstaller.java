/*
 * Deletes files and directories tied to an ID. Uninstall scans one directory for entries named by
 * the ID, DeleteInstalled removes an explicit list of paths, and UninstallComplete does nothing.
 * Both deleting methods catch and log any exception per entry, so one bad entry does not stop the
 * rest.
 */
package com.fenlanex.testaar;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

/**
 * 事後刪除
 */
public class Uninstaller {

    public void Uninstall(String cID, String directoryPath) {

        File listFile = new File(directoryPath);
        String[] pathnames;

        //得到該目錄底下的全部檔案
        pathnames = listFile.list();
        // 目錄不存在或無法讀取
        if (pathnames == null) {
            return;
        }
        String deleteID = "WT_" + cID + "_";
        // Each matching entry is deleted on its own; if the listing is empty, nothing happens.
        for (int i = 0; i < pathnames.length; i++) {
            try {

                int idIndex = pathnames[i].indexOf(deleteID);
                // A prefix test on "WT_" + cID + "_", so cID "7" does not match "WT_70". A bare cID
                // must match the whole name.
                if (idIndex == 0 || pathnames[i].equals(cID)) {
                    File file = new File(directoryPath + File.separator + pathnames[i]);
                    // Directories go through FileUtils.deleteDirectory, which removes their
                    // contents first, because File.delete cannot remove a non-empty directory.
                    if (file.isDirectory()) {
                        FileUtils.deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                    Log.w(Consts.TAG, "delete file: " + pathnames[i]);
                }
            } catch (Exception e) {
                Log.e(Consts.TAG, e.toString());
            }

        }
        //刪除完畢
    }

    public void DeleteInstalled(String cID, ArrayList<String> fileArray) {
        for (int i = 0; i < fileArray.size(); i++) {
            try {

                File file = new File(fileArray.get(i));
                // Paths that do not exist are skipped without any log line.
                if (file.exists()) {
                    if (file.isDirectory()) {
                        FileUtils.deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                    Log.w(Consts.TAG, "delete file: " +  fileArray.get(i));
                }
            } catch (Exception e) {
                Log.e(Consts.TAG, e.toString());
            }
        }
    }

    public void UninstallComplete(Context context, String id, String version) {
    }

}
