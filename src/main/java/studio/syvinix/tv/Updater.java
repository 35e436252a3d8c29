/*
 * Checks a remote version JSON for its "studio" entry on a background thread, compares that
 * entry's versionCode with the installed package, and offers an update dialog. Accepting streams
 * the APK to a temporary file while hashing it. The file is then checked for hash, package name,
 * higher version, matching signatures and minSdk, renamed into place, and handed to the system
 * installer. auto runs at most once per process, while check always runs and reports every
 * outcome. All user feedback is posted back through runOnUiThread.
 */
package studio.syvinix.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * muzi Launcher 自身的更新组件。
 * 读取 version.json 中的 studio 项，提示后下载（SHA-256 校验）并交给系统安装。
 */
public final class Updater {

    private static final String TAG = "MuziUpdater";
    public static final String VERSION_URL = "https://media-host.example/tv/version.json";
    /**
     * Static, so the guard resets only when the process restarts.
     */
    private static boolean autoChecked = false;   // 每进程最多自动查一次

    /** 自动查一次，仅发现新版才提示 */
    public static void auto(Activity a) {
        if (autoChecked) return; autoChecked = true;
        run(a, false);
    }

    /** 手动从设置里点：无论是否有新版都给即时反馈 */
    public static void check(Activity a) { run(a, true); }

    private static void run(Activity a, boolean manual) {
        // The URL is resolved on the calling thread before the network thread starts.
        String versionUrl = versionUrl(a);
        new Thread(() -> {
            try {
                // If the "studio" entry is missing, offer receives null and returns silently, even
                // for a manual check.
                JSONObject studio = new JSONObject(new String(get(versionUrl), "UTF-8")).optJSONObject("studio");
                offer(a, studio, a.getPackageName(), "muzi Launcher", manual);
            } catch (Throwable e) {
                Log.w(TAG, "check failed " + versionUrl, e);
                if (manual) a.runOnUiThread(() -> Toast.makeText(a, "暂时无法检查更新，请稍后重试", Toast.LENGTH_LONG).show());
            }
        }, "muzi-updater").start();
    }

    static String versionUrl(Activity a) {
        try {
            File c = new File(a.getFilesDir(), "config.json");
            if (!c.isFile()) return VERSION_URL;
            byte[] b = new byte[(int) Math.min(c.length(), 65536)];
            FileInputStream in = new FileInputStream(c);
            int n = in.read(b); in.close();
            if (n <= 0) return VERSION_URL;
            String u = new JSONObject(new String(b, 0, n, "UTF-8")).optString("updateUrl", "").trim();
            return u.startsWith("http://") || u.startsWith("https://") ? u : VERSION_URL;
        } catch (Throwable ignored) { return VERSION_URL; }
    }

    /**
     * Follows redirects and allows a 120 s read timeout. The whole body is kept in memory with no
     * size cap.
     */
    static byte[] get(String urlString) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(urlString).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(120000);
        con.setInstanceFollowRedirects(true);
        try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            return out.toByteArray();
        } finally { con.disconnect(); }
    }

    private static long installedCode(Activity a, String pkg) {
        try {
            PackageInfo p = a.getPackageManager().getPackageInfo(pkg, 0);
            // For example, an int versionCode of -1 becomes 4294967295 rather than -1.
            return p.versionCode & 0xffffffffL;      // 按无符号处理，不做符号扩展
        } catch (Exception e) { return -1; }
    }

    private static void offer(Activity a, JSONObject o, String pkg, String label, boolean manual) {
        if (o == null) return;
        // A missing versionCode reads as 0. A missing package gives local -1.
        long remote = o.optLong("versionCode", 0);
        long local = installedCode(a, pkg);
        if (remote <= local) {
            if (manual) a.runOnUiThread(() -> Toast.makeText(a, "当前已是最新版本", Toast.LENGTH_SHORT).show());
            return;
        }
        // A minSdk above the device's SDK level stops the offer before any prompt appears.
        if (o.optInt("minSdk", 0) > Build.VERSION.SDK_INT) {
            if (manual) a.runOnUiThread(() -> Toast.makeText(a, "新版本不兼容当前系统", Toast.LENGTH_LONG).show());
            return;
        }
        String url = o.optString("url");
        String sha256 = o.optString("sha256");
        String vname = o.optString("versionName");
        a.runOnUiThread(() -> {
            // The dialog is skipped if the activity is already finishing by the time this runs on
            // the UI thread.
            if (a.isFinishing()) return;
            new AlertDialog.Builder(a)
                .setTitle(label + (local < 0 ? " 未安装" : " 有新版本"))
                .setMessage("版本 " + vname + "，现在下载并安装？")
                .setPositiveButton("更新", (d, w) -> download(a, url, sha256, pkg))
                .setNegativeButton("以后", null).show();
        });
    }

    private static void download(Activity a, String url, String sha256, String pkg) {
        Toast.makeText(a, "正在下载…", Toast.LENGTH_LONG).show();
        new Thread(() -> {
            try {
                // The URL and hash are validated only after the user taps update. Only an https
                // URL and exactly 64 hex digits in either case pass.
                if (!url.startsWith("https://") || !sha256.matches("(?i)[0-9a-f]{64}"))
                    throw new Exception("更新地址或校验信息无效");
                // On API 24 and above, the file goes to internal cache and is shared through a
                // content URI. Older devices use external cache when it exists, so the installer
                // can read a file URI.
                File dir = Build.VERSION.SDK_INT >= 24
                    ? new File(a.getCacheDir(), "update")
                    : new File(a.getExternalCacheDir() != null ? a.getExternalCacheDir() : a.getCacheDir(), "update");
                if (!dir.exists() && !dir.mkdirs()) throw new Exception("无法保存安装包");
                File apk = new File(dir, pkg + ".apk");
                File tmp = new File(dir, pkg + ".download.apk");
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(10000); con.setReadTimeout(30000);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try {
                    try (InputStream in = con.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                        byte[] b = new byte[65536]; int n; long total = 0;
                        while ((n = in.read(b)) != -1) {
                            total += n;
                            // The 100 MiB limit is counted over bytes actually read, so an
                            // oversized download aborts mid-stream.
                            if (total > 100L * 1024 * 1024) throw new Exception("安装包超过大小限制");
                            digest.update(b, 0, n); out.write(b, 0, n);
                        }
                    }
                    // hex produces lowercase digits, so the expected hash is compared ignoring
                    // case.
                    if (!sha256.equalsIgnoreCase(hex(digest.digest()))) throw new Exception("校验失败");
                    PackageInfo downloaded = a.getPackageManager()
                            .getPackageArchiveInfo(tmp.getPath(), PackageManager.GET_SIGNATURES);
                    // getPackageInfo throws if the package is not installed, which is reported as
                    // an update failure by the outer catch.
                    PackageInfo installed = a.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                    if (downloaded == null || !pkg.equals(downloaded.packageName)
                            || downloaded.versionCode <= installed.versionCode)
                        throw new Exception("安装包身份或版本不匹配");
                    // Signature arrays must match element by element and in the same order.
                    if (!Arrays.equals(downloaded.signatures, installed.signatures))
                        throw new Exception("签名不同，已阻止覆盖安装");
                    if (Build.VERSION.SDK_INT >= 24
                            && downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
                        throw new Exception("新版本不兼容当前系统");
                    if (apk.exists() && !apk.delete()) throw new Exception("无法替换缓存文件");
                    if (!tmp.renameTo(apk)) throw new Exception("无法保存下载结果");
                } finally { con.disconnect(); tmp.delete(); }   // 清掉未完成的临时文件
                // The directory and file are made world-readable so that an installer reading the
                // file path on older devices can open them.
                dir.setReadable(true, false); dir.setExecutable(true, false);
                apk.setReadable(true, false);
                Uri uri = Build.VERSION.SDK_INT >= 24
                    ? Uri.parse("content://" + a.getPackageName() + ".apk/" + apk.getName())
                    : Uri.fromFile(apk);
                Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a.runOnUiThread(() -> {
                    try { a.startActivity(i); }
                    catch (Throwable e) { Toast.makeText(a, "更新失败：" + e.getMessage(), Toast.LENGTH_LONG).show(); }
                });
            } catch (Throwable e) {
                a.runOnUiThread(() -> Toast.makeText(a, "更新失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }, "muzi-download").start();
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        // Formatter treats a negative byte as unsigned, so -1 prints as "ff" and every byte
        // becomes exactly two lowercase digits.
        for (byte item : bytes) value.append(String.format("%02x", item));
        return value.toString();
    }
}
