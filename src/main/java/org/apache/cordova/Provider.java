/*
 * Bridges page script to device features through its @JavascriptInterface methods. It can push a
 * memory report to a named script function once a second, driven by a self-rescheduling Runnable
 * on the main-looper handler. It reads, writes, deletes and lists save files, either in
 * Documents/sister_save or in the app's external files directory. It also checks or lists paths in
 * the bundled www assets, the save folder or the internal files directory. File names go through
 * childOf, which rejects paths resolving outside their base, and results come back as strings:
 * JSON arrays, "true", "false" or "".
 */
package org.apache.cordova;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import nlch.game.imouto.mz.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class Provider {

    private Context context;
    /**
     * Bound to the main looper, so memoryRunnable always runs on the main thread whichever thread
     * calls startMemoryMonitor.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Folder under the public Documents directory, shared by getExternalFile, getAllSaves and the
     * "docs" source of checkOrListStorage.
     */
    private static final String SAVE_DIR = "sister_save"; 
    private static final int REQ_CODE_WRITE = 1001; 
    private static final int REQ_CODE_MANAGE = 1002; 
    /** Runs saveGame's writes one at a time, in the order they were asked for. */
    private static final ExecutorService SAVE_WRITER = Executors.newSingleThreadExecutor();

    /**
     * Name of the script function that receives memory reports. When it is null, the next run of
     * memoryRunnable returns without rescheduling.
     */
    private String memoryCallbackName = null;
	/**
	 * Baseline available memory in MB, where -1 means not yet sampled. stopMemoryMonitor never
	 * resets it, so a restarted monitor keeps the first baseline.
	 */
	private long initialAvail = -1;

    public Provider(Context context) {
        this.context = context;
    }

    /**
     * Takes one memory sample, posts it to the page as JSON, and then schedules itself again one
     * second later.
     */
    private final Runnable memoryRunnable = new Runnable() {
        @Override
        public void run() {
            if (memoryCallbackName == null) return;

            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);

                // Converts bytes to MiB by integer division by 1048576, truncating. For example,
                // 3221225472 bytes becomes 3072.
                long total = mi.totalMem / 1048576L;
                long avail = mi.availMem / 1048576L;

                if (initialAvail == -1) {
                    initialAvail = avail;
                }
                
                // Measures the drop in available memory since the baseline. A baseline of 2000
                // with 1850 now gives 150, and a rise in free memory is clamped to 0.
                long appImpact = initialAvail - avail;
                if (appImpact < 0) appImpact = 0;

                final JSONObject json = new JSONObject();
                json.put("appImpact", appImpact); 
                json.put("avail", avail);
                json.put("total", total);
                json.put("used", total - avail);
                json.put("lowMemory", mi.lowMemory);

                // Reports are delivered only when the context is MainActivity with a WebView
                // engine; otherwise the sample is discarded but the loop continues.
                if (context instanceof MainActivity) {
                    MainActivity activity = (MainActivity) context;
                    activity.runOnUiThread(() -> {
                        if (activity.appView != null) {
                            View view = activity.appView.getEngine().getView();
                            if (view instanceof WebView) {
                                // The callback name is inserted verbatim as the function called,
                                // with the JSON object as its single argument, for example
                                // name({"appImpact":150,...}).
                                String js = "javascript:" + memoryCallbackName + "(" + json.toString() + ");";
                                ((WebView) view).evaluateJavascript(js, null);
                            }
                        }
                    });
                }
            } catch (Exception e) {
            }
            // Sits outside the try, so a failed sample still reschedules; only removeCallbacks or
            // a null name ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    @JavascriptInterface
    public void startMemoryMonitor(String callbackFunctionName) {
        this.memoryCallbackName = callbackFunctionName;
        // Dropping any pending run first, on the main thread where no run is then executing, keeps
        // repeated starts from creating parallel one-second chains; the newest callback name
        // replaces the old one.
        handler.post(() -> {
            handler.removeCallbacks(memoryRunnable);
            handler.post(memoryRunnable);
        });
    }

    @JavascriptInterface
    public void stopMemoryMonitor() {
        // Clearing the name also ends a run already past its null check, because the run it
        // reschedules returns at that check.
        handler.removeCallbacks(memoryRunnable);
        memoryCallbackName = null;
    }


    /**
     * The manifest meta-data key "Save" picks the location. Absent or unreadable, it defaults to
     * Documents/sister_save, which is created if missing; false selects the app's external files
     * directory.
     */
    private File getExternalFile(String fileName) {
        boolean saveExternal = true;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.containsKey("Save")) {
                saveExternal = ai.metaData.getBoolean("Save");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (saveExternal) {
            File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File saveDir = new File(docs, SAVE_DIR);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            return childOf(saveDir, fileName);
        } else {
            // getExternalFilesDir can return null, and childOf then resolves the name against the
            // process working directory.
            return childOf(context.getExternalFilesDir(null), fileName);
        }
    }

    /**
     * Compares canonical paths and accepts only the base itself or something below base plus a
     * separator. With base /x/save, "a.rpgsave" passes, "../other" resolves to /x/other and
     * throws, and the separator keeps /x/save2 from counting as inside. The SecurityException
     * reaches each caller's catch block.
     */
    private static File childOf(File base, String name) {
        File file = new File(base, name);
        try {
            String basePath = (base == null ? new File("") : base).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
                throw new SecurityException("Path outside base directory: " + name);
            }
        } catch (IOException e) {
            throw new SecurityException("Cannot resolve path: " + name, e);
        }
        return file;
    }

    @JavascriptInterface
    public boolean SaveExists(String fileName) {
        try {
            File file = getExternalFile(fileName);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void removeSave(String fileName) {
        try {
            File file = getExternalFile(fileName);
            if (file.exists()) {
                // The boolean result of delete is ignored, so the caller cannot tell whether
                // removal succeeded.
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getAllSaves() {
        try {
            File saveDir = getExternalFile("");
            if (!saveDir.exists() || !saveDir.isDirectory()) {
                return "[]";
            }

            File[] files = saveDir.listFiles();
            if (files == null) {
                return "[]";
            }

            StringBuilder sb = new StringBuilder();
            sb.append("[");
            boolean first = true;
            for (File file : files) {
                // Keeps only regular files ending in ".rpgsave", in the order listFiles returns
                // them.
                if (file.isFile() && file.getName().endsWith(".rpgsave")) {
                    if (!first) {
                        sb.append(",");
                    }
                    sb.append("\"").append(file.getName()).append("\"");
                    first = false;
                }
            }
            sb.append("]");

            return sb.toString();
        } catch (Exception e) {
            return "[]";
        }
    }

    @JavascriptInterface
    public String loadSave(String slot) {
        try {
            File file = getExternalFile(slot);
            if (!file.exists()) {
                return "";
            }

            int length = (int) file.length();
            byte[] buffer = new byte[length];

            try (FileInputStream fis = new FileInputStream(file)) {
                int read = 0;
                // read may deliver fewer bytes than asked, so it loops. If the file shrank, end of
                // stream stops it early and only the bytes read are decoded.
                while (read < length) {
                    int r = fis.read(buffer, read, length - read);
                    if (r == -1) {
                        break;
                    }
                    read += r;
                }
                return new String(buffer, 0, read, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @JavascriptInterface
    public void saveGame(String slot, String json) {
        // Writes on the single save thread, in call order, so the script call returns at once
        // without any success signal. A loadSave issued right after may still see the old
        // contents, and FileOutputStream truncates an existing file before writing.
        SAVE_WRITER.execute(() -> {
            try {
                File file = getExternalFile(slot);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(json.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
	
    @JavascriptInterface
    public String checkOrListStorage(String source, String path) {
        if (source == null) {
            return "false";
        }

        if (path == null) {
            path = "";
        }

        try {
			
            // Trims whitespace and strips leading and trailing slashes, so " /img/pictures/ "
            // becomes "img/pictures"; an empty result means the root itself.
            path = path.trim().replaceAll("^/+|/+$", "");

            if ("asset".equalsIgnoreCase(source)) {
                AssetManager assetManager = context.getAssets();
                // Asset paths are rooted at www and are not passed through childOf.
                String fullAssetPath = "www";
                if (!path.isEmpty()) {
                    fullAssetPath += "/" + path;
                }
                return checkOrListAsset(assetManager, fullAssetPath);

            } else {
                File baseDir;
                if ("docs".equalsIgnoreCase(source)) {
                    File docs = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                    baseDir = new File(docs, SAVE_DIR);
                } else if ("root".equalsIgnoreCase(source)) {
                    baseDir = context.getFilesDir();
                } else {
                    return "false";
                }

                File targetFile = path.isEmpty() ? baseDir : childOf(baseDir, path);
                return checkOrListFile(targetFile);
            }
        } catch (Exception e) {
			e.printStackTrace();
            return "false";
        }
    }

    /**
     * Returns "false" when the path is missing, "true" for anything that is not a directory, and
     * otherwise a JSON array of {type, name}. It returns "[]" when listFiles returns null.
     */
    private String checkOrListFile(File targetFile) {
        try {
            if (targetFile == null || !targetFile.exists()) {
                return "false";
            }

            if (targetFile.isDirectory()) {
                File[] files = targetFile.listFiles();
                JSONArray jsonArray = new JSONArray();
                if (files != null) {
                    for (File file : files) {
                        JSONObject obj = new JSONObject();
                        obj.put("type", file.isDirectory() ? "folder" : "file");
                        obj.put("name", file.getName());
                        jsonArray.put(obj);
                    }
                }
                return jsonArray.toString();
            } else {
                return "true";
            }
        } catch (Exception e) {
			e.printStackTrace();
            return "false";
        }
    }

    /**
     * A non-empty list means a directory. Otherwise, opening the path separates a file from the
     * rest, and if that fails the parent listing decides between an empty directory ("[]") and
     * "false".
     */
    private String checkOrListAsset(AssetManager assetManager, String fullAssetPath) {
        try {
            String[] list = assetManager.list(fullAssetPath);
            if (list != null && list.length > 0) {
                return getAssetDirectoryJson(assetManager, fullAssetPath, list);
            } else {
                try {
                    assetManager.open(fullAssetPath).close();
                    return "true";
                } catch (IOException e) {
                    boolean emptyDirExists = assetExistsAsEmptyDirectory(assetManager, fullAssetPath);
                    return emptyDirExists ? "[]" : "false";
                }
            }
        } catch (IOException e) {
            return "false";
        }
    }

    private boolean assetExistsAsEmptyDirectory(AssetManager assetManager, String fullAssetPath) {
        try {
            // Splits at the last slash, so "www/img/empty" gives parent "www/img" and name
            // "empty".
            int lastSlash = fullAssetPath.lastIndexOf('/');
            String parentDir = (lastSlash == -1) ? "" : fullAssetPath.substring(0, lastSlash);
            String nameToFind = (lastSlash == -1) ? fullAssetPath : fullAssetPath.substring(lastSlash + 1);

            String[] parentList = assetManager.list(parentDir);
            if (parentList != null) {
                for (String name : parentList) {
                    if (name.equals(nameToFind)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * Classifies each child the same way: a non-empty sub-list means folder, a successful open
     * means file, and anything else counts as folder. A child whose checks throw is left out of
     * the array.
     */
    private String getAssetDirectoryJson(AssetManager assetManager, String fullAssetPath, String[] list) {
        JSONArray jsonArray = new JSONArray();
        for (String name : list) {
            try {
                JSONObject obj = new JSONObject();
                String childPath = fullAssetPath + "/" + name;
                boolean isDir;

                String[] subList = assetManager.list(childPath);
                if (subList != null && subList.length > 0) {
                    isDir = true;
                } else {
                    try {
                        assetManager.open(childPath).close();
                        isDir = false;
                    } catch (IOException e) {
                        isDir = true;
                    }
                }

                obj.put("type", isDir ? "folder" : "file");
                obj.put("name", name);
                jsonArray.put(obj);
            } catch (Exception e) {
            }
        }
        return jsonArray.toString();
    }
}
