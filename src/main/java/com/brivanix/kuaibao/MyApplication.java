package com.brivanix.kuaibao;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.util.AppHelper;
import app.channel.ApkChannelManager;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import app.model.AuthToken;
import app.model.UserProfile;
import app.media.cache.UserCache;
import app.security.AppSettings;
import app.security.LoadException;
import app.notice.NoticeSync;
import app.download.model.TransferManager;
import app.image.AvatarImageLoader;
import app.init.StartupTask;
import app.storage.ExecutorHolder;
import app.util2.AppUtils;
import app.json.JsonUtil;
import app.core.AppContext;
import app.core.Logger;
import app.core.main.common.AppStateMonitor;
import app.core.storage.StorageRegistry;
import app.core.wifi.common.WifiEnv;
import app.core.wifi.config.WifiConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.PeerConnectionFactory;

/**
 * Application entry point, created once per process. Most setup runs only in the main process; the
 * WebRTC initialization at the end runs in every process.
 */
public class MyApplication extends Application {
    @Override
    public void onLowMemory() {
        if (AvatarImageLoader.cache != null) {
            AvatarImageLoader.cache.evictAll();
        }
        super.onLowMemory();
    }


    @Override
    public void onTrimMemory(int level) {
        if (AvatarImageLoader.cache != null) {
            AvatarImageLoader.cache.evictAll();
        }
        super.onTrimMemory(level);
    }

    @Override
    public void onCreate() {
        // init AppContext
        AppContext appContext = AppContext.instance;
        // The AppContext instance is read before super.onCreate, but its context is only used
        // after AppContext.init(this).
        super.onCreate();
        AppContext.init(this);
        final Context context = appContext.context;
        // Logging stays off unless "log_enabled" in "pref_app" has been set to true.
        AppUtils.setupLogging(context, AppUtils.getBoolPref(context, "pref_app", "log_enabled", false));
        // Installed early so failures in the rest of startup are logged. The process then ends
        // with status 0.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Logger.error("MyApplication", "ERROR: thread name=" + thread.getName() + "; id=" + thread.getId(), throwable);
                throwable.printStackTrace();
                System.exit(0);
            }
        });
        new AppStateMonitor(this) {
        };

        if (Logger.isEnabled()) {
            Logger.info("MyApplication", "GIT_HASH=5591306c; BUILD_TIME=2021-09-10 08:29");
            Logger.info("MyApplication", "Mobile manufacture=" + Build.MANUFACTURER + "; brand=" + Build.BRAND + "; model=" + Build.MODEL + "; version=" + Build.VERSION.SDK_INT + "; release=" + Build.VERSION.RELEASE);

            DisplayMetrics dm = getResources().getDisplayMetrics();
            Logger.info("MyApplication", "screen density=" + dm.density + "; width=" + dm.widthPixels + "; height=" + dm.heightPixels);
        }


        PackageManager pm = appContext.context.getPackageManager();
        final String pkgName = appContext.context.getPackageName();
        String processName = null;

        // Uses the process of the package's MAIN activity, or the package name if none resolves or
        // its name is empty. Comparing that with the current process limits setup to one process.
        Intent it = new Intent(Intent.ACTION_MAIN).setPackage(pkgName);
        ResolveInfo ri = pm.resolveActivity(it, PackageManager.GET_RESOLVED_FILTER);

        if (ri != null) {
            if (ri.activityInfo != null) {
                processName = ri.activityInfo.processName;
            }
        }

        processName = !TextUtils.isEmpty(processName) ? processName : pkgName;

        // only execute init job in main process.
        if (processName.equals(AppContext.getProcessName())) {
            SharedPreferences sp = getSharedPreferences("pref_app", Context.MODE_PRIVATE);

            // A stored v_code below 14 clears every "pref_app" entry, including the saved cookie,
            // and deletes the "u" + user id database. Writing 20 afterwards makes this wipe run
            // once per upgraded install.
            int vc = sp.getInt("v_code", 0);
            if (vc < 14) {
                sp.edit().clear().apply();

                if (!UserProfile.currentUid.isEmpty()) {
                    deleteDatabase("u" + UserProfile.currentUid);
                }
            }
            if (vc < 20) {
                AppUtils.putIntPref(this, "pref_app", "v_code", 20);
            }
            AppHelper.applySavedLanguage(this);

            // init account
            Logger.info("IMManager", "init =" + UserCache.instance);
            Context context1 = appContext.context;
            // The session is restored from the "cookie" JSON only when no user id is cached. A
            // missing or unparseable cookie leaves the user logged out.
            if (UserProfile.currentUid.isEmpty()) {
                String cookie = AppUtils.getStringPref(context1, "pref_app", "cookie", null);
                if (!TextUtils.isEmpty(cookie)) {
                    AuthToken token = JsonUtil.fromJson(cookie, AuthToken.class);
                    if (token != null) {
                        Logger.info("UserModel", "init user token");
                        UserProfile.currentUid = token.userId;
                        UserProfile.accessKey = token.access_key;
                        UserCache.setToken(token);
                    }
                }
            }
            String channel;
            // The channel is cached in AppSettings.channel, so the package is scanned at most once
            // per process. Every failure path below yields "a00002".
            if (!TextUtils.isEmpty(AppSettings.channel)) {
                channel = AppSettings.channel;
            } else {
                byte[] data = AppSettings.encodedKey;
                ApplicationInfo ai = getApplicationInfo();
                // Package path falls back from sourceDir to publicSourceDir to
                // getPackageCodePath().
                String packagePath = ai.sourceDir;
                if (packagePath == null) {
                    packagePath = ai.publicSourceDir;
                }
                if (packagePath == null) {
                    packagePath = getPackageCodePath();
                }
                if (packagePath == null) {
                    channel = AppSettings.channel = "a00002";
                } else {
                    FileChannel fileChannel = null;
                    RandomAccessFile randomAccessFile = null;
                    Map<Integer, ByteBuffer> ret = null;
                    // An IOException or LoadException leaves ret null, which leads to the default
                    // channel. The channel and file are closed either way.
                    try {
                        try {
                            randomAccessFile = new RandomAccessFile(new File(packagePath), "r");
                            fileChannel = randomAccessFile.getChannel();
                            ByteBuffer byteBuffer = AppUtils.findSigningBlockByScan(fileChannel).first;
                            ret = AppUtils.parseSigningBlockEntries(byteBuffer);
                        } catch (IOException e) {
                            // ignore
                        } finally {
                            if (fileChannel != null) {
                                try {
                                    fileChannel.close();
                                } catch (IOException e) {
                                    // ignore
                                }
                            }
                            if (randomAccessFile != null) {
                                try {
                                    randomAccessFile.close();
                                } catch (IOException e) {
                                    // ignore
                                }
                            }
                        }
                    } catch (LoadException e) {
                        // ignore
                    }
                    byte[] channelBlock = null;
                    if (ret != null) {
                        // id of the channel entry
                        ByteBuffer id_channel = ret.get(ApkChannelManager.CHANNEL_BLOCK_ID);
                        if (id_channel != null) {
                            // Copies only the bytes between position and limit, shifted by
                            // arrayOffset, because the buffer may be a view into a larger array.
                            byte[] array = id_channel.array();
                            int arrayOffset = id_channel.arrayOffset();
                            channelBlock = Arrays.copyOfRange(array, id_channel.position() + arrayOffset, id_channel.limit() + arrayOffset);
                        }
                    }
                    // Blocks shorter than 20 bytes are rejected before any indexing.
                    if (channelBlock == null || channelBlock.length < 20) {
                        channel = AppSettings.channel = "a00002";
                    } else {
                        // checksum of the block must be zero
                        int sum = 0;
                        // From index 2 on, bytes are packed little-endian into 32-bit words and
                        // summed with int wraparound. For example, bytes 01 00 00 00 at indexes
                        // 2..5 add 1. The total must wrap to exactly 0.
                        for (int i = 2, j = 0; i < channelBlock.length; i++, j++) {
                            sum += ((channelBlock[i] & 0xff) << ((j % 4) * 8));
                        }
                        if (sum != 0) {
                            channel = AppSettings.channel = "a00002";
                        } else {
                            // check key
                            boolean fail = false;
                            // The key must fit within the block after offset 6 before it is
                            // compared byte by byte, so the loop cannot overrun.
                            if (data.length > channelBlock.length - 6) {
                                fail = true;
                            } else {
                                for (int i = 0, j = 6; i < data.length; i++, j++) {
                                    if (data[i] != channelBlock[j]) {
                                        fail = true;
                                        break;
                                    }
                                }
                            }
                            if (fail) {
                                channel = AppSettings.channel = "a00002";
                            } else {
                                // parse channel
                                try {
                                    // The text after the key is UTF-8 and split on ";". The first
                                    // "c=" entry wins, so "x=1;c=abc" gives "abc". "c=" with
                                    // nothing after it gives an empty channel.
                                    int i = data.length + 6;
                                    String str = new String(channelBlock, i, channelBlock.length - i, "UTF-8");
                                    String[] pairs = str.split(";");
                                    channel = AppSettings.channel = "a00002";
                                    for (String s : pairs) {
                                        if (s.startsWith("c=")) {
                                            channel = s.substring(2);
                                            AppSettings.channel = channel;
                                            break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    channel = AppSettings.channel = "a00002";
                                }
                            }
                        }
                    }
                }
                // channel a10002 marks the Huawei build
                AppSettings.huaweiChannel = "a10002".equalsIgnoreCase(channel);
                if (Logger.isEnabled()) {
                    Logger.info("ChannelReader", "getChannel channel=" + AppSettings.channel + "; isFromHuawei=" + AppSettings.huaweiChannel);
                }
            }


            Logger.info("MyApplication", "channel=" + channel);
            // The analytics SDK receives the channel resolved above, so channel reading must come
            // first. Page views are reported manually.
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, null);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL);
            MobclickAgent.setCatchUncaughtExceptions(true);

            Context mContext = getApplicationContext();
            WifiEnv.context = mContext.getApplicationContext();
            WifiManager manager = (WifiManager) WifiEnv.context.getSystemService(Context.WIFI_SERVICE);

            int wifimode = WifiConfig.mode;
            try {
                // probe Wi-Fi Direct support
                WifiEnv.context.getPackageManager().hasSystemFeature("android.hardware.wifi.direct");
            } catch (Throwable err) {
            }

            TransferManager.init(getApplicationContext());

            // Errors as well as exceptions from submitting StartupTask are only printed, so the
            // rest of startup still runs.
            try {
                ExecutorHolder.INSTANCE.getExecutor().execute(StartupTask.INSTANCE);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            StorageRegistry.getInstance().init();

            NoticeSync.syncIfDue();
        }

        // WebRTC is initialized on its own background thread, off the main thread, and in every
        // process; the thread ends once that is done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(MyApplication.this.getApplicationContext())
                        .setEnableInternalTracer(true)
                        .createInitializationOptions());
            }
        });
        executor.shutdown();


    }


    public final static int ZERO = 0x0;
}
