/*
 * Downloads a native library archive and its SHA-1 list for the device ABI, verifies both, unpacks
 * the library into app-private storage and loads it from there. downloadSoFiles is the entry
 * point: if the library is already installed it answers through a callback, otherwise it queues
 * the callback in a shared observer list and starts one background download thread. That thread
 * fetches the zip and the .sha1 file into the cache dir, checks the hashes, unzips into
 * files/thunder, notifies and clears every queued observer, then reports timing statistics over
 * HTTP. readSha1File must run before isZipFileDownloadOk and checkThunderSoFile, because it fills
 * the static hash fields they compare against, and loadLibs only loads what a finished download
 * left in place.
 */
package com.pelmezo.livesdk.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.pelmezo.livesdk.IThunderLibDownloadStatusCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ThunderSoLoader {
    private static final String TAG = "ThunderSoLoader";

    /**
     * Created lazily once by downloadSoFiles under the class lock; callbacks for the
     * already-installed and in-progress cases are posted here so they never run on the caller's
     * thread.
     */
    private static HandlerThread sLoaderThread = null;
    private static Handler sLoaderHandler = null;

    /**
     * Non-null while a download thread is running; downloadSoFiles sets it and the thread resets
     * it to null under the sDownloadObservers lock once observers are notified.
     */
    private static Thread sDownloadThread = null;
    private static final String SO_DIR_NAME = "thunder";
    /**
     * Result codes written into DownloadStats.res; res keeps its default of 0 on success.
     */
    private static final int ERR_ZIP_DOWNLOAD_FAILED = -1;
    private static final int ERR_SHA1_DOWNLOAD_FAILED = -2;
    private static final int ERR_ZIP_CHECK_FAILED = -3;
    private static final int ERR_SO_CHECK_FAILED = -4;

    /**
     * Returns true only when the library is already installed; false means the outcome arrives
     * later through cb. The method is static synchronized so the installed check, the running
     * check and the thread start happen as one step per class.
     */
    public synchronized static boolean downloadSoFiles(final Context context, final String definedAbi, final IThunderLibDownloadStatusCallback cb) {
        if(null == sLoaderThread) {
            sLoaderThread = new HandlerThread("yrtcSoLoadState");
            sLoaderThread.start();
            Looper looper = sLoaderThread.getLooper();
            sLoaderHandler = new Handler(looper);
        }
        // armeabi is mapped to armeabi-v7a so both use the same archive names; null passes through
        // and is resolved to the device ABI later.
        String abi = "armeabi".equals(definedAbi) ? "armeabi-v7a" : definedAbi;
        if(soFilesDownloaded(context, abi)) {
            if(null != cb) {
                sLoaderHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "on download success");
                        cb.onLibDownloadSuccess();
                    }
                });
            }
            return true;
        } else {
            // The callback is registered before checking for a running download, so the running
            // thread or the one started below notifies it; null entries are stored but skipped on
            // notification.
            synchronized(sDownloadObservers) {
                sDownloadObservers.add(cb);
            }

            if(null != sDownloadThread) {
                if(null != cb) {
                    sLoaderHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(TAG, "on download in progress");
                            cb.onLibDownloading();
                        }
                    });
                }
                return false;
            } else {
                //double check.
                if(soFilesDownloaded(context, abi)) {
                    if(null != cb) {
                        sLoaderHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(TAG, "on download success");
                                cb.onLibDownloadSuccess();
                            }
                        });
                    }
                    return true;
                }
            }

            // The directories are read here on the calling thread; fAbi resolves null so URLs and
            // local names use the same ABI.
            final File cacheDir = context.getCacheDir();
            final File filesDir = context.getFilesDir();
            final String fAbi = abi == null ? getAbi() : abi;
            sDownloadThread = new Thread(new Runnable() {
                // downloadOk reflects only the most recent download() call, because each call
                // resets it; stats accumulates over the whole run.
                private boolean downloadOk = true;
                private DownloadStats stats = new DownloadStats();

                // Fetches one URL into cacheDir under the local name from getFileName. The attempt
                // fails on a malformed URL, a connection that could not be opened, a missing
                // content length or a read error; the HTTP status is only appended to stats.err,
                // so two fetches with status 200 leave "-200-200".
                private void download(String u) {
                    downloadOk = true;
                    URL url = null;
                    try {
                        url = new URL(u);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    if(null == url) {
                        Log.e(TAG, "url error " + u);
                        downloadOk = false;
                        return;
                    }
                    HttpURLConnection urlConnection = null;
                    int code = 0;
                    try {
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(6000);
                        urlConnection.connect();
                        code = urlConnection.getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(TAG, "open connection except!");
                    }
                    if(null == urlConnection) {
                        Log.e(TAG, "open connection failed!");
                        downloadOk = false;
                        return;
                    } else {
                        stats.err += "-" + code;
                    }
                    int totalLength = urlConnection.getContentLength();
                    int downloaded = 0;
                    // getContentLength returns -1 when the server sends no length, and that case
                    // counts as a failed attempt so the caller retries.
                    if(totalLength < 0) {
                        downloadOk = false;
                        urlConnection.disconnect();
                        return;
                    }

                    File outFile = new File(cacheDir, getFileName(u, fAbi));
                    try (InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                         FileOutputStream fos = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[1024];
                        int read = 0;
                        // Progress is logged at most once per second. Speed is bytes times 1e9
                        // divided by elapsed nanoseconds: 2,000,000 bytes after 1.5e9 ns gives
                        // 1,333,333 bytes/sec. The product is computed as long because sec is
                        // long.
                        long start = System.nanoTime();
                        long last = start;
                        long sec = 1000000000;
                        while((read = in.read(buffer)) > 0) {
                            fos.write(buffer, 0, read);
                            downloaded += read;
                            long now = System.nanoTime();
                            if(now - last > sec) {
                                Log.i(TAG, "download progress " + downloaded + "/" + totalLength + " speed " + (downloaded * sec / (now - start)) + " bytes/sec");
                                last = now;
                            }
                        }
                    } catch(IOException e) {
                        downloadOk = false;
                        Log.e(TAG, "read connection except!");
                        e.printStackTrace();
                    } finally {
                        urlConnection.disconnect();
                    }
                }

                // Notifies every queued observer on the download thread, then clears the list and
                // marks no download running inside the same lock, so a concurrent downloadSoFiles
                // either joins this run before the notification or starts a fresh one.
                private void onDownloadSuccess() {
                    synchronized(sDownloadObservers) {
                        for(IThunderLibDownloadStatusCallback cb : sDownloadObservers) {
                            if(null != cb) cb.onLibDownloadSuccess();
                        }
                        sDownloadObservers.clear();
                        sDownloadThread = null;
                    }
                }

                private void onDownloadFailed() {
                    synchronized(sDownloadObservers) {
                        for(IThunderLibDownloadStatusCallback cb : sDownloadObservers) {
                            if(null != cb) cb.onLibDownloadFailed();
                        }
                        sDownloadObservers.clear();
                        sDownloadThread = null;
                    }
                }

                @Override
                public void run() {
                    Thread.currentThread().setName("yrtcSoDownload");
                    stats.abi = fAbi;

                    long startDownloadTs = System.currentTimeMillis();
                    // URLs come in zip, sha1 order. Each gets up to six attempts: the first plus
                    // five retries. On first-try success retryCount stays 0 because the
                    // short-circuit skips the increment; after six failures it is 6. A failed zip
                    // stops the loop before the sha1 is fetched and before its retries are
                    // counted.
                    String u[] = makeDownloadUrls(fAbi);
                    // The caller that started the download is told directly on this thread, unlike
                    // queued observers that joined later.
                    if(null != cb) cb.onLibDownloading();
                    for(String s : u) {
                        int retryCount = 0;
                        do {
                            long startUrlTs = System.currentTimeMillis();
                            download(s);
                            long endUrlTs = System.currentTimeMillis();
                            if(s.endsWith(".zip") && downloadOk) {
                                // succm holds the duration of the last successful zip attempt
                                // only.
                                stats.succm = (endUrlTs - startUrlTs);
                            }
                        } while(!downloadOk && retryCount++ < 5);
                        if(!downloadOk && s.endsWith(".zip")) {
                            stats.res = ERR_ZIP_DOWNLOAD_FAILED;
                            break;
                        }
                        stats.retry += retryCount;
                    }
                    long endDownloadTs = System.currentTimeMillis();
                    stats.dotm = (endDownloadTs - startDownloadTs);
                    // The sha1 file is read even after a failed download; its two lines are what
                    // the zip and library checks compare against. zipFileOk is assigned only when
                    // both earlier conditions hold, because of the short-circuit.
                    boolean sha1ReadOk = readSha1File(cacheDir, fAbi);
                    boolean zipFileOk = false;
                    boolean soFileOk = false;

                    if(downloadOk && sha1ReadOk && (zipFileOk = isZipFileDownloadOk(cacheDir, fAbi))) {
                        // The unpacked library is hashed against the second line of the .sha1 file
                        // after unzipping.
                        soFileOk = unzipAndCleanup(cacheDir, filesDir, fAbi) && checkThunderSoFile(filesDir);
                        long endUnzipCleanupTs = System.currentTimeMillis();
                        stats.unzip = (endUnzipCleanupTs - endDownloadTs);
                        if (soFileOk) {
                            onDownloadSuccess();
                        } else {
                            // A library that failed to unzip or to pass its sum is not left to be taken as downloaded or loaded.
                            cleanUpDownloadedFiles(new File(filesDir, SO_DIR_NAME));
                            new File(new File(filesDir, SO_DIR_NAME), "libthunder.so").delete();
                            onDownloadFailed();
                        }
                    } else {
                        onDownloadFailed();
                    }

                    // Chooses the reported code: a zip failure keeps -1; any other failed download
                    // means the sha1 fetch failed, giving -2; then an unreadable sha1 file gives
                    // -2, a bad zip hash -3 and a bad library hash -4.
                    if(!downloadOk) {
                        if(ERR_ZIP_DOWNLOAD_FAILED != stats.res) {
                            stats.res = ERR_SHA1_DOWNLOAD_FAILED;
                        }
                    } else if(!sha1ReadOk){
                        stats.res = ERR_SHA1_DOWNLOAD_FAILED;
                    } else if(!zipFileOk) {
                        stats.res = ERR_ZIP_CHECK_FAILED;
                    } else if(!soFileOk) {
                        stats.res = ERR_SO_CHECK_FAILED;
                    }
                    // Reporting happens after observers are notified, so network reporting never
                    // delays the callbacks.
                    reportStats();
                }

                private void reportStats() {
                    int count = 0;
                    // At most three report attempts: count reaches 1, 2, then 3, and 3 < 3 stops
                    // the loop.
                    while(!reportDownloadStats(stats) && ++count < 3) {}
                }

            });
            sDownloadThread.start();
            return false;
        }
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    public static boolean loadLibs(Context context) {
        File filesDir = context.getFilesDir();
        File soDir = new File(filesDir, SO_DIR_NAME);
        if(!soDir.exists()) return false;

        String [] sos = new String[] {"libthunder.so"};
        boolean succeed = true;
        for(String so : sos) {
            File soFile = new File(soDir, so);
            if (!soFile.exists()) return false;
            try {
                System.load(soFile.getAbsolutePath());
            } catch (Throwable e) {
                succeed = false;
                e.printStackTrace();
            }
            if (!succeed) {
                Log.e(TAG, "soload finish " + soFile.getAbsolutePath() + " res " + succeed);
            }
        }
        return succeed;
    }


    /**
     * Only the suffix of url matters, so callers pass "*.zip" or "*.sha1" to get local names; for
     * abi arm64-v8a the zip name is thunderbolt-<versionString>-arm64-v8a.zip. Any other suffix
     * throws.
     */
    private static String getFileName(String url, String abi) {
        if(url.endsWith(".zip")) {
            return "thunderbolt-" + SdkVersion.versionString + "-" + abi + ".zip";
        } else if(url.endsWith(".sha1")) {
            return "thunderbolt-" + SdkVersion.versionString + "-" + abi + ".sha1";
        } else {
            throw new RuntimeException("impossible code reached!");
        }
    }

    /**
     * The remote names match the local names from getFileName, which ties the cache files to both
     * version and ABI.
     */
    private static String [] makeDownloadUrls(String abi) {
        String url = SdkVersion.baseUrl + "thunderbolt-" + SdkVersion.versionString + "-" + (abi == null ? getAbi() : abi);
        String zipUrl = url + ".zip";
        String sha1Url = url + ".sha1";
        return new String[] {zipUrl, sha1Url};
    }

    public static String getAbiString() {
        return getAbi();
    }

    private final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    /**
     * Each byte becomes two lowercase hex digits, high nibble first; masking with 0xFF turns byte
     * -91 into 165, giving "a5" instead of a negative index.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the lowercase hex digest, or "" when the algorithm or file cannot be read;
     * comparisons against the .sha1 lines are case-sensitive, so those lines must be lowercase hex
     * too.
     */
    private static String sha1Calc(File file) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if(null == md) return "";
        try {
            FileInputStream fis = new FileInputStream(file);
            byte buffer[] = new byte[4096];
            int read = 0;
            while((read = fis.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }
            if(null != fis) fis.close();
            return bytesToHex(md.digest());
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Hex MD5 of the string's bytes in the platform default charset.
     */
    private static String md5Calc(String msg) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if(null == md) return "";
        md.update(msg.getBytes());

        return bytesToHex(md.digest());
    }

    /**
     * First and second line of the most recently read .sha1 file; they stay null until
     * readSha1File succeeds and are shared by every caller in the process.
     */
    private static String sha1Zip = null;
    private static String sha1So = null;
    private static final String reportUrlBase = "http://mlog.example/c.gif?act=sodownload";

    /**
     * The first line is taken as the zip hash and the second as the library hash; a file with one
     * line leaves sha1So null, so checkThunderSoFile then returns false.
     */
    private static boolean readSha1File(File cacheDir, String abi) {
        String sha1FileName = getFileName("*.sha1", abi);
        File sha1File = new File(cacheDir, sha1FileName);
        if(!sha1File.exists()) return false;
        boolean success = true;

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sha1File)));
            sha1Zip = br.readLine();
            sha1So = br.readLine();
            if(null != br) br.close();
        } catch(Exception e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    private static boolean isZipFileDownloadOk(File cacheDir, String abi) {
        String zipFileName = getFileName("*.zip", abi);
        File zipFile = new File(cacheDir, zipFileName);
        if(!zipFile.exists()) return false;
        return sha1Calc(zipFile).equals(sha1Zip);
    }


    /**
     * Depends on sha1So having been read earlier in this process; before that, equals against null
     * returns false.
     */
    public static boolean checkThunderSoFile(File filesDir) {
        File soDir = new File(filesDir, SO_DIR_NAME);
        if(!soDir.exists()) return false;
        File soFile = new File(soDir, "libthunder.so");
        if(!soFile.exists()) return false;
        return sha1Calc(soFile).equals(sha1So);
    }

    /**
     * API 23 and up ask Process directly; API 21 and 22 compare the primary ABI with the first
     * 64-bit ABI; older releases always yield false.
     */
    public static boolean is64Bit() {
        boolean is64BitRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            is64BitRunning = android.os.Process.is64Bit();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] supported64BitAbis = Build.SUPPORTED_64_BIT_ABIS;
            if (supported64BitAbis.length > 0) {
                is64BitRunning = (Build.CPU_ABI.equals(supported64BitAbis[0]));
            }
        }
        return is64BitRunning;
    }

    /**
     * ARM ABIs are collapsed into the two names the archives use, decided by the running process:
     * on a device whose first ABI is arm64-v8a, a 32-bit process gets armeabi-v7a. Other ABIs such
     * as x86 pass through unchanged.
     */
    public static String getAbi() {
        String abi ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abi = Build.SUPPORTED_ABIS[0];
        } else {
            abi = Build.CPU_ABI;
        }

        if (abi.contains("arm")) {
            if (is64Bit()) {
                abi = "arm64-v8a";
            } else {
                abi = "armeabi-v7a";
            }
        }
        return abi;
    }

    /**
     * Installed means the library and a copy of the .sha1 file exist in files/thunder. Its name
     * carries version and ABI, and unzipAndCleanup writes it only after unzipping, so it marks a
     * finished install for this ABI. Hashes are not rechecked here.
     */
    public static boolean soFilesDownloaded(Context context, String definedAbi) {
        String abi = definedAbi == null ? getAbi() : definedAbi;
        File filesDir = context.getFilesDir();
        File soDir = new File(filesDir, SO_DIR_NAME);
        if(!soDir.exists()) return false;

        String [] sos = new String[] {"libthunder.so"};
        for(String so : sos) {
            File soFile = new File(soDir, so);
            if (!soFile.exists()) return false;
        }

        File sha1File = new File(soDir, getFileName("*.sha1", abi));
        return sha1File.exists();
    }

    /**
     * Guarded by its own monitor; holds callbacks until the running download notifies and clears
     * them.
     */
    private static LinkedList<IThunderLibDownloadStatusCallback> sDownloadObservers = new LinkedList<>();

    /**
     * Creates the target dir, then writes each entry, overwriting existing files. Any exception is
     * rethrown as IOException so callers handle one failure type.
     */
    public static void unzip(String zipFile, String location) throws IOException {
        try {
            File f = new File(location);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    String path = location + File.separator + ze.getName();
                    // skip entries that would be written outside the target directory
                    if (!new File(path).getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)) {
                        Log.e(TAG, "skip zip entry outside target dir " + ze.getName());
                        continue;
                    }
                    if (ze.isDirectory()) {
                        File unzipFile = new File(path);
                        if(!unzipFile.isDirectory()) {
                            unzipFile.mkdirs();
                        }
                    } else {
                        FileOutputStream fout = new FileOutputStream(path, false);
                        try {
                            byte[] buffer = new byte[4096];
                            int read = 0;
                            while ((read = zin.read(buffer)) > 0) {
                                fout.write(buffer, 0, read);
                            }
                            zin.closeEntry();
                        } finally {
                            fout.close();
                        }
                    }
                }
            } finally {
                zin.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unzip exception", e);
            throw new IOException("unzip failed", e);
        }
    }

    /**
     * Deletes only thunderbolt-*.zip and thunderbolt-*.sha1 files directly inside the given dir.
     * It serves both the cache dir and files/thunder, where removing the .sha1 copy makes
     * soFilesDownloaded return false.
     */
    private static void cleanUpDownloadedFiles(File cacheDir) {
        File [] cache_files = cacheDir.listFiles();
        if(null != cache_files) {
            for(File f : cache_files) {
                if(f.getName().startsWith("thunderbolt-")) {
                    if(f.getName().endsWith(".zip") || f.getName().endsWith(".sha1")) {
                        boolean delete = f.delete();
                        if(!delete) {
                            Log.e(TAG, "delete file failed " + f.getAbsolutePath());
                        } else {
                            Log.i(TAG, "delete file ok " + f.getAbsolutePath());
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties files/thunder first so no stale library survives a new install, unzips, then copies
     * the .sha1 file in as the install marker. The cache copies are deleted in the finally block
     * whether or not unzipping succeeded.
     */
    private static boolean unzipAndCleanup(File cacheDir, File filesDir, String abi) {
        String zipFileName = getFileName("*.zip", abi);
        File zipFile = new File(cacheDir, zipFileName);
        if(!zipFile.exists()) return false;

        String sha1FileName = getFileName("*.sha1", abi);
        File sha1File = new File(cacheDir, sha1FileName);
        if(!sha1File.exists()) return false;

        File soDir = new File(filesDir, SO_DIR_NAME);
        boolean mkdir ;
        if(soDir.exists()) {
            File [] so_files = soDir.listFiles();
            if(null != so_files) {
                for(File f : so_files) {
                    boolean delete = f.delete();
                    if(!delete) {
                        Log.e(TAG, "delete file failed " + f.getAbsolutePath());
                    }
                }
            }
        } else  {
            mkdir = soDir.mkdir();
            if(!mkdir) {
                Log.e(TAG, "mkdir failed " + soDir.getAbsolutePath());
            }
        }

        // Catches both a failed mkdir and an earlier listing that left no directory.
        if(!soDir.exists()) {
            Log.e(TAG, "mkdir so so files failed");
            return false;
        }
        try {
            unzip(zipFile.getAbsolutePath(), soDir.getAbsolutePath());
            copyFile(sha1File, new File(soDir, sha1FileName));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            cleanUpDownloadedFiles(cacheDir);
        }
        return true;
    }

    /**
     * Errors are logged only; the caller gets no failure signal.
     */
    private static void copyFile(File fromFile, File toFile) {
        try {
            FileInputStream fis = new FileInputStream(fromFile);
            FileOutputStream fos = new FileOutputStream(toFile);
            byte [] buffer = new byte[512];
            int read = 0;
            while((read = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, read);
            }
            fis.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * toString yields the query parameters appended to the report URL, e.g.
     * "&abi=arm64-v8a&retry=0&dotm=1200&succm=900&unzip=150&err=-200-200&res=0". dotm covers all
     * downloads in milliseconds, and unzip covers unzipping plus the library check.
     */
    private static class DownloadStats {
        public String abi;
        public int retry;
        public long dotm;
        public long succm;
        public long unzip;
        public String err = "";
        public int res;//-1:zip download failed. -2:sha1 download failed. -3:zip check failed. -4:so check failed. 0:success.
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("&abi=").append(abi)
            .append("&retry=").append(retry)
            .append("&dotm=").append(dotm)
            .append("&succm=").append(succm)
            .append("&unzip=").append(unzip)
            .append("&err=").append(err)
            .append("&res=").append(res);
            return sb.toString();
        }
    }

    /**
     * Builds the device part of the report query: a seconds timestamp sent as both time and ts, a
     * key that is the MD5 hex of fixed text around that timestamp, the URL-encoded
     * brand-device-product string, the SDK level and the SDK version.
     */
    private static String getDeviceInfo() {
        String ret = "";
        String now = "" + (System.currentTimeMillis() / 1000);
        ret += "&time=" + now;
        String k = md5Calc("sodownload" + now + "REPORT_KEY_SALT");
        ret += "&key=" + k;
        ret += "&ts=" + now;
        String ph = Build.BRAND + "-" + Build.DEVICE + "-" + Build.PRODUCT;
        String encoded = URLEncoder.encode(ph);
        ret += "&ph=" + encoded;
        ret += "&os=" + Build.VERSION.SDK_INT;
        ret += "&ver=" + SdkVersion.versionString;
        return ret;
    }

    /**
     * Returns true only on HTTP 200; a bad URL or an IOException yields false, which makes
     * reportStats try again.
     */
    private static boolean reportDownloadStats(DownloadStats stats) {
        if(null == stats) return false;
        boolean ret = false;
        String reportUrl = reportUrlBase + getDeviceInfo() + stats.toString();
        URL url = null;
        try {
            url = new URL(reportUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if(null == url) {
            Log.e(TAG, "report url failed!");
            return false;
        }
        HttpURLConnection urlConnection = null;
        int code = 0;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(6000);
            urlConnection.connect();
            code = urlConnection.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK) ret = true;

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "open connection except!");
        }
        //ignore any exception occurred.
        return ret;
    }

}
