/*
 * Reads package details and icons straight from APK archive files on disk, not from installed
 * packages. getInstance lazily builds one shared loader from AppContext.context. Its constructor
 * keeps the PackageManager, the current DisplayMetrics and Configuration, and a reflectively found
 * AssetManager constructor that loadApkIcon's fallback path needs. loadApkIcon first asks
 * PackageManager for the icon and builds a private Resources over the archive only when that
 * yields no drawable, converting results with drawableToBitmap. getPackageInfo drives the hidden
 * PackageParser through reflection, probing several method signatures, and switches to
 * getPackageArchiveInfo whenever a step throws.
 */
package app.download.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.ArraySet;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppContext;
import app.core.Logger;
import app.util2.AppUtils;

public class ApkInfoLoader
{

    /**
     * Set only by getInstance, which creates it on the first call and hands back the same object
     * afterwards.
     */
    public static ApkInfoLoader instance;
    /**
     * Taken from the context's resources at construction; together with displayMetrics it forms
     * the last two arguments of the reflective Resources constructor in loadApkIcon.
     */
    public final Configuration configuration;
    public final DisplayMetrics displayMetrics;
    public final PackageManager packageManager;
    public Resources resources;
    /**
     * Slot 0 is left null while slots 1 and 2 receive the metrics and configuration, in the same
     * order as ctorParamTypes.
     */
    public Object[] resourcesArgs;
    public Object[] singleArgs;
    public SharedPreferences prefs;
    /**
     * Public no-argument constructor of AssetManager; it stays null if the lookup in the
     * constructor throws, and the fallback in loadApkIcon then fails inside its try block and
     * returns null.
     */
    public Constructor assetManagerCtor;
    /**
     * Parameter types (AssetManager, the metrics class, the configuration class) of the Resources
     * constructor; null when the reflective lookup fails before it is filled.
     */
    public Class[] ctorParamTypes;

    public ApkInfoLoader(Context context){
        // Allocated before the reflection block, so both arrays are non-null even when that block
        // throws.
        resourcesArgs = new Object[3];
        singleArgs = new Object[1];
        packageManager = context.getPackageManager();
        resources = context.getResources();
        displayMetrics = resources.getDisplayMetrics();
        configuration = resources.getConfiguration();
        Class displayMetricsClass = displayMetrics.getClass();
        Class configurationClass = configuration.getClass();
        Class resourcesClass = resources.getClass();
        // The preferences file pkginfos is opened from AppContext.context, not from the context
        // argument.
        prefs = AppContext.context.getSharedPreferences("pkginfos", Context.MODE_PRIVATE);
        // Any reflection failure is swallowed; fields assigned before the throwing line keep their
        // values and the rest stay as set above.
        try{
            Class assetManagerClass = Class.forName("android.content.res.AssetManager");
            assetManagerCtor = assetManagerClass.getConstructor();
            // The result is not kept; a missing addAssetPath throws here, before ctorParamTypes is
            // filled.
            assetManagerClass.getDeclaredMethod("addAssetPath", String.class);
            ctorParamTypes = new Class[3];
            ctorParamTypes[0] = assetManagerClass;
            ctorParamTypes[1] = displayMetricsClass;
            ctorParamTypes[2] = configurationClass;
            // If no matching Resources constructor exists, this throws and resourcesArgs keeps the
            // empty array allocated at the top of the constructor.
            resourcesClass.getConstructor(ctorParamTypes);
            resourcesArgs = new Object[3];
            resourcesArgs[1] = displayMetrics;
            resourcesArgs[2] = configuration;
        }catch(Exception exception){
        }
    }

    /**
     * A BitmapDrawable hands back its own bitmap. An adaptive icon is flattened by stacking its
     * background under its foreground in a LayerDrawable and drawing that onto a new ARGB_8888
     * bitmap of the layer's intrinsic size. Any other drawable type, or any exception, yields
     * null.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        try {
            if (drawable instanceof BitmapDrawable)
                return ((BitmapDrawable)drawable).getBitmap();
            if (Build.VERSION.SDK_INT >= 26 && drawable instanceof AdaptiveIconDrawable) {
                Drawable drawable1, drawable2;
                if (Build.VERSION.SDK_INT >= 26) {
                    drawable1 = ((AdaptiveIconDrawable)drawable).getBackground();
                } else {
                    drawable1 = null;
                }
                if (Build.VERSION.SDK_INT >= 26) {
                    drawable2 = ((AdaptiveIconDrawable)drawable).getForeground();
                } else {
                    drawable2 = null;
                }
                // Index 0 is drawn first, so the background lands underneath the foreground.
                Drawable[] arrayOfDrawable = new Drawable[2];
                arrayOfDrawable[0] = drawable1;
                arrayOfDrawable[1] = drawable2;
                LayerDrawable layerDrawable = new LayerDrawable(arrayOfDrawable);
                // A drawable without an intrinsic size reports -1 here, which makes createBitmap
                // throw; the catch below turns that into null.
                Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                layerDrawable.draw(canvas);
                return bitmap;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls build only one loader; AppContext.context must
     * already be set when the first call happens.
     */
    public static synchronized ApkInfoLoader getInstance(){
        if(instance == null){
            instance = new ApkInfoLoader(AppContext.context);
        }
        return instance;
    }

    /**
     *  获取安装包信息
     */
    public static PackageInfo getArchiveInfo(Context context, String filePath){
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Requests activities and meta-data; the result stays null when the archive cannot be
            // parsed or any exception is raised, so callers must handle null.
            pi = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        }catch (Exception e){
        }
        return pi;
    }

    /**
     * 加载图标
     */
    public Bitmap loadApkIcon(String apkFile){
        try{
            PackageInfo pkginfo = packageManager.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
            // A null result means the file could not be parsed as a package, and the method stops
            // at once.
            if(pkginfo == null) return null;
            ApplicationInfo appinfo = pkginfo.applicationInfo;
            // Points the application info at the archive so the icon is resolved from the
            // archive's own resources.
            appinfo.publicSourceDir = apkFile;
            Drawable drawable = packageManager.getApplicationIcon(appinfo);
            if(drawable != null){
                // An icon that is neither a BitmapDrawable nor an adaptive icon converts to null,
                // and that null is returned without trying the fallback below.
                return drawableToBitmap(drawable);
            }
            // Fallback: build an AssetManager over the archive reflectively, wrap it in a
            // Resources with the current metrics and configuration, and load the icon by its
            // resource id.
            String PATH_AssetManager = "android.content.res.AssetManager";
            Class assetMagCls = Class.forName(PATH_AssetManager);
            Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod("addAssetPath", String.class);
            Class resCls = resources.getClass();
            Class resArgs[] = new Class[]{assetMagCls, displayMetrics.getClass(), configuration.getClass()};
            Constructor resCt = resCls.getConstructor(resArgs);
            // Throws NullPointerException when the constructor lookup failed at construction; the
            // catch below logs it and null is returned.
            Object assetMag = assetManagerCtor.newInstance();
            assetMag_addAssetPathMtd.invoke(assetMag, apkFile);
            Object argObjs[] = new Object[]{assetMag, displayMetrics, configuration};
            Resources res = (Resources)resCt.newInstance(argObjs);
            // An icon id of 0 names no resource, so nothing is loaded and null is returned.
            if(appinfo.icon != 0){
                // The cast throws ClassCastException for any other drawable type; that is caught
                // and logged.
                BitmapDrawable drawable1 = (BitmapDrawable)res.getDrawable(appinfo.icon);
                return drawableToBitmap(drawable1);
            }
        }catch(Exception e){
            Logger.error("Donald", "load apk icon", e);
        }catch(OutOfMemoryError e){
            Logger.warn("Donald", "outofmemory");
        }
        return null;
    }

    /**
     * Parses the archive with PackageParser via reflection, adapting to whichever constructor,
     * parsePackage and generatePackageInfo signatures the running platform offers, then builds a
     * PackageInfo for the given flags. Any exception makes it return
     * PackageManager.getPackageArchiveInfo instead, while a null parse result returns null without
     * that fallback.
     */
    @TargetApi(value=23)
    public PackageInfo getPackageInfo(String apkFile, int flags){
        try{
            boolean stringPara = true;
            Method parseMtd = null;
            Class packageParserType = Class.forName("android.content.pm.PackageParser");
            Class[] classArr = packageParserType.getDeclaredClasses();
            Class packageMtdType = null;
            // The nested Package class is matched by its full name because its type is needed for
            // the collectCertificates and generatePackageInfo lookups; if no class matches,
            // packageMtdType stays null.
            for(Class classType : classArr){
                if(classType.getName().compareTo("android.content.pm.PackageParser$Package") == 0){
                    packageMtdType = classType;
                    break;
                }
            }
            Constructor packageParseCounstructor = null;
            // The constructor taking the archive path is tried first; stringPara records which
            // form exists, so the matching newInstance call is made later.
            try{
                packageParseCounstructor = packageParserType.getConstructor(String.class);
            }catch(NoSuchMethodException nme){
                stringPara = false;
                packageParseCounstructor = packageParserType.getConstructor();
            }catch(SecurityException sce){
                sce.printStackTrace();
            }

            boolean oldPara = false;
            // oldPara becomes true only when just the two-argument parsePackage(File, int) exists,
            // which changes the arguments used at the parse call.
            try{
                parseMtd = packageParserType.getDeclaredMethod("parsePackage", File.class, String.class, DisplayMetrics.class, int.class);
                oldPara = false;
            }catch(NoSuchMethodException e){
                parseMtd = packageParserType.getDeclaredMethod("parsePackage", File.class, int.class);
                oldPara = true;
            }catch(SecurityException e){
                e.printStackTrace();
            }
            Method collectCertMtd = packageParserType.getDeclaredMethod("collectCertificates", packageMtdType, int.class);
            boolean newGeneratePkg = true;
            Method generateMtd = null;
            // Probes the generatePackageInfo signatures in turn: five arguments first, then seven
            // arguments ending in a Set, HashSet or ArraySet plus PackageUserState. newGeneratePkg
            // ends false only for the five-argument form, which selects the short invoke below. If
            // none matches, the last lookup's NoSuchMethodException reaches the outer catch.
            try{
                Class[] partypes = new Class[]{packageMtdType, int[].class, int.class, long.class, long.class};
                generateMtd = packageParserType.getDeclaredMethod("generatePackageInfo", partypes);
                newGeneratePkg = false;
            }catch(NoSuchMethodException nsme){
                try{
                    Class[] partypes = new Class[]{packageMtdType, int[].class, int.class, long.class, long.class, Set.class, Class.forName("android.content.pm.PackageUserState")};
                    generateMtd = packageParserType.getDeclaredMethod("generatePackageInfo", partypes);
                }catch(NoSuchMethodException nsme1){
                    try{
                        Class[] partypes = new Class[]{packageMtdType, int[].class, int.class, long.class, long.class, HashSet.class, Class.forName("android.content.pm.PackageUserState")};
                        generateMtd = packageParserType.getDeclaredMethod("generatePackageInfo", partypes);
                    }catch(NoSuchMethodException nsme2){
                        Class[] partypes = new Class[]{packageMtdType, int[].class, int.class, long.class, long.class, ArraySet.class, Class.forName("android.content.pm.PackageUserState")};
                        generateMtd = packageParserType.getDeclaredMethod("generatePackageInfo", partypes);
                    }
                }
            }catch(SecurityException se){
                // generateMtd stays null on this path, so setAccessible below throws and the
                // fallback is used.
                se.printStackTrace();
                newGeneratePkg = false;
            }
            // setAccessible lets non-public members be invoked; a member left null by a failed
            // lookup throws here instead.
            packageParseCounstructor.setAccessible(true);
            parseMtd.setAccessible(true);
            collectCertMtd.setAccessible(true);
            generateMtd.setAccessible(true);
            Object pkgParser = null;
            if(stringPara){
                pkgParser = packageParseCounstructor.newInstance(apkFile);
            }else{
                pkgParser = packageParseCounstructor.newInstance();
            }
            Object pkg = null;
            // Default metrics are used for parsing rather than the device metrics held in
            // displayMetrics.
            DisplayMetrics metrics = new DisplayMetrics();
            metrics.setToDefaults();
            File apkFromFile = AppUtils.resolveFile(apkFile);
            // The two-argument form gets the File and flags 0; the four-argument form also gets
            // the path string and the default metrics.
            if(oldPara){
                pkg = parseMtd.invoke(pkgParser, apkFromFile, 0);
            }else{
                pkg = parseMtd.invoke(pkgParser, apkFromFile, apkFile, metrics, 0);
            }

            // A null parse result returns null directly; the PackageManager fallback happens only
            // for exceptions.
            if(pkg == null) return null;
            // Certificates are collected only when the caller includes GET_SIGNATURES in flags.
            if((flags & PackageManager.GET_SIGNATURES) != 0){
                collectCertMtd.invoke(pkgParser, pkg, 0);
            }

            Object userstate = null;
            if(newGeneratePkg){
                Class pkgUserStateCls = Class.forName("android.content.pm.PackageUserState");
                Constructor pkgUserStateConstruct = pkgUserStateCls.getConstructor();
                userstate = pkgUserStateConstruct.newInstance();
                // Invoked as a static method with a null receiver. The gids and permission set are
                // null, both timestamps are 0, and a freshly constructed default PackageUserState
                // is passed.
                return (PackageInfo)generateMtd.invoke(null, pkg, null, flags, 0, 0, null, userstate);
            }else{
                // The same call for the five-argument signature, without a permission set or user
                // state.
                return (PackageInfo)generateMtd.invoke(null, pkg, null, flags, 0, 0);
            }

        }catch(Exception ex){
            // Every exception lands here, whether it comes from a failed lookup, an invocation
            // error or a bad cast, and the archive is then read through the public PackageManager
            // API with the same flags.
            return packageManager.getPackageArchiveInfo(apkFile, flags);
        }
    }

    /**
     * Value holder for one archive's package name, version, mode, modification time and size.
     */
    public static class ApkInfo{

        public int mode;
        public int versionCode;
        public String versionName;
        public String packageName;
        public long lastModified;
        public long size;


        @Override
        public String toString(){
            // Each field is stored under a one- or two-letter key; for example, packageName a.b
            // and versionCode 3 give "p":"a.b" and "v":3. A null string field is left out, because
            // JSONObject.put with a null value removes the key.
            JSONObject json = new JSONObject();
            try {
                json.put("p", this.packageName);
                json.put("v", this.versionCode);
                json.put("vn", this.versionName);
                json.put("m", this.mode);
                json.put("l", this.lastModified);
                json.put("s", this.size);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return json.toString();
        }

    }

}
