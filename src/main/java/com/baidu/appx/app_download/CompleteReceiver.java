/*
 * Handles three broadcasts. For a finished download it looks up the download's row, reads its
 * local_uri and, if AppDownloadManager registered that id, opens the package installer on the
 * file. A click on the download notification opens the system downloads list. When a package is
 * added, the name goes to AppDownloadManager, and if one of its downloads was for that package the
 * app is launched.
 */
package com.baidu.appx.app_download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.appx.util.FileUtil;

import java.io.File;

public class CompleteReceiver extends BroadcastReceiver {
    private DownloadManager downloadManager;

    /**
     * onDownloaded fires when the file is complete; onInstalled and onOpened fire back to back
     * when the package appears, before any launch is tried and even when the app has no launch
     * intent.
     */
    public interface DownloadCallback {
        
        public void onDownloaded(Object extend);
        public void onInstalled(Object extend);
        public void onOpened(Object extend);
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A broadcast without the id extra gives 0.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(new long[]{downloadId});
            downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = downloadManager.query(query);

            // 查询获得的cursor对象，获取所需信息
            int columnCount = c.getColumnCount();
            String localUri=null;
            // Every column of the result is printed to standard output; local_uri keeps the value
            // from the last row.
            while (c.moveToNext()) {
                for (int j = 0; j < columnCount; j++) {
                    String columnName = c.getColumnName(j);
                    String value = c.getString(j);
                    if(columnName.equals("local_uri")){
                        localUri=value;
                    }
                    if(value!=null){
                        System.out.println(columnName+": "+value);
                    }
                    else{
                        System.out.println(columnName+": null");
                    }
                }
            }
            c.close();
            
            // Without a stored file there is nothing to install, and the download stays unmarked.
            if(localUri==null){
                return;
            }
            
            // Only downloads started through AppDownloadManager open the installer; other apps'
            // downloads are ignored here.
            if(!AppDownloadManager.getInstance().onDownloadComplete(downloadId)){
                return;
            }

            // Without external storage the URI is first turned into a file path and wrapped as a
            // file URI; otherwise local_uri is passed to the installer as is.
            if (!FileUtil.isExternalStorageAvailable()){
                String path=FileUtil.getFilePathFromUri(context, Uri.parse(localUri));
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
            else {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.parse(localUri), "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        } 
        else if(action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)){
            Intent viewDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            viewDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloads);
        }
        else if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
            // The data string has the form "package:<name>", so dropping the first eight
            // characters leaves the name, e.g. "package:com.example.app" gives "com.example.app".
            String packageName = intent.getDataString().substring(8);
            if(AppDownloadManager.getInstance().onPackageInstalled(packageName)){
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // An app without a launcher activity has no launch intent, so it is not opened.
                if(launchIntent == null){
                    return;
                }
                // The launch runs from a broadcast receiver, which has no activity task, so a new
                // task is required; the other flags bring up the app's existing task instead of
                // stacking another copy.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                 |Intent.FLAG_ACTIVITY_CLEAR_TOP
                                 |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                context.startActivity(launchIntent);
            }
        }
    }
}
