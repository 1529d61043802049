/*
 * Collects device-specific display and hardware facts and applies a few window and clipboard
 * changes to an Activity. The notch queries take a brand string and dispatch on which brand
 * constant it contains. Each branch reads a system setting, a hidden system property, a reflected
 * system class or a framework resource, and reflective or parsing failures are logged and become
 * false or zeros. The cutout methods use the platform DisplayCutout API on Android P and later.
 * They only see a cutout once the Activity's decor view is attached to a window. CPU naming tries
 * /proc/cpuinfo, then the system-property keys in an editable static list, then Build.HARDWARE.
 */
package com.netease.l10.platformsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All members are static, and the only mutable state is the CPU key list, which getCPUName reads
 * on every call.
 */
public class PlatformSDK {
    //用于显示异常信息的TAG字符串
    static final String TAG = "PlatformSDK";

    //判断是否为华为机型
    static final String BRAND_IDENTIFIER_HUAWEI = "huawei";
    //判断是否为小米机型
    static final String BRAND_IDENTIFIER_XIAOMI = "xiaomi";
    //判断是否为VIVO机型
    static final String BRAND_IDENTIFIER_VIVO = "vivo";
    //判断是否为OPPO机型
    static final String BRAND_IDENTIFIER_OPPO = "oppo";
    //判断是否为联想机型
    static final String BRAND_IDENTIFIER_LENOVO = "lenovo";
    //判断是moto机型
    static final String BRAND_IDENTIFIER_MOTO = "motorola";


    //查询CPU型号的系统属性Key列表。如果该列表中的Key均查询不到结果，那么返回Build.HARDWARE
    private static List<String> s_CPUIdentifyKeys = new ArrayList<String>() {{
        // getCPUName tries these keys in list order. addCPUIndentifyKey appends after them, and
        // removeCPUIndentifyKey can drop them.
        add("ro.mediatek.platform");add("ro.chipname");
    }};


    /**
     * Matching uses String.contains, which is case-sensitive, so brand must contain a constant's
     * lowercase text. A setting counts as on only when it equals 1, and a missing setting reads as
     * the default 0, so false. Any brand other than the first two constants returns false.
     */
    @SuppressLint("NewApi")
    public static boolean isHideNotchSwitchOpen(Context context, String brand){
        if (null == context || null == brand){
            return false;
        }
        if(brand.contains(BRAND_IDENTIFIER_HUAWEI)){
            return Settings.Secure.getInt(context.getContentResolver(), "display_notch_status", 0) == 1;
        }else if(brand.contains(BRAND_IDENTIFIER_XIAOMI)){
            // Settings.Global only exists from API 17, so older devices in this branch fall
            // through to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Global.getInt(context.getContentResolver(), "force_black", 0) == 1;
            }
        }
        return false;
    }

    /**
     * Returns {width, height}, starting from {0, 0}. Branches are tested in order and the first
     * constant found in brand wins. The BRAND_IDENTIFIER_VIVO branch keeps the zeros.
     */
    public static int[] getNotchSize(Context context, String brand){
        int[] ret = new int[]{0, 0};
        if (null == context || null == brand){
            return ret;
        }
        if(brand.contains(BRAND_IDENTIFIER_HUAWEI)){
            // The reflected result is returned as is rather than copied into ret, so its length is
            // whatever that call yields.
            return PlatformSDK.getNotchSize_Huawei();
        }
        else if(brand.contains(BRAND_IDENTIFIER_XIAOMI)){
            // Each lookup falls back to 0 when the framework has no dimen of that name.
            ret[0] = PlatformSDK.getInternalResourcesDimensionPixelSizeValue(0, "notch_width", "dimen", "android");
            ret[1] = PlatformSDK.getInternalResourcesDimensionPixelSizeValue(0, "notch_height", "dimen", "android");
        }
        else if(brand.contains(BRAND_IDENTIFIER_VIVO)){

        }
        else if(brand.contains(BRAND_IDENTIFIER_OPPO)){
            // The property below is parsed only when the package manager reports this feature, the
            // same test hasNotchInScreen_Oppo uses.
            if(context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism"))
            {
                try {
                    //该接口的返回值为特殊格式的字符串
                    String nonHeterogeneousScreen = PlatformSDK.getSystemProperty("com.oppo.feature.screen.heteromorphism");
                    // Drops the first character and the last two. Worked example: if the trimmed
                    // text is "10,0:110,80", the split on comma or colon gives [10, 0, 110, 80],
                    // so the width is 100 and the height is 80. A null property or a malformed
                    // value throws, and the catch leaves ret at {0, 0}.
                    nonHeterogeneousScreen = nonHeterogeneousScreen.substring(1,nonHeterogeneousScreen.length()-2);
                    //处理字符串获取挖孔左上角右下角的数值
                    String[] np_info=nonHeterogeneousScreen.split(",|:");
                    int left=Integer.parseInt(np_info[0]);
                    int top=Integer.parseInt(np_info[1]);
                    int right=Integer.parseInt(np_info[2]);
                    int bottom=Integer.parseInt(np_info[3]);
                    ret[0] = right - left;
                    ret[1] = bottom - top;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
        else if(brand.contains(BRAND_IDENTIFIER_LENOVO)
                || brand.contains(BRAND_IDENTIFIER_MOTO)){
            // getNotchSize_ZUI returns {w, h, x, y}; only indices 0 and 1 are copied, so the
            // position is dropped.
            int[] tmp = PlatformSDK.getNotchSize_ZUI(context);
            ret[0] = tmp[0];
            ret[1] = tmp[1];
        }
        return ret;
    }

    /**
     * Duplicates are found with equals(); in that case it returns false and leaves the list
     * unchanged. A new key goes to the end, so getCPUName tries it after all existing keys.
     */
    public static Boolean addCPUIndentifyKey(String key){
        if (s_CPUIdentifyKeys.contains(key)) return false;
        s_CPUIdentifyKeys.add(key);
        return true;
    }

    /**
     * Returns false when the key is not in the list. Otherwise it removes the first equal entry.
     */
    public static Boolean removeCPUIndentifyKey(String key){
        if (!s_CPUIdentifyKeys.contains(key)) return false;
        s_CPUIdentifyKeys.remove(key);
        return true;
    }

    /**
     * Returns a pair {name, source}, where source is "/proc/cpuinfo", the property key that
     * matched, or "Build.HARDWARE". A source only answers when every earlier one gave nothing. If
     * the file cannot be read, the exception is logged and the method goes on to the property
     * keys.
     */
    public static String[] getCPUName(){
        String cpuName = null;

        try {
            String m_strLine="";
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            while((m_strLine = localBufferedReader.readLine()) != null){
                // The test is case-insensitive and looks for the text anywhere in the line. The
                // first matching line that also splits into two parts ends the scan.
                if (m_strLine.toLowerCase(Locale.ENGLISH).indexOf("hardware") != -1)
                {
                    // The pattern needs a colon followed by whitespace, and the limit 2 keeps any
                    // later colons in the value. Example: "Hardware\t: Foo Bar" gives "Foo Bar". A
                    // line like "Hardware:Foo" yields only one part, so scanning continues.
                    String[] splits_equ = m_strLine.split(":\\s+", 2);
                    if (splits_equ != null && splits_equ.length > 1) {
                        cpuName = splits_equ[1];
                        break;
                    }
                }
            }
            localBufferedReader.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        //cpu信息优先
        if (cpuName != null)
            return new String[] {cpuName, "/proc/cpuinfo"};

        String hardware = null;
        for (String st : s_CPUIdentifyKeys) {
            hardware = getSystemProperty(st);
            // A property that is missing (null) or empty counts as no answer, and the next key is
            // tried.
            if (hardware != null && !hardware.equals("")){
                cpuName = hardware;
                return new String[] {cpuName, st};
            }
        }
        cpuName = Build.HARDWARE;
        return new String[] {cpuName, "Build.HARDWARE"};
    }

    /**
     * Returns the whole of /proc/cpuinfo with each line ending in "\n". On a read failure it
     * returns whatever was appended before the exception, possibly "".
     */
    public static String getCPUInfo(){
        StringBuffer sb = new StringBuffer("");
        try {
            String m_strLine="";
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            while((m_strLine = localBufferedReader.readLine()) != null){
                sb.append(m_strLine);
                sb.append("\n");
            }
            localBufferedReader.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return sb.toString();
    }

    /**
     * Calls the hidden SystemProperties.get(String) through reflection and returns null on any
     * failure. Callers treat null as absent: getCPUName skips it, and hasNotchInScreen's
     * "1".equals check turns it into false.
     */
    public static String getSystemProperty(String key){
        String value = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = (String)(get.invoke(null, key));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return value;
    }

    /**
     * Uses the given context's resources. getIdentifier returns 0 for an unknown name, so the
     * result is then 0.
     */
    public static int getStatusBarHeight(Context context){
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Follows the same brand order as getNotchSize, so the two methods agree on which branch a
     * given brand takes. Any brand matching no constant returns false.
     */
    public static boolean hasNotchInScreen(Context context, String brand) {
        boolean ret = false;
        if (null == context || null == brand){
            return ret;
        }
        if(brand.contains(BRAND_IDENTIFIER_HUAWEI)){
            ret = PlatformSDK.hasNotchInScreen_Huawei();
        }
        else if(brand.contains(BRAND_IDENTIFIER_XIAOMI)){
            ret = "1".equals(PlatformSDK.getSystemProperty("ro.miui.notch"));
        }
        else if(brand.contains(BRAND_IDENTIFIER_VIVO)){
            ret = PlatformSDK.hasNotchInScreen_Vivo();
        }
        else if(brand.contains(BRAND_IDENTIFIER_OPPO)){
            ret = PlatformSDK.hasNotchInScreen_Oppo(context);
        }
        else if(brand.contains(BRAND_IDENTIFIER_LENOVO)
                || brand.contains(BRAND_IDENTIFIER_MOTO)){
            ret = PlatformSDK.hasNotchInScreen_ZUI(context);
        }

        return ret;
    }

    /**
     * Resources.getSystem() sees only framework resources, not the app's own. getIdentifier
     * returns 0 when the name is absent, and defaultValue is then returned instead of a lookup
     * that would throw.
     */
    public static boolean getInternalResourcesBoolValue(boolean defaultValue, String key, String defType, String defPackage) {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier(key, defType, defPackage);
        if (resourceId > 0) {
            return resources.getBoolean(resourceId);
        }
        return defaultValue;
    }

    /**
     * Same lookup as above, reading an integer resource; getNotchSize_ZUI uses it.
     */
    public static int getInternalResourcesIntValue(int defaultValue, String key, String defType, String defPackage) {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier(key, defType, defPackage);
        if (resourceId > 0) {
            return resources.getInteger(resourceId);
        }
        return defaultValue;
    }

    /**
     * Same lookup, returning a dimension converted to whole pixels using the system display
     * metrics.
     */
    public static int getInternalResourcesDimensionPixelSizeValue(int defaultValue, String key, String defType, String defPackage) {
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier(key, defType, defPackage);
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return defaultValue;
    }

    public static boolean hasNotchInScreen_Huawei() {
        boolean ret = false;
        try {
            Class<?> HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            // The method is static, so the Class object passed to invoke as receiver is ignored.
            // The boxed result is then unboxed by the cast.
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean)get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen_Huawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen_Huawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return ret;
    }

    public static boolean hasNotchInScreen_Vivo() {
        boolean ret = false;
        try {
            // Loading a class that is absent on the device throws ClassNotFoundException, which is
            // logged and leaves ret false.
            Class<?> FtFeature = Class.forName("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (Boolean)get.invoke(FtFeature, 0x20);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen_Vivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen_Vivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return ret;
    }

    public static boolean hasNotchInScreen_Oppo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * context is not used; the answer comes only from a framework bool resource, defaulting to
     * false when the resource is absent.
     */
    public static boolean hasNotchInScreen_ZUI(Context context) {
        boolean ret = false;
        try {
            ret = PlatformSDK.getInternalResourcesBoolValue(false, "config_screen_has_notch", "bool", "android");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return ret;
    }

    public static int[] getNotchSize_Huawei() {
        int[] ret = new int[]{0, 0};
        try {
            Class<?> HwNotchSizeUtil = Class.forName("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[])get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchSize_Huawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchSize_Huawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchSize_Huawei Exception");
        }
        return ret;
    }

    /**
     * Fills {w, h, x, y} from four framework integer resources. Each one stays 0 when its resource
     * is absent.
     */
    public static int[] getNotchSize_ZUI(Context context) {
        int[] ret = new int[]{0, 0, 0, 0};
        try {
            ret[0] = PlatformSDK.getInternalResourcesIntValue(0, "notch_w", "integer", "android");
            ret[1] = PlatformSDK.getInternalResourcesIntValue(0, "notch_h", "integer", "android");
            ret[2] = PlatformSDK.getInternalResourcesIntValue(0, "notch_x", "integer", "android");
            ret[3] = PlatformSDK.getInternalResourcesIntValue(0, "notch_y", "integer", "android");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return ret;
    }

    public static int getBuildVersionSDK_INT() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * @return / 是否存在刘海屏/水滴屏/打孔屏
     */
    @SuppressLint("NewApi")
    public static boolean hasCutout(Activity activity) {
        // Returns true only on Android P or later, and only when the attached window reports a
        // cutout with at least one bounding rectangle. A detached decor view gives null insets, so
        // the method returns false.
        boolean hasCutout = false;
        if (activity == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The insets are null until the decor view is attached to a window.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = insets == null ? null : insets.getDisplayCutout();
            if(displayCutout != null) {
                List<Rect> rects = displayCutout.getBoundingRects();
                if (rects != null && rects.size() > 0) {
                    hasCutout = true;
                }
            }
        }
        return hasCutout;
    }

    /**
     * @return left, top, right, bottom
     */
    @SuppressLint("NewApi")
    public static int[] getSafeInsets(Activity activity) {
        // An empty array means no cutout, an older Android version or a detached view. Otherwise
        // the array holds four safe-inset values in the order left, top, right, bottom.
        if (activity == null) return new int[0];
        //left, top, right, bottom
        int[] ret = new int[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The insets are null until the decor view is attached to a window.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = insets == null ? null : insets.getDisplayCutout();
            if(displayCutout != null) {
                List<Rect> rects = displayCutout.getBoundingRects();
                if (rects != null && rects.size() > 0) {
                    ret = new int[] {
                            displayCutout.getSafeInsetLeft(),
                            displayCutout.getSafeInsetTop(),
                            displayCutout.getSafeInsetRight(),
                            displayCutout.getSafeInsetBottom(),
                    };
                }
            }
        }
        return ret;
    }

    /**
     * Flattens every cutout rectangle into four ints: left, top, right, bottom. The array is empty
     * in the same cases as getSafeInsets.
     */
    @SuppressLint("NewApi")
    public static int[] getBoundingRects(Activity activity) {
        if (activity == null) return new int[0];
        int[] ret = new int[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The insets are null until the decor view is attached to a window.
            WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout displayCutout = insets == null ? null : insets.getDisplayCutout();
            if (displayCutout != null) {
                List<Rect> rects = displayCutout.getBoundingRects();
                if (rects != null && rects.size() > 0) {
                    // Example: two rectangles give length 8, and the second one sits at indices 4
                    // to 7, because j advances by 4 for each i.
                    ret = new int[rects.size() *4];
                    for(int i=0,j=0;i<rects.size();++i, j+=4){
                        ret[j] = rects.get(i).left;
                        ret[j+1] = rects.get(i).top;
                        ret[j+2] = rects.get(i).right;
                        ret[j+3] = rects.get(i).bottom;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Each row overwrites result, so the value from the last row wins. With a null cursor or no
     * rows the method returns "".
     */
    public static String GetDataFromContentProvider(Activity activity, String url, String columnName){
        Uri contentUri = Uri.parse(url);
        Cursor cr = activity.getApplication().getContentResolver().query(contentUri, null, null, null, null);
        String result = "";
        if (cr != null) {
            if (cr.getCount() > 0) {
                while (cr.moveToNext()) {
                    result = cr.getString(cr.getColumnIndex(columnName));
                }
            }
            cr.close();
        }
        return result;
    }

    public static void SetScreenBrightness(final Activity activity, float brightness){
        // Clamps to the range [0.01, 1.0]. Example: 0 becomes 0.01, and 1.5 becomes 1.0.
        if (brightness < 0.01f) brightness = 0.01f;
        final float brightness_f = (brightness > 1.0f)?1.0f:brightness;

        // The window change runs later on the UI thread, so the new brightness may not be applied
        // yet when this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.screenBrightness = brightness_f;
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    public static void RestoreScreenBrightness(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting and undoes SetScreenBrightness.
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                activity.getWindow().setAttributes(lp);
            }
        });
    }

    public static void SetClipboardText(final Activity activity, final String content){
        // Like the brightness methods, this posts to the UI thread and returns before the
        // clipboard is set. The clip is plain text labelled "simple text".
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.content.ClipboardManager cmb = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText("simple text", content);
                cmb.setPrimaryClip(mClipData);
            }
        });
    }
}
