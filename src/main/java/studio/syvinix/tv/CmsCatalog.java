/*
 * Turns CMS list responses into Item records and arranges them into titled Row lists for home and
 * category screens. parse reads the "list" array, drops "skip" kinds and nameless entries,
 * normalizes score, hits, time and region, and picks a poster. The row builders then dedupe by
 * normalized name, filter by the scored flag and region, sort with one of four comparators and cap
 * each row at 12 items. typeIds and parentTypeId choose class ids from a source's class list
 * through kindOf, and episodes splits a play-url string into "title$url" entries. Every member is
 * static, and rows are rebuilt rather than edited in place.
 */
package studio.syvinix.tv;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CmsCatalog {
    public static final String MOVIE = "movie";
    public static final String SERIES = "series";
    public static final String VARIETY = "variety";
    public static final String ANIME = "anime";

    /**
     * Sorts scored items first, then by higher score, newer updatedAt and more hits, all
     * descending. Returning 0 keeps full ties in input order because Collections.sort is stable.
     * For example, an unscored item (score 0) ranks after a 6.1 item however recent it is.
     */
    private static final Comparator<Item> SCORE = new Comparator<Item>() {
        public int compare(Item a, Item b) {
            if (a.scored() != b.scored()) return a.scored() ? -1 : 1;
            if (a.score != b.score) return a.score > b.score ? -1 : 1;
            if (a.updatedAt != b.updatedAt) return a.updatedAt > b.updatedAt ? -1 : 1;
            if (a.hits != b.hits) return a.hits > b.hits ? -1 : 1;
            return 0;
        }
    };
    /**
     * Newest first, then by more hits. Scores are ignored, so unscored items mix freely with
     * scored ones.
     */
    private static final Comparator<Item> TIME = new Comparator<Item>() {
        public int compare(Item a, Item b) {
            if (a.updatedAt != b.updatedAt) return a.updatedAt > b.updatedAt ? -1 : 1;
            if (a.hits != b.hits) return a.hits > b.hits ? -1 : 1;
            return 0;
        }
    };
    // 动漫高分：按 animeSortScore，再按点击，最后按更新时间
    private static final Comparator<Item> ANIME_SCORE = new Comparator<Item>() {
        public int compare(Item a, Item b) {
            // For example, a romance item scored 9.0 sorts as 5.0, so a Japanese hype item scored
            // 7.0 (sorted as 7.6) comes ahead of it.
            double sa = animeSortScore(a), sb = animeSortScore(b);
            if (sa != sb) return sa > sb ? -1 : 1;
            if (a.hits != b.hits) return a.hits > b.hits ? -1 : 1;
            return TIME.compare(a, b);
        }
    };
    /** 动漫最新：恋爱类排在后面，其余按更新时间、排序分、点击 */
    private static final Comparator<Item> ANIME_TIME = new Comparator<Item>() {
        public int compare(Item a, Item b) {
            boolean la = animeRomance(a), lb = animeRomance(b);
            if (la != lb) return la ? 1 : -1;
            if (a.updatedAt != b.updatedAt) return a.updatedAt > b.updatedAt ? -1 : 1;
            // The sort score is only a tie-breaker here, used when two non-romance items share the
            // same updatedAt.
            double sa = animeSortScore(a), sb = animeSortScore(b);
            if (sa != sb) return sa > sb ? -1 : 1;
            if (a.hits != b.hits) return a.hits > b.hits ? -1 : 1;
            return 0;
        }
    };

    private CmsCatalog() {
    }

    /**
     * Immutable record of one catalog entry. In parse, region comes from regionOf(area), and
     * updatedAt holds epoch milliseconds, or 0 when vod_time did not parse.
     */
    public static final class Item {
        public final String sourceKey;
        public final String sourceName;
        public final String sourceUrl;
        public final String id;
        public final String name;
        public final String typeName;
        /** 源提供的地区字段原文，如 "美国,英国"、"日本"，可能为空。 */
        public final String area;
        public final String year;
        public final String remarks;
        public final String pic;
        public final String playUrl;
        public final double score;
        public final long hits;
        public final long updatedAt;
        /** REGION_DOMESTIC / REGION_FOREIGN / REGION_UNKNOWN。组行时用来切国内/国外。 */
        public final int region;

        public Item(String sourceKey, String sourceName, String sourceUrl, String id, String name,
                    String typeName, String area, String year, String remarks, String pic,
                    String playUrl, double score, long hits, long updatedAt, int region) {
            this.sourceKey = sourceKey;
            this.sourceName = sourceName;
            this.sourceUrl = sourceUrl;
            this.id = id;
            this.name = name;
            this.typeName = typeName;
            this.area = area;
            this.year = year;
            this.remarks = remarks;
            this.pic = pic;
            this.playUrl = playUrl;
            this.score = score;
            this.hits = hits;
            this.updatedAt = updatedAt;
            this.region = region;
        }

        /**
         * parse zeroes any score outside 1 to 10, so true here means a usable rating is present.
         */
        public boolean scored() {
            return score >= 1;
        }

        /** 换一张 pic，其余字段原样。 */
        public Item withPic(String newPic) {
            // A null pic becomes "", so callers can test isEmpty without a null check.
            return new Item(sourceKey, sourceName, sourceUrl, id, name, typeName, area, year,
                remarks, newPic == null ? "" : newPic, playUrl, score, hits, updatedAt, region);
        }
    }

    /**
     * A titled row of items. Only add creates Rows inside this class, and it never creates one
     * with an empty list.
     */
    public static final class Row {
        public final String title;
        public final List<Item> items;

        public Row(String title, List<Item> items) {
            this.title = title;
            this.items = items;
        }
    }

    /**
     * type_name → 节目种类。"skip" = 整个剔除，"other" = 认不出的种类。
     * 判定顺序有意义："综艺"先于"片"，"动作片"这类靠后缀落进电影。
     */
    public static String kindOf(String typeName) {
        // Checks run in this order and the first match wins. For example, "综艺片" hits the variety
        // check before the "片" check and is VARIETY. "动作片" passes every earlier check and ends up
        // MOVIE through "片". "纪录片" is MOVIE through "纪录" before the "剧" checks run.
        String t = typeName == null ? "" : typeName.trim();
        if (t.isEmpty()) return "other";
        if (containsAny(t, "伦理", "福利", "写真", "理论", "公告", "头条", "资讯")) return "skip";
        if (t.contains("综艺")) return VARIETY;
        if (t.contains("动漫") || t.contains("动画")) return ANIME;
        if (t.contains("纪录")) return MOVIE;
        // Any type name ending in "剧" is SERIES, for example "韩剧", unless an earlier check has
        // already matched.
        if (t.endsWith("剧") || t.contains("连续剧") || t.contains("短剧")) return SERIES;
        if (t.contains("片") || t.contains("电影")) return MOVIE;
        return "other";
    }

    /** 按地区字段分国内/国外；空或 "null" 为未知。 */
    public static int regionOf(String area) {
        // Half-width and full-width spaces are stripped first.
        if (area == null) return REGION_UNKNOWN;
        // Half-width and full-width spaces are both removed, so a value made only of spaces counts
        // as unknown.
        String a = area.replace(" ", "").replace("　", "");
        if (a.isEmpty() || "null".equals(a)) return REGION_UNKNOWN;
        // A single domestic keyword anywhere makes the whole entry domestic. For example, "美国,中国"
        // is DOMESTIC, while any other non-empty value such as "日本" is FOREIGN.
        return containsAny(a, "大陆", "内地", "中国", "国产", "香港", "台湾", "澳门", "华语", "港台")
                ? REGION_DOMESTIC : REGION_FOREIGN;
    }

    /**
     * These values must stay non-negative, because filter treats a region of -1 as "any region".
     */
    private static final int REGION_DOMESTIC = 1;
    private static final int REGION_FOREIGN = 2;
    private static final int REGION_UNKNOWN = 0;

    /** 片名或分类名里带哔哩哔哩标记。 */
    public static boolean biliTagged(String vodName, String typeName) {
        // The name and type name are joined and lowercased, so a Latin marker matches in any
        // letter case.
        String hay = ((vodName == null ? "" : vodName) + " "
            + (typeName == null ? "" : typeName)).toLowerCase(Locale.ROOT);
        return hay.contains("哔哩") || hay.contains("bilibili") || hay.contains("b站");
    }

    /** 首页每类最多取几个 type_id。 */
    public static int typeLimit(String kind) {
        // Anime and variety get 3. Every other input gets 2, including "other", "skip" and null.
        return ANIME.equals(kind) || VARIETY.equals(kind) ? 3 : 2;
    }

    /**
     * Dispatches on the group label. Series and any unrecognized group fall through to the generic
     * splitRows, which is the only branch that dedupes here; the specialized builders dedupe on
     * their own.
     */
    public static List<Row> categoryRows(String group, List<Item> items) {
        if ("综艺".equals(group)) return varietyCategoryRows(items);
        if ("动漫".equals(group)) return animeCategoryRows(items);
        if ("电影".equals(group)) return movieCategoryRows(items);
        return splitRows(group, dedupe(items), SCORE, TIME);
    }

    private static List<Row> varietyCategoryRows(List<Item> items) {
        // shapeVariety keeps all main items plus at most two others. pin then places those others
        // into a high-score or latest row, so they still show even when the region split sends
        // them to a row that gets cut off at 12.
        List<Item> main = shapeVariety(items);
        List<Row> rows = splitRows("综艺", main, SCORE, TIME);
        pin(rows, othersIn(main));
        return rows;
    }

    /** 主力综艺全留，其余只取评分最高的 2 个。 */
    static List<Item> shapeVariety(List<Item> items) {
        // Main items keep their deduped order and come first, then up to two non-main items
        // ordered by SCORE. For example, non-main items scored 8.1, 7.0 and 0 keep only the 8.1
        // and 7.0 items.
        List<Item> list = dedupe(items);
        List<Item> out = new ArrayList<>();
        List<Item> low = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (varietyMain(list.get(i))) out.add(list.get(i));
            else low.add(list.get(i));
        }
        out.addAll(top(low, SCORE, 2));
        return out;
    }

    /** 国内、韩国综艺，或地区为空但分类名指向大陆/日韩/韩国/港台的综艺。 */
    static boolean varietyMain(Item item) {
        // Domestic region or a Korean match wins first. After that, only an entry with a blank
        // area (or "null" in any letter case) can still qualify, and only through its type name,
        // for example "日韩综艺".
        if (item.region == REGION_DOMESTIC || varietyKorea(item)) return true;
        String a = item.area == null?"":item.area.replace(" ", "").replace("　", "");
        boolean blank = a.isEmpty() || "null".equalsIgnoreCase(a);

        String tn = item.typeName == null ? "" : item.typeName;
        return blank && (tn.contains("大陆") || tn.contains("日韩") || tn.contains("韩国") || tn.contains("港台"));
    }

    /** 地区含日本的不算。 */
    static boolean varietyKorea(Item item) {
        // The Japan check runs first, so an area of "韩国,日本" is not Korean. Without it, a type name
        // containing "韩国" would be enough.
        String a = item.area == null ? "" : item.area;
        if (a.contains("日本")) return false;
        String tn = item.typeName == null ? "" : item.typeName;
        return a.contains("韩国") || a.contains("韩") || tn.contains("韩国");
    }

    private static List<Row> movieCategoryRows(List<Item> items) {
        // Unlike splitRows, the "推荐" and "最新" rows cover every region and include unscored items,
        // and so do the region rows. The same item can therefore appear in several rows.
        List<Item> list = dedupe(items);
        ArrayList<Row> rows = new ArrayList<>();

        add(rows, "推荐", top(list, SCORE, 12));
        add(rows, "最新", top(list, TIME, 12));
        add(rows, "国内", top(filter(list, false, REGION_DOMESTIC), SCORE, 12));
        List<Item> foreign = filter(list, false, REGION_FOREIGN);
        List<Item> unknown = filter(list, false, REGION_UNKNOWN);
        // With no foreign items, unknown-region items get a neutral "其他" row instead of being
        // labelled foreign.
        if (foreign.isEmpty()) add(rows, "其他", top(unknown, SCORE, 12));
        else add(rows, "国外", top(concat(foreign, unknown), SCORE, 12));
        return rows;
    }

    // 高分、最新各分国内/国外两行；未知地区并入国外
    private static List<Row> splitRows(String group, List<Item> items,Comparator<Item> order, Comparator<Item> orderNew) {
        // The high-score rows use only scored items. Unknown-region items are added to the foreign
        // pool before sorting, so the comparator alone decides where they land.
        ArrayList<Row> rows = new ArrayList<>();
        add(rows, "高分" + group + " · 国内", top(filter(items, true, REGION_DOMESTIC), order, 12));
        add(rows, "高分" + group + " · 国外",
            top(concat(filter(items, true, REGION_FOREIGN), filter(items, true, REGION_UNKNOWN)), order, 12));
        List<Item> domestic = filter(items, false, REGION_DOMESTIC);
        List<Item> foreign = filter(items, false, REGION_FOREIGN);
        List<Item> unknown = filter(items, false, REGION_UNKNOWN);

        add(rows, "最新" + group + " · 国内", top(domestic, orderNew, 12));
        // For example, with 0 foreign and 5 unknown items the latest row is titled "其他". The
        // scored unknown items still appear under the "国外" high-score title above.
        if (foreign.isEmpty()) add(rows, "其他", top(unknown, orderNew, 12));
        else add(rows, "最新" + group + " · 国外", top(concat(foreign, unknown), orderNew, 12));
        return rows;
    }

    private static List<Item> concat(List<Item> a, List<Item> b) {
        // Builds a new list, so neither input is changed.
        List<Item> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    public static List<Row> taggedRows(List<Item> items) {
        List<Item> list = dedupe(items);
        ArrayList<Row> rows = new ArrayList<>();
        // A region of -1 means any region. Only the first row requires a score; the second
        // includes unscored items.
        add(rows, "名称里带哔哩 · 有评分", top(filter(list, true, -1), SCORE, 12));
        add(rows, "名称里带哔哩 · 最近更新", top(list, TIME, 12));
        return rows;
    }
    public static List<Row> homeRows(String group, List<Item> items) {
        List<Item> list = new ArrayList<>();
        // 剔除 skip 与认不出种类的条目
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            String cls = kindOf(it.typeName);
            if (!"skip".equals(cls) && !"other".equals(cls)) list.add(it);
        }
        list = dedupe(list);
        if ("综艺".equals(group)) list = shapeVariety(list);
        // softenRomance runs before sorting, so romance items stay only when fewer than four
        // non-romance items remain.
        if ("动漫".equals(group)) list = softenRomance(list);
        ArrayList<Row> rows = new ArrayList<>();
        // Anime uses the romance-aware comparators. Every other group uses the plain score and
        // time orders.
        Comparator<Item> cmp = "动漫".equals(group) ? ANIME_SCORE : SCORE ;
        Comparator<Item> cmpNew = "动漫".equals(group) ? ANIME_TIME : TIME ;

        add(rows, "高分" + group, top(filter(list, true, -1), cmp, 12));
        add(rows, "最新" + group, top(list, cmpNew, 12));
        // othersIn receives the shaped list, so at most two non-main items get pinned. Home row
        // titles contain no "国外", so place picks the row by keyword.
        if ("综艺".equals(group)) pin(rows, othersIn(list));
        return rows;
    }

    /** 非主力综艺。 */
    private static List<Item> othersIn(List<Item> main) {
        // Keeps input order. It is applied to lists that shapeVariety has already shaped.
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < main.size(); i++) if (!varietyMain(main.get(i))) out.add(main.get(i));
        return out;
    }
    /** 有评分的插进高分行，无评分的插进最新行。 */
    private static void pin(List<Row> rows, List<Item> items) {
        // The early return on empty rows also guarantees that place always finds a row to index.
        if (items.isEmpty() || rows.isEmpty()) return;
        List<Item> scored = new ArrayList<>();
        List<Item> plain = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).scored()) scored.add(items.get(i));
            else plain.add(items.get(i));
        }
        place(rows, scored, "高分");
        place(rows, plain, "最新");
    }

    /** 把 extra 隔 4 个插进选中的行，行长保持不超过 12，已在行内的同名条目跳过。 */
    private static void place(List<Row> rows, List<Item> extra, String fromKeyword) {
        if (extra.isEmpty()) return;
        // 优先含关键词的国外行，其次含关键词的行，再次国外行，最后末行
        int at = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).title.contains("国外") && rows.get(i).title.contains(fromKeyword)) at = i;
        }
        if (at < 0) for (int i = 0; i < rows.size(); i++) if (rows.get(i).title.contains(fromKeyword)) at = i;
        if (at < 0) for (int i = 0; i < rows.size(); i++) if (rows.get(i).title.contains("国外")) at = i;
        if (at < 0) at = rows.size() - 1;
        Row r = rows.get(at);
        List<Item> merged = new ArrayList<>(r.items);
        int offset = 0;
        for (int i = 0; i < extra.size(); i++) {
            Item it = extra.get(i);
            boolean have = false;
            // Compares raw names, not norm keys. It also checks extras inserted earlier in this
            // loop, so duplicate extras are placed once.
            for (int j = 0; j < merged.size(); j++) if (it.name.equals(merged.get(j).name)) have = true;
            if (have) continue;
            // When the row is full, the last item is dropped first, so the length never goes over
            // 12.
            if (merged.size() >= 12) merged.remove(merged.size() - 1);
            // Extras go in at indexes 3, 7, 11 and so on, or at the end when the row is shorter.
            // For example, two extras into a full 12-item row each drop the current last item,
            // land at 3 and 7, and the row stays at 12.
            merged.add(Math.min(merged.size(), 3 + offset * 4), it);
            offset++;
        }
        // Row fields are final, so the whole Row is replaced in the list.
        rows.set(at, new Row(r.title, merged));
    }
    private static List<Row> animeCategoryRows(List<Item> items) {
        List<Item> list = dedupe(items);
        ArrayList<Row> rows = new ArrayList<>();
        // softenRomance runs separately on each pool, so the four-item threshold is counted per
        // row. For example, a pool of 3 non-romance and 2 romance items keeps all 5.
        List<Item> scoredDomestic = softenRomance(filter(list, true, REGION_DOMESTIC));
        add(rows, "高分动漫 · 国内", top(scoredDomestic, ANIME_SCORE, 12));
        add(rows, "高分动漫 · 国外",
            top(softenRomance(concat(filter(list, true, REGION_FOREIGN), filter(list, true, REGION_UNKNOWN))), ANIME_SCORE, 12));
        List<Item> domestic = softenRomance(filter(list, false, REGION_DOMESTIC));
        List<Item> foreign = softenRomance(filter(list, false, REGION_FOREIGN));
        List<Item> unknown = softenRomance(filter(list, false, REGION_UNKNOWN));
        add(rows, "最新动漫 · 国内", top(domestic, ANIME_TIME, 12));
        // softenRomance returns a non-empty list for any non-empty input, so this test sees the
        // same result it would before softening.
        if (foreign.isEmpty()) add(rows, "其他", top(unknown, ANIME_TIME, 12));
        else add(rows, "最新动漫 · 国外", top(concat(foreign, unknown), ANIME_TIME, 12));
        return rows;
    }

    static boolean animeRomance(Item item) {
        // Searches both the name and the type name through blob.
        return containsAny(blob(item), "恋爱", "爱情", "甜宠", "甜蜜", "约会", "言情", "纯爱", "乙女", "少女恋爱",
            "校园恋爱");
    }

    static boolean animeHype(Item item) {
        return containsAny(blob(item), "热血", "战斗", "奇幻", "冒险", "科幻");
    }

    /**
     * Uses area and type name only. A Japanese marker in the title alone does not count.
     */
    static boolean animeJapanese(Item item) {
        String hay = (item.area == null ? "" : item.area) + " " + (item.typeName == null ? "" : item.typeName);
        return containsAny(hay, "日本", "日漫", "日韩");
    }

    /** 非恋爱类不足 4 个时才把恋爱类补上 */
    static List<Item> softenRomance(List<Item> input) {
        // With four or more non-romance items, romance items are dropped entirely. Otherwise they
        // are appended after the non-romance items, and both groups keep their input order.
        List<Item> hold = new ArrayList<>();
        List<Item> kept = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            if (animeRomance(input.get(i))) hold.add(input.get(i));
            else kept.add(input.get(i));
        }
        if (kept.size() >= 4) return kept;
        kept.addAll(hold);
        return kept;
    }

    private static String blob(Item item) {
        return (item.name == null ? "" : item.name) + " " + (item.typeName == null ? "" : item.typeName);
    }

    /**
     * 动漫排序分：恋爱类减 4 分；日本热血类加 0.6，热血类加 0.4，日本类加 0.2。
     */
    public static double animeSortScore(Item item) {
        // Only the first matching branch applies. For example, 8.0 Japanese hype gives 8.6, and a
        // romance item that is also hype gives 8.0 - 4 = 4.0 with no bonus. An unscored romance
        // item sorts at -4.
        double s = item.score;
        if (animeRomance(item)) s = s - 4;
        else if (animeJapanese(item) && animeHype(item)) s = s + 0.6;
        else if (animeHype(item)) s = s + 0.4;
        else if (animeJapanese(item)) s = s + 0.2;
        return s;
    }

    public static JSONArray episodes(String rawPlayUrl) {
        JSONArray out = new JSONArray();
        if (rawPlayUrl == null) return out;
        String raw = rawPlayUrl.trim();
        if (raw.isEmpty()) return out;
        // 只取第一个 $$$ 前的播放列表
        String part = raw.split("\\$\\$\\$", -1)[0];
        String[] rows = part.split("#");
        for (String row : rows) {
            String trimmed = row.trim();
            if (trimmed.isEmpty()) continue;
            int marker = trimmed.indexOf('$');
            String title = marker >= 0 ? trimmed.substring(0, marker).trim() : "播放";
            String url = marker >= 0 ? trimmed.substring(marker + 1).trim() : trimmed;
            // Rows whose URL is not http or https are dropped. The title is unescaped, but the URL
            // is kept as written.
            if (!url.startsWith("http://") && !url.startsWith("https://")) continue;
            out.put(unescape(title.isEmpty() ? "播放" : title) + "$" + url);
        }
        return out;
    }

    private static void add(List<Row> rows, String title, List<Item> items) {
        // Empty lists are skipped, so callers can get fewer rows than titles. This is why place
        // needs its fallbacks.
        if (!items.isEmpty()) rows.add(new Row(title, items));
    }
    // region 为 -1 时不限地区，否则只要该地区
    private static List<Item> filter(List<Item> input, boolean scoredOnly, int region) {
        // Pass -1 as region to match every region.
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < input.size(); i++) {
            Item it = input.get(i);
            if (scoredOnly && !it.scored()) continue;
            if (region >= 0 && it.region != region) continue;
            out.add(it);
        }
        return out;
    }

    private static List<Item> top(List<Item> input, Comparator<Item> comparator, int limit) {
        // Sorts a copy, so the caller's list order is kept. The sublist is copied so the result
        // does not depend on the full sorted list.
        List<Item> out = new ArrayList<>(input);
        Collections.sort(out, comparator);
        if (out.size() > limit) return new ArrayList<>(out.subList(0, limit));
        return out;
    }

    private static boolean better(Item a, Item b) {
        // Uses the same keys as SCORE, except that hits decide a full tie. A full tie returns
        // false, so dedupe keeps the earlier item.
        if (a.scored() != b.scored()) return a.scored();
        if (a.score != b.score) return a.score > b.score;
        if (a.updatedAt != b.updatedAt) return a.updatedAt > b.updatedAt;
        return a.hits > b.hits;
    }

    public static List<Item> dedupe(List<Item> input) {
        LinkedHashMap<String, Item> map = new LinkedHashMap<String, Item>();
        for (int i = 0; i < input.size(); i++) {
            Item item = input.get(i);
            // Items whose names differ only in spacing, separators or case share a key. For
            // example, "Re:Zero" and "re zero" both become "rezero".
            String key = norm(item.name);
            Item old = map.get(key);
            // LinkedHashMap keeps the first-seen position even when a later item replaces the
            // value, so output order follows first appearance.
            if (old == null) map.put(key, item);
            else {
                Item keep = better(item, old) ? item : old;
                Item other = keep == item ? old : item;
                // 留下的是优酷图而另一条有别的图时，换用另一条的图
                if (PosterUrls.isYouku(keep.pic) && other.pic != null && !other.pic.isEmpty()
                    && !PosterUrls.isYouku(other.pic)) {
                    keep = keep.withPic(other.pic);
                }
                map.put(key, keep);
            }
        }
        return new ArrayList<Item>(map.values());
    }

    /**
     * Lowercases each character and skips whitespace and the listed separators. A null name throws
     * here.
     */
    static String norm(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c) || c == '·' || c == '-' || c == '—' || c == '_' || c == ':' || c == '：') continue;
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /**
     * Keyword priority lists. typeIds tries them in this order, so earlier keys win when the limit
     * is small.
     */
    private static String[] keysFor(String category) {
        if (MOVIE.equals(category)) return new String[] {"剧情", "动作", "喜剧", "科幻", "纪录"};
        if (SERIES.equals(category)) return new String[] {"国产剧", "大陆剧", "欧美剧", "美国剧", "韩国剧", "日本剧", "香港剧"};
        if (VARIETY.equals(category)) return new String[] {"大陆综艺", "日韩综艺", "欧美综艺", "韩国综艺", "日本综艺", "港台综艺", "海外综艺"};
        if (ANIME.equals(category)) return new String[] {"日韩动漫", "日本动漫", "日漫", "热血", "战斗", "奇幻", "冒险", "科幻", "国产动漫", "欧美动漫", "海外动漫", "港台动漫"};
        return new String[0];
    }

    private static boolean containsAny(String text, String... words) {
        for (String word : words) if (text.contains(word)) return true;
        return false;
    }

    private static boolean romanceClass(String typeName) {
        // Unlike animeRomance, this looks only at the class name, not at item titles.
        return typeName != null && containsAny(typeName, "恋爱", "爱情", "甜宠", "言情", "纯爱", "乙女");
    }

    private static String[] parentNames(String category) {
        // Exact class names that parentTypeId tries, in order, before falling back to typeIds.
        if (MOVIE.equals(category)) return new String[] {"电影", "电影片"};
        if (SERIES.equals(category)) return new String[] {"连续剧", "电视剧"};
        if (VARIETY.equals(category)) return new String[] {"综艺", "综艺片"};
        if (ANIME.equals(category)) return new String[] {"动漫", "动漫片"};
        return new String[0];
    }

    public static List<String> typeIds(JSONArray classes, String category, int limit) {
        ArrayList<String> ids = new ArrayList<String>();
        if (classes == null || limit <= 0) return ids;
        String[] keys = keysFor(category);
        // 先按关键词顺序挑分类
        for (int k = 0; k < keys.length && ids.size() < limit; k++) {
            for (int i = 0; i < classes.length() && ids.size() < limit; i++) {
                JSONObject raw = classes.optJSONObject(i);
                if (raw == null) continue;
                String typeName = raw.optString("type_name", "");
                if (romanceClass(typeName)) continue;
                if (category.equals(kindOf(typeName)) && typeName.contains(keys[k])) {
                    String id = idOf(raw);
                    if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
                }
            }
        }
        // 不足 2 个时按同种类补
        if (ids.size() < 2) {
            for (int i = 0; i < classes.length() && ids.size() < limit; i++) {
                JSONObject raw = classes.optJSONObject(i);
                if (raw == null) continue;
                String typeName = raw.optString("type_name", "");
                if (romanceClass(typeName)) continue;
                if (!category.equals(kindOf(typeName))) continue;
                String id = idOf(raw);
                if (!id.isEmpty() && !ids.contains(id)) ids.add(id);
            }
        }
        return ids;
    }

    /** 先找名字正好是父分类名的分类，找不到就取 typeIds 的第一个。 */
    public static String parentTypeId(JSONArray classes, String category) {
        if (classes == null) return "";
        String[] names = parentNames(category);
        // The trimmed type_name must equal a parent name exactly. The first match in names order
        // returns, even if its id turns out empty.
        for (String want : names) {
            for (int i = 0; i < classes.length(); i++) {
                JSONObject raw = classes.optJSONObject(i);
                if (raw != null && want.equals(raw.optString("type_name", "").trim())) return idOf(raw);
            }
        }
        List<String> mine = typeIds(classes, category, 1);
        return mine.isEmpty() ? "" : mine.get(0);
    }

    private static String idOf(JSONObject raw) {
        Object id = raw.opt("type_id");
        if (id == null || id == JSONObject.NULL) return "";
        String s = String.valueOf(id).trim();
        // Covers type_id values that come back as decimals, for example 23.0 shown as "23.0".
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2); // 23.0 → 23
        return s;
    }

    private static double number(JSONObject raw, String key) {
        Object value = raw.opt(key);
        if (value == null || value == JSONObject.NULL) return 0;
        // Numbers are used directly, and strings are parsed. Anything unparseable, null or JSON
        // null gives 0.
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value).trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static long longNumber(JSONObject raw, String key) {
        Object value = raw.opt(key);
        if (value == null || value == JSONObject.NULL) return 0;
        if (value instanceof Number) return ((Number) value).longValue();
        // A string like "12.5" fails Long.parseLong and gives 0, while a numeric 12.5 is truncated
        // to 12.
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (Exception ex) {
            return 0;
        }
    }

    private static long parseTime(String raw) {
        if (raw == null || raw.trim().isEmpty()) return 0;
        try {
            // A fresh formatter is made for each call, so no instance is shared. The time is read
            // in the JVM default time zone, and a missing or unparseable time gives 0, which sorts
            // as oldest.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Date date = format.parse(raw.trim());
            return date == null ? 0 : date.getTime();
        } catch (ParseException ex) {
            return 0;
        }
    }

    static String unescape(String text) {
        // Returns "" for null, and returns the text unchanged when it has no '&'.
        if (text == null || text.indexOf('&') < 0) return text == null ? "" : text;
        return text.replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#039;", "'")
            .replace("&nbsp;", " ");
    }

    public static List<Item> parse(String body, String sourceKey, String sourceName, String sourceUrl) {
        ArrayList<Item> out = new ArrayList<Item>();
        if (body == null || body.isEmpty()) return out;
        JSONArray array = null;
        try {
            // 去掉开头的 BOM
            JSONObject root = new JSONObject(body.startsWith("\uFEFF") ? body.substring(1) : body);
            array = root.optJSONArray("list");
        } catch (Exception ex) {
            return out;
        }
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject raw = array.optJSONObject(i);
            if (raw == null) continue;
            String typeName = unescape(raw.optString("type_name", ""));
            // Only "skip" kinds are dropped here. "other" kinds are kept for the row builders to
            // filter.
            if ("skip".equals(kindOf(typeName))) continue;
            String name = unescape(raw.optString("vod_name", "")).trim();
            if (name.isEmpty()) continue;
            String id = raw.opt("vod_id") == null ? "" : String.valueOf(raw.opt("vod_id"));
            // JSONObject.NULL turns into the string "null", so it is cleared to "".
            if ("null".equals(id)) id = "";
            double douban = number(raw, "vod_douban_score");
            double score = number(raw, "vod_score");
            // A vod_douban_score of 1 or more wins. Otherwise vod_score counts only if it has a
            // fraction, for example 6.5 is kept but 8.0 becomes 0. The negated comparison also
            // zeroes NaN.
            if (douban >= 1) score = douban;
            else if (!(score >= 1) || score == Math.floor(score)) score = 0;  // 只认带小数的 vod_score
            // For example, a douban score of 12 is zeroed here, leaving the item unscored.
            if (score < 1 || score > 10) score = 0;  // 超出 1~10 的不算
            // Takes the largest of the total, weekly and monthly counters. Missing or unparseable
            // counters count as 0.
            long hits = Math.max(longNumber(raw, "vod_hits"), Math.max(longNumber(raw, "vod_hits_week"), longNumber(raw, "vod_hits_month")));
            String area = unescape(raw.optString("vod_area", "")).trim();
            // An exception while building one entry, for example from picture, skips only that
            // entry.
            try {
                Item item = new Item(sourceKey, sourceName, sourceUrl, id, name, typeName, area,
                    raw.optString("vod_year", "").trim(),
                    unescape(raw.optString("vod_remarks", "")).trim(),
                    picture(raw, sourceUrl),
                    raw.optString("vod_play_url", ""),
                    score, hits, parseTime(raw.optString("vod_time", "")), regionOf(area));
                out.add(item);
            } catch (Exception skipped) {
            }
        }
        return out;
    }

    /**
     * 依次取 vod_pic、vod_pic_thumb、vod_pic_slide，优先第一张非优酷图；
     * 只有优酷图时用第一张优酷图。
     */
    static String picture(JSONObject raw, String sourceUrl) {
        // Each candidate is resolved through PosterUrls.resolve against sourceUrl, and empty
        // results are skipped. The first candidate that isYouku does not flag returns at once;
        // otherwise the first flagged one is kept as a fallback.
        String youku = null;
        String[] keys = {"vod_pic", "vod_pic_thumb", "vod_pic_slide"};
        for (String key : keys) {
            String v = unescape(raw.optString(key, "")).trim();
            String resolved = PosterUrls.resolve(v, sourceUrl);
            if (resolved.isEmpty()) continue;
            if (!PosterUrls.isYouku(resolved)) return resolved;
            if (youku == null) youku = resolved;
        }
        return youku == null ? "" : youku;
    }
}
