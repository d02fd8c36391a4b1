/*
 * Keeps three ad icons (download, close, corner) cached in an ImageCache folder on the SD card,
 * along with a version file that records which resource version they belong to. fetchRemoteVersion
 * asks the server for the current version and icon URLs. When that version is numerically higher
 * than the local one, the cache is wiped and the three icons are fetched through ImageLoader, each
 * copied into the cache under a fixed base name plus the URL's image suffix. The new version is
 * written only after the third copy succeeds, so an interrupted update leaves the version at "0"
 * and a later check downloads again. The path getters return a cached file, or a fixed fallback
 * name when there is no card or no file.
 */
package com.baidu.appx.adloader;

import com.baidu.appx.error.ErrorInfo;
import com.baidu.appx.net.HttpConnection;
import com.baidu.appx.protocol.JsonCallback;
import com.baidu.appx.protocol.SessionManager;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.FileUtil;
import com.baidu.appx.util.ImageLoader;
import com.baidu.appx.util.JsonUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 该类管理图标资源，包括下载、获取、检查更新等操作
 */
public class IconResourceManager {
    
    /**
     * Version from the latest server reply; saveStream writes it out after the third icon, so
     * updateIfNewer must set it before any download starts.
     */
    private String remoteVersion;
    /**
     * Version text from the version file, or "0" when there is none; it is sent with each version
     * request and compared as a float against the remote one.
     */
    private String localVersion;
    /**
     * Static counter shared by all three download callbacks; it is reset when an update starts and
     * again when the version is written.
     */
    private static int downloadedCount = 0; // 已下载图标数量
    
    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialisation guarantees it is built once even across threads.
     */
    private static class ResourceManagerHolder{
        static final IconResourceManager instance = new IconResourceManager();
    }
    
    public static IconResourceManager getInstance() {
        return ResourceManagerHolder.instance;
    }

    /**
     * The version is read once here; after that only clearLocalResources and writeLocalVersion
     * change it.
     */
    private IconResourceManager() {
        localVersion = readLocalVersion();
        AppLog.log("local resouce version:" + localVersion);
    }

    /**
     * 请求远程服务器获取版本号
     */
    public void fetchRemoteVersion() {
        
        // The current local version goes with the request; everything below runs only when the
        // reply arrives.
        SessionManager.requestResourceVersion(localVersion,new JsonCallback() {
            
            @Override
            public void onJsonResponse(HttpConnection conn, ErrorInfo error, JSONObject response) {
                
                // A null error or an error with code 0 both count as success.
                if (error==null || error.code==0) {

                    try {
                        // A reply missing any of these keys makes getString throw, caught below,
                        // so neither the icon update nor the installed-app report happens.
                        HashMap<String, String> iconInfo = new HashMap<String, String>();
                        iconInfo.put("Version", response.getString("resourceVersion"));
                        iconInfo.put("downIconUrl", response.getString("downIcon"));
                        iconInfo.put("closeIconUrl", response.getString("closeIcon"));
                        iconInfo.put("cornerIconUrl", response.getString("cornerIcon"));

                        updateIfNewer(iconInfo);
                        
                        // The flag is read only after updateIfNewer returned normally, so a
                        // failing update also skips the report.
                        boolean needConnect = JsonUtil.getBoolean(response,"IsGI");
                        if (needConnect){
                            SessionManager.reportInstalledApps();    
                        }
                        
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                    
                } else {
                    
                    AppLog.log(error);
                }
            }
        });
    }
    
    /**
     * Deletes every entry directly inside the cache folder, the version file included, so the next
     * version read falls back to "0".
     */
    public void clearLocalResources () {
        
        // Without a card there is no cache directory and nothing to delete.
        String cacheDirectory = getCacheDirectory();
        File file = (cacheDirectory != null) ? new File(cacheDirectory) : null;
        
        if (file != null && file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
        
        // The version file was deleted above, so this normally resets localVersion to "0" and a
        // later check will download again.
        localVersion = readLocalVersion();
        
        AppLog.log("clean local resource");
    }

    /**
     * 获取下载图标路径
     */
    public String getDownloadIconPath() {

        // Fallback name returned when there is no card or no cached download icon.
        String retStr = "appx_download";
        String cacheDirectory = getCacheDirectory();

        if (cacheDirectory == null) {
            return retStr;
        }

        // Matching is by substring, so a stored "DownloadIcon.png" or "DownloadIcon.gif" is found
        // whatever suffix it was saved with.
        String fileName = findFileByName(cacheDirectory, downloadIconFileName);
        
        if (fileName == null) {
            return retStr;
        }

        return cacheDirectory + File.separator + fileName;
    }

    /**
     * 获取关闭图标路径
     */
    public String getCloseIconPath() {

        String retStr = "appx_close";
        String cacheDirectory = getCacheDirectory();

        if (cacheDirectory == null) {
            return retStr;
        }

        String fileName = findFileByName(cacheDirectory, closeIconFileName);
        
        if (fileName == null) {
            return retStr;
        }

        return cacheDirectory + File.separator + fileName;
    }

    /**
     * 获取角标路径
     */
    public String getCornerIconPath() {
        
        String retStr = "appx_logo";
        String cacheDirectory = getCacheDirectory();

        if (cacheDirectory == null) {
            return retStr;
        }

        String cornerIconName = findFileByName(cacheDirectory, cornerIconFileName);
        
        if (cornerIconName == null) {
            return retStr;
        }

        return cacheDirectory + File.separator + cornerIconName;
    }
    
    private final String versionFileName = "ResourceVersion";
    private final String downloadIconFileName = "DownloadIcon";
    private final String closeIconFileName = "CloseIcon";
    private final String cornerIconFileName = "CornerIcon";
    private final String gifSuffix = ".gif";
    private final String jpgSuffix = ".jpg";
    private final String pngSuffix = ".png";
    
    /**
     * Returns the last name, in directory-listing order, that contains the fragment, or null when
     * the folder is missing or nothing matches; e.g. ["CloseIcon.png", "DownloadIcon.gif"] with
     * "DownloadIcon" gives "DownloadIcon.gif".
     */
    private String findFileByName(String dirPath, String fileName) {
        
        String foundFileName = null;
        File dir = new File(dirPath);
        
        if(dir.exists() && dir.isDirectory()){
            
            String[] fileNames = dir.list();
            
            for(int i=0;i<fileNames.length;i++){
                if(fileNames[i].contains(fileName)){
                    foundFileName = fileNames[i];
                }
            }
        }
        
        return foundFileName;
    }
    
    /**
     * Versions are compared as floats: local "0" and remote "1.5" gives 0 < 1.5, so the update
     * runs; equal versions, or "1.2" against "1.10" (1.2 > 1.1), change nothing.
     */
    private void updateIfNewer(HashMap<String, String> iconInfo) {
        
        remoteVersion = iconInfo.get("Version");
        
        // Without a card the icons have nowhere to be stored.
        if (getCacheDirectory() != null
                && Float.parseFloat(localVersion) < Float.parseFloat(remoteVersion)) {

            // Clearing first removes old icons, which may have other suffixes, so findFileByName
            // cannot return a stale one; it also deletes the old version file.
            clearLocalResources();
            downloadIcons(iconInfo);
        }
    }

    /**
     * The three downloads run independently and may finish in any order; only the count of
     * successful saves decides completion.
     */
    private void downloadIcons(HashMap<String, String> iconInfo) {

        // Only icons of this update count towards the three that complete it.
        downloadedCount = 0;
        downloadIcon(iconInfo.get("downIconUrl"), downloadIconFileName);
        downloadIcon(iconInfo.get("closeIconUrl"), closeIconFileName);
        downloadIcon(iconInfo.get("cornerIconUrl"), cornerIconFileName);
    }

    /**
     * ImageLoader hands back a local file for the URL, which is then copied into the cache as
     * storedName plus the URL's suffix; success is judged only by filePath being non-null and
     * openable.
     */
    private void downloadIcon(String iconUrl, final String storedName) {

        ImageLoader.getInstance().load(iconUrl, new ImageLoader.ImageCallback() {

            @Override
            public void onResult(Error err, String url, String filePath) {
                
                InputStream iconStream = null;
                if (filePath != null) {
                    try {
                        iconStream = new FileInputStream(new File(filePath));
                    } catch (FileNotFoundException e) {
                        AppLog.log(e);
                    }
                }
                if (iconStream != null) {
                    
                    // The suffix comes from the URL passed to the callback, e.g. storedName
                    // "CloseIcon" and ".../x.png" give "<cache>/CloseIcon.png".
                    String fileStoredPath = getCacheDirectory()
                            + File.separator + storedName + getUrlSuffix(url);
                    
                    saveStream(iconStream, fileStoredPath);
                }
            }
        });
    }

    /**
     * Matching is case-sensitive and at the very end of the URL: ".../a.png" gives ".png", but
     * ".../a.PNG" or ".../a.png?v=2" give "", and the icon is then stored with no extension.
     */
    private String getUrlSuffix(String url) {

        String retStr = "";

        if (url.endsWith(gifSuffix)) {
            retStr = gifSuffix;
        } else if (url.endsWith(jpgSuffix)) {
            retStr = jpgSuffix;
        } else if (url.endsWith(pngSuffix)) {
            retStr = pngSuffix;
        }

        return retStr;
    }

    /**
     * Copies the stream into the file in 1 KB chunks, overwriting old contents; any exception
     * skips the count, so the version stays unwritten for that update.
     */
    private void saveStream(InputStream inputStream, String fileStoredPath) {

        BufferedOutputStream out = null;
        try {
            
            File file = new File(fileStoredPath);

            // 如果文件不存在，就新建该文件
            if (!file.exists()) {
                // The parent folders are created first, because createNewFile fails when the
                // folder is missing.
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
            }

            out = new BufferedOutputStream(
                    new FileOutputStream(file));

            int length = -1;
            byte[] temp = new byte[1024];
            while ((length = inputStream.read(temp)) != -1) {
                out.write(temp, 0, length);
            }

            out.flush();
            out.close();
            
            downloadedCount++;
            // Equality rather than ">=" means only the third successful save writes the version.
            if (downloadedCount == 3) {
                writeLocalVersion (remoteVersion);
            }
            
        } catch (Exception e) {
        } finally {
            // Closing here covers the path where the copy throws; on success out was already
            // closed in the try block.
            FileUtil.closeQuietly(out);
            FileUtil.closeQuietly(inputStream);
        }
    }

    /**
     * The whole file content is the version string, decoded with the platform default charset; a
     * missing file or any read failure yields "0".
     */
    private String readLocalVersion () {
        
        String filePath = getCacheDirectory() + File.separator + versionFileName;
        String retStr = "0";
        FileInputStream inputStream = null;

        try {
            
            File file = new File(filePath);
            
            if (!file.exists()) {
                return retStr;
            }

            inputStream = new FileInputStream(file);
            
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int length = -1;
            byte[] temp = new byte[1024];
            
            while ((length = inputStream.read(temp)) != -1) {
                outputStream.write(temp, 0, length);
            }
            
            retStr = outputStream.toString();

            outputStream.close();

        } catch (Exception e) {
        } finally {
            FileUtil.closeQuietly(inputStream);
        }
        
        return retStr;
    }

    /**
     * Resets the download counter and overwrites the version file; localVersion changes only if
     * the write succeeds, so a failed write leaves memory and disk in agreement.
     */
    private void writeLocalVersion(String newVersion) {
        
        downloadedCount = 0;
        String filePath = getCacheDirectory() + File.separator + versionFileName;
        
        try {
            
            File file = new File(filePath);
            
            if (!file.exists()) {
                
                File dir = new File(file.getParent());
                dir.mkdirs();
                file.createNewFile();
            }
            
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(newVersion.getBytes());
            outputStream.close();

            localVersion = newVersion;
            
            AppLog.log("local resouce version update to:" + localVersion);

        } catch (Exception e) {
        }
    }
    
    /**
     * Returns "<sd path>/ImageCache", or null when FileUtil reports no SD card path; callers treat
     * null as no card.
     */
    private String getCacheDirectory () {
        
        String baseDir = FileUtil.getSdCardPath();
        
        if (baseDir == null) {
            return null;
        }
        
        return baseDir + File.separator + "ImageCache";
    }
}
