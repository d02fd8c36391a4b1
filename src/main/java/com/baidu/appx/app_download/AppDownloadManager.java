/*
 * Starts APK downloads through the system DownloadManager and keeps an in-memory list of pending
 * downloads, each a map of download id, package name, optional callback and extend object.
 * CompleteReceiver calls onDownloadComplete when the system reports a finished download; that
 * marks the entry as loaded and fires onDownloaded. A later package-added broadcast calls
 * onPackageInstalled, which fires onInstalled and onOpened for loaded entries of that package and
 * removes them. The list lives only in this singleton, so entries do not survive the process.
 */
package com.baidu.appx.app_download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.baidu.appx.app_download.CompleteReceiver.DownloadCallback;
import com.baidu.appx.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class AppDownloadManager {
    
    private static class DownloadManagerHolder{
         private static AppDownloadManager instance = new AppDownloadManager();
    }
    
    public static AppDownloadManager getInstance(){

        return DownloadManagerHolder.instance;
    }
    
    private AppDownloadManager(){
    }
    
    public void startDownload(Context context, String apkUrl, String packageName){
        
        startDownloadWithCallback(context, apkUrl, packageName, null, null);
    }
    
    /**
     * callback and extend may be null; extend is handed back unchanged to every callback method.
     */
    public void startDownloadWithCallback(Context context, String apkUrl, String packageName
            , DownloadCallback callback, Object extend){

        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE); 
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl)); 
        
        // When storage is unavailable or the folder cannot be made, no destination is set and the
        // system picks its own location.
        if(FileUtil.isExternalStorageAvailable()){
            // Android 10 and later refuse a public folder that is not a standard one.
            if(ensureExternalDirectory(Environment.DIRECTORY_DOWNLOADS)){
                // The file is named after the package, e.g. "com.example.app" becomes
                // "com.example.app.apk".
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,packageName+".apk"); 
            }
        }
        
        request.setVisibleInDownloadsUi(true);
        
        // The id returned here is the one the completion broadcast carries, and is how the entry
        // is found again.
        long reference = downloadManager.enqueue(request);
        registerDownload(reference, packageName, callback, extend);
    }
    
    /**
     * Marks only the first entry with this id and returns true; an id that was not registered here
     * returns false.
     */
    public boolean onDownloadComplete(long downloadId){
        
        boolean ret = false;
        
        for(int i=0; i<this.getPendingDownloads().size(); i++){
            
            HashMap<String, Object> download = getPendingDownloads().get(i);
            // The id was stored as a boxed long by registerDownload, so this cast and unboxing
            // match it.
            long pendingId = (Long)download.get(KEY_DOWNLOAD_ID);
            
            if(pendingId == downloadId){
                
                download.put(KEY_HAS_LOADED, Boolean.TRUE);
                
                DownloadCallback callback = (DownloadCallback)download.get(KEY_CALLBACK);
                
                if(callback!=null){
                    Object extend = download.get(KEY_EXTEND); 
                    callback.onDownloaded(extend);
                }
                
                ret = true;
                break;
            }
        }
        return ret;
    }
    
    /**
     * Handles every loaded entry for the package and returns true if any was removed; entries not
     * yet marked loaded are kept, e.g. two loaded entries for one package both fire their
     * callbacks and are both removed.
     */
    public boolean onPackageInstalled(String packageName){
        
        boolean ret = false;
        HashMap<String, Object> download = null;
        
        ArrayList<HashMap<String, Object>> pendingDownloads
         = getPendingDownloads();
        
        for(int i=0; i<pendingDownloads.size(); i++){
            
            download = pendingDownloads.get(i);
            String pendingPackage = (String)download.get(KEY_PACKAGE_NAME);
            Object objHasLoaded = download.get(KEY_HAS_LOADED);
            // The flag is absent until onDownloadComplete sets it, so a missing value counts as
            // not loaded.
            Boolean hasLoaded = (objHasLoaded==null) ? Boolean.FALSE : (Boolean)objHasLoaded;
            
            if(pendingPackage.equals(packageName) && hasLoaded){
                
                DownloadCallback callback = (DownloadCallback)download.get(KEY_CALLBACK);
                
                if(callback!=null){
                    
                    Object extend = download.get(KEY_EXTEND); 
                    callback.onInstalled(extend);
                    callback.onOpened(extend);
                }
                
                ret = true;
                pendingDownloads.remove(i);
                // 删除后下一项移到当前位置，需重新检查该位置
                i--;
            }
        }
        
        return ret;
    }
    
    /**
     * Returns true if the public folder already exists or mkdirs manages to create it.
     */
    private boolean ensureExternalDirectory(String dirName){
        
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        
        if(dir.exists() && dir.isDirectory()){
            return true;
        }
        else{
            return dir.mkdirs();
        }
    }
    
    /**
     * Created on first use by getPendingDownloads; all access goes through that getter.
     */
    private ArrayList<HashMap<String, Object>> pendingDownloads;
    private ArrayList<HashMap<String, Object>> getPendingDownloads(){
        
        if(null==pendingDownloads){
            pendingDownloads = new ArrayList<HashMap<String,Object>>();
        }
        return pendingDownloads;
    }
    
    private final static String KEY_DOWNLOAD_ID = "KEY_DOWNLOAD_ID";
    private final static String KEY_PACKAGE_NAME = "KEY_PACKAGE_NAME";
    private final static String KEY_CALLBACK = "KEY_CALLBACK";
    private final static String KEY_EXTEND = "KEY_EXTEND";
    private final static String KEY_HAS_LOADED = "KEY_HAS_LOADED";

    /**
     * KEY_HAS_LOADED is left out on purpose, so the entry reads as not loaded until its completion
     * broadcast arrives.
     */
    private void registerDownload(long downloadId, String packageName,
            DownloadCallback callback, Object extend){
        HashMap<String, Object> downloadInfo = new HashMap<String, Object>();
        
        downloadInfo.put(KEY_DOWNLOAD_ID, downloadId);
        downloadInfo.put(KEY_PACKAGE_NAME, packageName);
        downloadInfo.put(KEY_CALLBACK, callback);
        downloadInfo.put(KEY_EXTEND, extend);
        
        getPendingDownloads().add(downloadInfo);
    }
}
