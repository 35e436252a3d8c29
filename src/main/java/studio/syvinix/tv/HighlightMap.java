/*
 * Parses a JSON highlight table into immutable entries and collects readable warnings for every
 * item it skips. It also picks the best entry for a video title and episode. parse() is the only
 * way to build a filled map, and match() then scores each entry whose normalized titleContains
 * appears in the normalized title.
 */
package studio.syvinix.tv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 精彩片段时间表，JSON 形状：
 * {entries:[{match:{titleContains,episode}, highlights:[{timeSec,text}]}]}。
 *
 * 解析保留条目顺序，只在同一条目的 highlights 内部按 timeSec 升序。匹配命中多条时，
 * 指定集数的条目优先，其次 titleContains 越长越优先；同分保留靠前那条。
 */
public final class HighlightMap {
    /**
     * One parsed entry: titleContains is trimmed and non-empty, and highlights holds at least one
     * item sorted by time.
     */
    public static final class Entry {
        public final String titleContains;
        /**
         * null means the entry applies to every episode; otherwise it is a 1-based episode number
         * of at least 1.
         */
        public final Integer episode;
        public final List<Highlight> highlights;

        Entry(String titleContains, Integer episode, List<Highlight> highlights) {
            this.titleContains = titleContains;
            this.episode = episode;
            this.highlights = Collections.unmodifiableList(highlights);
        }
    }

    public final List<Entry> entries;

    /**
     * Holds one message for each skipped entry or marker, in parse order. Those messages are how a
     * malformed file is reported without failing the whole parse.
     */
    public final List<String> warnings;

    private HighlightMap(List<Entry> entries, List<String> warnings) {
        this.entries = Collections.unmodifiableList(entries);
        this.warnings = Collections.unmodifiableList(warnings);
    }

    public static HighlightMap empty() {
        return new HighlightMap(new ArrayList<Entry>(), new ArrayList<String>());
    }

    /**
     * 解析时跳过不合格的条目和标记，并把原因写进 {@link #warnings}，其余条目照常生效。
     * JSON 本身无效或缺少 entries 时抛 {@link JSONException}。
     */
    public static HighlightMap parse(String json) throws JSONException {
        if (json == null) {
            throw new JSONException("empty");
        }
        // Strips a leading byte-order mark, which JSONObject would otherwise reject as invalid
        // input.
        String body = json.startsWith("\ufeff") ? json.substring(1) : json;
        JSONObject root = new JSONObject(body);
        JSONArray source = root.optJSONArray("entries");
        if (source == null) {
            throw new JSONException("缺少 entries");
        }
        List<Entry> entries = new ArrayList<Entry>();
        List<String> warnings = new ArrayList<String>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) {
                warnings.add("第 " + (i + 1) + " 条不是对象，已跳过");
                continue;
            }
            JSONObject match = item.optJSONObject("match");
            if (match == null) {
                warnings.add("第 " + (i + 1) + " 条缺少 match，已跳过");
                continue;
            }
            String titleContains = match.optString("titleContains", "").trim();
            if (titleContains.isEmpty()) {
                warnings.add("第 " + (i + 1) + " 条缺少 titleContains，已跳过");
                continue;
            }
            Integer episode = null;
            if (match.has("episode") && !match.isNull("episode")) {
                Object value = match.get("episode");
                if (!(value instanceof Number)) {
                    warnings.add("「" + titleContains + "」的 episode 不是数字，已跳过");
                    continue;
                }
                // intValue truncates, so an episode of 2.7 is read as 2.
                int parsed = ((Number) value).intValue();
                if (parsed < 1) {
                    warnings.add("「" + titleContains + "」的 episode 必须从 1 开始，已跳过");
                    continue;
                }
                episode = parsed;
            }
            JSONArray marks = item.optJSONArray("highlights");
            if (marks == null) {
                warnings.add("「" + titleContains + "」缺少 highlights，已跳过");
                continue;
            }
            List<Highlight> highlights = new ArrayList<Highlight>();
            for (int j = 0; j < marks.length(); j++) {
                JSONObject mark = marks.optJSONObject(j);
                if (mark == null || !mark.has("timeSec") || mark.isNull("timeSec")) {
                    warnings.add("「" + titleContains + "」第 " + (j + 1) + " 个标记缺少 timeSec，已跳过");
                    continue;
                }
                Object value = mark.get("timeSec");
                if (!(value instanceof Number)) {
                    warnings.add("「" + titleContains + "」的 timeSec 不是数字，已跳过");
                    continue;
                }
                int seconds = ((Number) value).intValue();
                // The 1,000,000-second cap keeps timeMs() within int range and keeps the
                // subtraction in the comparator free of overflow.
                if (seconds < 0 || seconds > 1_000_000) {
                    warnings.add("「" + titleContains + "」的 timeSec=" + seconds + " 无效，已跳过");
                    continue;
                }
                // A missing or blank "text" gets the default label from the Highlight constructor.
                highlights.add(new Highlight(seconds, mark.optString("text", "")));
            }
            if (highlights.isEmpty()) {
                warnings.add("「" + titleContains + "」没有可用标记，已跳过");
                continue;
            }
            // 只对同一条目的 highlights 按 timeSec 升序排序
            Collections.sort(highlights, new Comparator<Highlight>() {
                @Override public int compare(Highlight a, Highlight b) {
                    return a.timeSec - b.timeSec;
                }
            });
            entries.add(new Entry(titleContains, episode, highlights));
        }
        return new HighlightMap(entries, warnings);
    }

    /**
     * 按标题和从 0 开始的集数 {@code zeroBasedEpisode} 查找精彩片段，找不到时返回空列表。
     */
    public List<Highlight> match(String title, int zeroBasedEpisode) {
        if (title == null || title.trim().isEmpty() || zeroBasedEpisode < 0) {
            return new ArrayList<Highlight>();
        }
        String haystack = norm(title);
        // Entries store 1-based episodes, so index 2 is matched against episode 3.
        int wanted = zeroBasedEpisode + 1;
        Entry best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            String needle = norm(entry.titleContains);
            // A titleContains made only of separators, such as "-", normalizes to empty. It is
            // skipped rather than matching every title.
            if (needle.isEmpty() || !haystack.contains(needle)) {
                continue;
            }
            if (entry.episode != null && entry.episode.intValue() != wanted) {
                continue;
            }
            // 指定集数的条目优先，其次 titleContains 越长越优先
            int score = needle.length() + (entry.episode != null ? 100000 : 0);
            // The strict comparison means that on a tie, the earlier entry stays chosen.
            if (score > bestScore) {
                bestScore = score;
                best = entry;
            }
        }
        // Returns a fresh mutable copy, so callers can change it without touching the entry's
        // unmodifiable list.
        return best == null ? new ArrayList<Highlight>() : new ArrayList<Highlight>(best.highlights);
    }

    // 去掉空白和常见分隔符，并转成小写
    static String norm(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isWhitespace(ch)
                    || ch == '\u00b7' || ch == '\u30fb' || ch == '\u2022'
                    || ch == '-' || ch == '\u2014' || ch == '_'
                    || ch == ':' || ch == '\uff1a') {
                continue;
            }
            out.append(Character.toLowerCase(ch));
        }
        return out.toString();
    }
}
