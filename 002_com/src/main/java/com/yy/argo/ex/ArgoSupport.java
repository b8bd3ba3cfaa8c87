/*
 * Java-side helpers for the native argo library: a persistent client id, per-module configuration
 * saved in shared preferences, JSON building and parsing for config queries, and an HTTP POST
 * whose outcome goes back through the native queryCallback. Configs are saved by storeConfigs as a
 * one-element JSON array holding one flat object, which is the shape loadConfigs reads back. post
 * runs on a lazily created pool of five threads, collects the status and body into a map, and
 * posts that map to the main looper so queryCallback always runs on the main thread. clientId and
 * the thread pool are static state, each created on first use under the class lock.
 */
package com.yy.argo.ex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ArgoSupport {

    public static final String TAG = "ArgoSupport";

    /**
     * The id is cached in clientId after the first call, so shared preferences are read at most
     * once per process. On a first run a random UUID is written with apply, which saves in the
     * background; synchronized keeps concurrent first callers from making two ids.
     */
    public static synchronized String getClientId(Context context) {
        if (clientId == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("libargo",
                    Context.MODE_PRIVATE);
            clientId = sharedPreferences.getString("clientid", null);
            if (clientId == null) {
                clientId = UUID.randomUUID().toString();
                sharedPreferences.edit().putString("clientid", clientId).apply();
            }
        }
        return clientId;
    }

    public static void storeConfigs(final Context context, final String module, final Map<String,
            String> config) {

        Log.i(TAG, String.format("storeConfigs>, module = %s", module));

        // All entries go into a single JSONObject wrapped in a one-element array. An entry whose
        // put throws JSONException is logged and skipped, and the rest are still stored.
        JSONArray jsonArray = new JSONArray();
        Iterator<Map.Entry<String, String>> iterator = config.entrySet().iterator();
        JSONObject object = new JSONObject();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            try {
                object.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                Log.d(TAG,"StoreConfigs error");
            }
        }
        jsonArray.put(object);

        storeConfigsImpl(context, module, jsonArray);
    }

    private static void storeConfigsImpl(final Context context, final String module, final JSONArray jsonArray) {

        Log.i(TAG, String.format("storeConfigs>>, module = %s", module));

        // The write runs on a new thread with commit, so storeConfigs returns before the data is
        // saved, and a loadConfigs called right after may still see the previous value.
        Runnable runnable = new Runnable() {
            public void run() {

                Log.i(TAG, String.format("storeConfigs>>>, module = %s", module));

                SharedPreferences sp = context.getSharedPreferences(SHAREPREFERENCE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(module, jsonArray.toString());
                editor.commit();
            }
        };
        new Thread(runnable).start();
    }

    public static Map<String, String> loadConfigs(Context context, String module) {

        Log.i(TAG, String.format("loadConfigs(), module = %s", module));

        try {
            SharedPreferences sp = context.getSharedPreferences(SHAREPREFERENCE, Context.MODE_PRIVATE);
            // A module that was never stored gives the empty default, which does not parse as an
            // array; the JSONException is caught below and an empty map is returned.
            String result = sp.getString(module, "");

            JSONArray array = new JSONArray(result);
            Map<String, String> datas = new HashMap<>(array.length());

            for (int i = 0; i < array.length(); i++) {
                JSONObject itemObject = array.getJSONObject(i);

                JSONArray names = itemObject.names();
                if (names != null) {
                    for (int j = 0; j < names.length(); j++) {
                        String name = names.getString(j);
                        String value = itemObject.getString(name);
                        // Objects are merged in array order, so a name repeated in a later object
                        // overwrites the earlier value.
                        datas.put(name, value);
                    }
                }
            }

            return datas;

        } catch (JSONException e) {
            Log.d(TAG,String.format("loadConfigs error, e = %s", e.toString()));
        }

        return new HashMap<>(0);
    }

    /**
     * Builds {"scope":"all","module":module,"profiles":{...}}; for example module "m" with
     * profiles {os=android} gives scope all, module m and profiles {"os":"android"}.
     */
    public static String parseRequestBody(String module, Map<String, String> profiles) {

        // Create request body json object
        JSONObject o = new JSONObject(
                new HashMap<String, Object>(3) {
                    {put("scope", "all");
                        put("module", module);
                        put("profiles", new JSONObject(profiles)); }});

        return o.toString();
    }

    /**
     * Either the flat config map or a one-entry map under the key "Error" is returned, and the
     * first failed check decides the message. Each configs element must itself be an array whose
     * index 2 is the key and index 3 the value, so {"code":"0","configs":[["a","b","k","v"]]}
     * gives {k=v}.
     */
    public static Map<String, String> parseModule(String response) {
        Map<String, String> errorConfigs = new HashMap<String, String>(1);
        if(response.isEmpty()){
            errorConfigs.put("Error", "Response null exception!");
            return errorConfigs;
        }

        //Init jsonobject
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(response);
        } catch (JSONException e) {
            errorConfigs.put("Error", "Init parsing error");
            return errorConfigs;
        }

        //Parsing configs array
        if (!respObj.has(CONFIG_CONFIGS)) {
            errorConfigs.put("Error", "Parsing configs error");
            return errorConfigs;
        }

        //Parsing Code
        if (!respObj.has(CONFIG_CODE)) {
            errorConfigs.put("Error", "Parsing code error");
            return errorConfigs;
        }

        try {
            // getString turns a numeric code into text, so both "0" and 0 pass this check.
            if (!respObj.getString(CONFIG_CODE).equals(CONFIG_SUCCESS_CODE)) {
                errorConfigs.put("Error", "Parsing code value error");
                return errorConfigs;
            }
        }catch (JSONException e){
            errorConfigs.put("Error", "Parsing code value exception!");
            return errorConfigs;
        }

        //Parse configs
        JSONArray configsArray;
        try{
            configsArray = respObj.getJSONArray(CONFIG_CONFIGS);
        }catch (JSONException e) {
            errorConfigs.put("Error", "Parsing configs value exception!");
            return errorConfigs;
        }

        //Assemble the configs map
        Map<String, String> configs = new HashMap<String, String>(configsArray.length());

        for (int i = 0; i < configsArray.length(); ++i) {
            JSONArray item;
            try {
                // One bad element aborts the whole parse and drops the entries already collected.
                item = configsArray.getJSONArray(i);
            }catch (JSONException e) {
                errorConfigs.put("Error", "Parsing configs array value exception!");
                return errorConfigs;
            }

            try{
                configs.put(item.getString(2), item.getString(3));
            }catch (JSONException e) {
                errorConfigs.put("Error", "Parsing configs array string value exception!");
                return errorConfigs;
            }
        }

        return configs;
    }

    public static void stop() {
        Log.d(TAG, "Stop Argo");
    }

    // Do post request
    public static void post(final Context context, final String traceId, final String urlString,
                            final Map<String,String> headers, final String content) {
        // Tasks beyond five running requests wait in the pool's unbounded queue instead of being
        // rejected.
        final ExecutorService exec = ArgoSupport.getCachedThreadPool();

        exec.execute(new Runnable() {
            @Override
            public void run() {

                Map<String, String> result = new HashMap<String, String>(2);

                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    boolean bIsHttps = urlString.startsWith("https");

                    conn.setRequestMethod("POST");//set request method
                    conn.setReadTimeout(6000);//set read timeout
                    conn.setConnectTimeout(10000);//set connection timeout
                    // Output must be enabled before getOutputStream can send the request body.
                    conn.setDoOutput(true);

                    //set request header
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        String mapKey = entry.getKey();
                        String mapValue = entry.getValue();
                        conn.setRequestProperty(mapKey, mapValue);
                    }

                    //post request body
                    OutputStream out = conn.getOutputStream();
                    // getBytes uses the platform default charset.
                    out.write(content.getBytes());
                    out.flush();
                    out.close();

                    //get response content
                    int responseCode = conn.getResponseCode();
                    result.put("code", String.valueOf(responseCode));

                    // Only 200 reads the normal stream. Any other status reads the error stream, or
                    // the normal one when it has none (below 400), and its code is still reported.
                    if (responseCode == SUCCESSCODE) {
                        InputStream is = conn.getInputStream();
                        result.put("resp", getStringFromInputStream(is));
                    } else {
                        InputStream is = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
                        result.put("resp", getStringFromInputStream(is));
                    }

                    // The result is handed over through the main looper, so queryCallback never
                    // runs on a pool thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            queryCallback(traceId, result);
                        }
                    };
                    mainHandler.post(myRunnable);
                } catch (Throwable t) {
                    // Any failure, from a malformed URL or a timeout to a read error inside
                    // getStringFromInputStream, overwrites the code with -1000 and reports the
                    // exception message.
                    result.put("code", "-1000");
                    String message = t.getMessage();
                    if (message == null) {
                        message = "Unknown HTTP exception";
                    }

                    result.put("resp", message);

                    // Wrap callback
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            queryCallback(traceId, result);
                        }
                    };
                    mainHandler.post(myRunnable);
                }finally {
                    // Runs after the callback has been posted; the posted runnable only reads the
                    // result map, which is fully filled by then.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }

    private native static void queryCallback(String traceId, Map<String, String> result);

    /**
     * Reads to end of stream in 1024-byte chunks, closes the input and decodes with the default
     * charset. An IOException thrown mid-read propagates to the caller.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
        is.close();
        String state = os.toString();
        os.close();
        return state;
    }

    /**
     * Created at most once. Core and maximum sizes are both five and the queue is unbounded, so
     * the pool never grows past five threads; the zero keep-alive has no effect because core
     * threads do not time out.
     */
    private static synchronized ExecutorService getCachedThreadPool(){
        if(cachedThreadPool == null){
            ThreadFactory namedThreadFactory = new DefaultThreadFactory(Thread.NORM_PRIORITY, "argo-pool-d-");
            cachedThreadPool = new ThreadPoolExecutor(THREADSIZE, THREADSIZE,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    namedThreadFactory);
        }

        return cachedThreadPool;
    }

    /**
     * Cache for getClientId; null until its first call.
     */
    private static String clientId = null;
    /**
     * This preferences file holds configs and is separate from the "libargo" file that holds the
     * client id.
     */
    private static final String SHAREPREFERENCE = "ARGO_PREFRENCE";
    private static final String CONFIG_CODE = "code";
    private static final String CONFIG_CONFIGS = "configs";
    /**
     * Compared as a string against the response's code field.
     */
    private static final String CONFIG_SUCCESS_CODE = "0";
    /**
     * HTTP status whose body is read from the normal input stream.
     */
    private static final int SUCCESSCODE = 200;
    private static final int FIRST_NUMBER = 1;
    private static final int THREADSIZE = 5;
    private static ExecutorService cachedThreadPool;


    /**
     * Names threads prefix, pool number, "-thread-", thread number; the only pool here gets
     * argo-pool-d-1-thread-1, argo-pool-d-1-thread-2 and so on.
     */
    private static class DefaultThreadFactory implements ThreadFactory {
        /**
         * Shared by all factories and counts factory instances from one.
         */
        private static final AtomicInteger POOLNUMBER = new AtomicInteger(FIRST_NUMBER);
        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(FIRST_NUMBER);
        private final String namePrefix;
        private final int threadPriority;

        DefaultThreadFactory(int threadPriority, String threadNamePrefix) {
            this.threadPriority = threadPriority;
            // The group comes from whichever thread first calls post, since the factory is built
            // inside that call.
            group = Thread.currentThread().getThreadGroup();
            namePrefix = threadNamePrefix + POOLNUMBER.getAndIncrement() + "-thread-";
        }

        public Thread newThread(Runnable r) {
            // A stack size of zero means the platform default is used.
            Thread t = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // New threads inherit daemon status from their creator, so it is cleared here to keep
            // pool threads non-daemon.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            t.setPriority(threadPriority); //sets the priority of this thread
            return t;
        }
    }
}
