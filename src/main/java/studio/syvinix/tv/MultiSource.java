/*
 * Finds other playback lines for the current episode and switches to the next one when playback
 * stays stuck or slow. applyRank rebuilds the shared source pool from a remote ranking. rank asks
 * each source for the same title and episode, probes each candidate playlist for real download
 * speed, and returns the lines sorted fastest first. watch polls the player once a second and
 * moves the static current index through the static lines list, resuming at the saved position.
 * rank returns a new list and does not change lines or current, so watch only sees lines that have
 * been stored there.
 */
package studio.syvinix.tv;

import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 多线路：换线 + 自动换线（弱网看门狗）。
 * 线路经探测（下载几个 ts 段测真实速度）后按速度降序排列。
 */
final class MultiSource {

    /**
     * The same threshold is used twice: as the cutoff for ranked sources, and as the bandwidth
     * level below which the watchdog counts a tick as slow.
     */
    static final double MIN_MBPS = 2.0;
    static List<Line> lines = new ArrayList<>();   // 当前可用线路（按速度降序）
    /**
     * Index into lines. watch only ever increments it and never wraps, so once it reaches the last
     * line no more automatic switches happen.
     */
    static int current = 0;
    // 源池健康度排序地址
    static final String RANK_URL = "https://media-host.example/tv/rank.json";

    /** 从 rank.json 拉取健康排序，重排 SOURCES（淘汰慢源，按 rank 顺序只留前5，再附上 ms 源）。 */
    static void applyRank() {
        try {
            // Expects an object whose "sources" array holds entries with key, name, api and mbps.
            // A fast entry that lacks key, name or api makes getString throw, which aborts the
            // whole reorder into the catch below.
            JSONArray s = new JSONObject(DiscoverScreens.httpGet(RANK_URL)).getJSONArray("sources");
            List<String[]> ordered = new ArrayList<>();
            for (int i = 0; i < s.length(); i++) {
                JSONObject o = s.getJSONObject(i);
                // A missing mbps reads as 0 and is dropped. The cap is checked before adding, so
                // only the first five fast entries in rank order are kept.
                if (o.optDouble("mbps", 0) < MIN_MBPS || ordered.size() >= 5) continue;   // 淘汰慢源，只取5个
                ordered.add(new String[]{o.getString("key"), o.getString("name"), o.getString("api")});
            }
            // 保留 ms 源（不在 rank 里）
            for (String[] x : DiscoverScreens.SOURCES) if ("ms".equals(x[0])) ordered.add(x);
            // The pool is replaced only when at least two entries survive. For example, one fast
            // source plus one ms source gives exactly two and replaces the pool, while a single
            // fast source with no ms source leaves the old pool in place.
            if (ordered.size() >= 2) DiscoverScreens.SOURCES = ordered.toArray(new String[0][]);
        } catch (Throwable t) {
            Log.w(MainActivity.TAG, "rank: " + t);   // 失败时保留原源池
        }
    }

    /**
     * One candidate line: a display label, its playlist URL, and the speed in Mbit/s that rank
     * fills in from probe.
     */
    static final class Line {
        final String name, url; double mbps;
        Line(String n, String u) { name = n; url = u; }
    }

    /** 从各源取本剧第 ep 集的候选线路并测速，速度降序。 */
    static List<Line> rank(String keyword, int ep, String currentUrl) {
        List<Line> out = new ArrayList<>();
        // The playing URL is added first so that it takes part in duplicate removal and the speed
        // sort like any other candidate.
        if (currentUrl != null) out.add(new Line("当前", currentUrl));
        for (String[] s : DiscoverScreens.SOURCES) {
            if ("ms".equals(s[0])) continue;   // 跳过 ms 源
            try {
                String u = DiscoverScreens.query(s[2], "ac=detail&wd=" + URLEncoder.encode(keyword, "UTF-8"));
                JSONArray arr = new JSONObject(DiscoverScreens.httpGet(u)).optJSONArray("list");
                if (arr == null) continue;
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject it = arr.getJSONObject(i);
                    // Only an exact title match after trimming counts. The break below means each
                    // source contributes at most its first matching item.
                    if (!keyword.equals(it.optString("vod_name").trim())) continue;
                    JSONArray eps = CmsCatalog.episodes(it.optString("vod_play_url"));
                    if (eps.length() == 0) continue;
                    // The episode index is clamped from above only. With ep 12 and a list of 10
                    // episodes, index 9 is taken.
                    String url = eps.optString(Math.min(ep, eps.length() - 1));
                    // For an entry shaped like "label$url", only the text after the first '$' is
                    // kept.
                    if (url.contains("$")) url = url.substring(url.indexOf('$') + 1);
                    boolean dup = false;
                    // Duplicates are found by exact string equality of the URL, so the same stream
                    // from two sources is probed only once.
                    for (Line x : out) if (x.url.equals(url)) dup = true;
                    if (!dup) out.add(new Line(s[1], url));
                    break;
                }
            } catch (Throwable ignore) { }
        }
        // 逐条测速
        for (Line l : out) l.mbps = probe(l.url);
        Collections.sort(out, (a, b) -> Double.compare(b.mbps, a.mbps));
        return out;
    }

    /** 测一条 m3u8：解析出前 2 个 ts 段下载测速（Mbit/s）。失败 0。 */
    static double probe(String m3u8) {
        try {
            String url = m3u8;
            // Follows at most three playlist levels. If no media playlist is reached within three
            // hops, the loop ends and 0 is returned.
            for (int depth = 0; depth < 3; depth++) {
                // The playlist text is read with 8 s timeouts and a cap of about 64 KB.
                String txt = new String(bytes(url, 8000, 65536), java.nio.charset.StandardCharsets.UTF_8);
                List<String> seg = new ArrayList<>();
                for (String line : txt.split("\n")) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) seg.add(line);
                }
                if (seg.isEmpty()) return 0;
                // A playlist containing #EXTINF is treated as a media playlist. Its first one or
                // two segments are fetched, each capped at 8 MiB with 10 s timeouts, and the total
                // time includes connection setup.
                if (txt.contains("#EXTINF")) {                       // media 播放列表
                    long t0 = System.nanoTime(); long got = 0;
                    for (int i = 0; i < Math.min(2, seg.size()); i++) {
                        String su = new URL(new URL(url), seg.get(i)).toString();
                        got += bytes(su, 10000, 8 << 20).length;
                    }
                    double secs = (System.nanoTime() - t0) / 1e9;
                    // The speed is computed as bits over seconds, scaled to Mbit/s. For example,
                    // 4,000,000 bytes in 2 s gives 32,000,000 / 2 / 1e6 = 16 Mbit/s.
                    return secs > 0 ? (got * 8L / secs / 1e6) : 0;
                }
                // Any other playlist is taken as a master playlist, and its first non-comment line
                // is resolved against the current URL to find the next level.
                url = new URL(new URL(url), seg.get(0)).toString();  // master → 取第一条变体
            }
        } catch (Throwable ignore) { }
        return 0;
    }

    /** 自动换线看门狗：卡缓冲过久或速度持续很慢，就换下一条，并从原位续播。 */
    static void watch(MainActivity a, String title) {
        // The player at start is captured here. The loop stops once the activity's player is
        // replaced or cleared, or live mode is on, so an old watcher never acts on a newer player.
        final Object player = a.video;
        a.ui.postDelayed(new Runnable() {
            // These counters live in the anonymous Runnable, so they persist across the one-second
            // re-posts of the same instance.
            int stuck = 0, slow = 0;
            @Override public void run() {
                if (a.video == null || a.video != player || a.liveMode) return;
                int st = a.video.getPlaybackState();
                long pos = a.video.getCurrentPosition();
                // Counts consecutive ticks spent buffering while playback is wanted. Eight such
                // ticks means about 8 s stuck.
                if (st == Player.STATE_BUFFERING && a.video.getPlayWhenReady()) stuck++; else stuck = 0;
                double mbps = DefaultBandwidthMeter.getSingletonInstance(a).getBitrateEstimate() / 1e6;
                // An estimate of 0 (no sample yet) never counts as slow. A tick counts only when
                // the estimate is under MIN_MBPS and less than 8 s of media is buffered, and 20
                // consecutive ticks means about 20 s.
                if (mbps > 0 && mbps < MIN_MBPS && a.video.getTotalBufferedDuration() < 8_000) slow++; else slow = 0;
                boolean bad = stuck >= 8 || slow >= 20;
                // On the last line, a bad state does not switch. Polling continues and the
                // counters keep rising.
                if (bad && current + 1 < lines.size()) {
                    current++;
                    Line next = lines.get(current);
                    a.toast("线路较慢，自动切换到「" + next.name + "」");
                    // resumeAt is set before play so the new line starts at the position read on
                    // this tick.
                    a.resumeAt = pos;
                    a.play(next.url, title);
                    return;
                }
                a.ui.postDelayed(this, 1000);
            }
        }, 5000);   // 启动 5s 后才看，避开起播期
    }

    /**
     * Uses readTimeoutMs for both connect and read. The cap is tested after each read and before
     * writing, so the result can run past cap by less than one 32 KB chunk. An HTTP error status
     * makes getInputStream throw.
     */
    static byte[] bytes(String u, int readTimeoutMs, int cap) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(readTimeoutMs); c.setReadTimeout(readTimeoutMs);
        c.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream bo = new ByteArrayOutputStream()) {
            byte[] b = new byte[32 * 1024]; int n;
            while ((n = in.read(b)) > 0 && bo.size() < cap) bo.write(b, 0, n);
            return bo.toByteArray();
        } finally { c.disconnect(); }
    }
}
