/*
 * Checks the static catalogue rules of CmsCatalog: parsing a CMS "list" response into Items, the
 * kindOf and regionOf classifiers, dedupe, the row builders taggedRows, categoryRows and homeRows,
 * animeSortScore, the type-id lookups and episode parsing. The helpers write JSON with single
 * quotes, build Items with fixed key, source and base, and join names or titles with "|" so a
 * whole ordering is compared as one string. No state is shared between tests.
 */
package studio.syvinix.tv;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static studio.syvinix.tv.CmsCatalog.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.junit.Test;

public class CmsCatalogTest {
    /**
     * Relative picture paths resolve against BASE: "/img/a.jpg" lands on the host root, and
     * "e.jpg" replaces the last segment "vod".
     */
    private static final String BASE = "https://s.example/api.php/provide/vod";
    private static final String YOUKU = "https://r1.youkupic.com/a.jpg";

    /**
     * Every single quote becomes a double quote, so the test JSON cannot hold a literal
     * apostrophe.
     */
    private static String json(String singleQuoted) {
        return singleQuoted.replace('\'', '"');
    }

    private static List<Item> parse(String... entries) {
        return CmsCatalog.parse(json("{'list':[" + String.join(",", entries) + "]}"), "k", "Src", BASE);
    }

    /**
     * The name fills the two slots after the base, and region is computed from area with regionOf,
     * so it agrees with the area the same way parsed items would.
     */
    private static Item item(String name, String type, String area, double score, long hits, long time) {
        return new Item("k", "Src", BASE, name, name, type, area, "", "", "", "", score, hits, time, regionOf(area));
    }

    private static String names(List<Item> items) {
        return items.stream().map(item -> item.name).collect(Collectors.joining("|"));
    }

    private static String titles(List<Row> rows) {
        return rows.stream().map(row -> row.title).collect(Collectors.joining("|"));
    }

    /**
     * When the two items do not merge, get(0) is simply the first one, so an assertSame on the
     * first item passes whether or not they merged.
     */
    private static Item kept(Item first, Item second) {
        return dedupe(asList(first, second)).get(0);
    }

    @Test
    public void parseScoresPreferDoubanAndAcceptOnlyDecimalVodScoresWithinOneToTen() {
        List<Item> list = parse("{'vod_name':'a','vod_douban_score':'8.5','vod_score':'9.3'}",
            "{'vod_name':'b','vod_douban_score':0,'vod_score':'7.6'}", "{'vod_name':'c','vod_score':8}",
            "{'vod_name':'d','vod_score':'8.0'}", "{'vod_name':'e','vod_douban_score':11.5,'vod_score':7.5}",
            "{'vod_name':'f','vod_score':10.5}", "{'vod_name':'g','vod_douban_score':'x','vod_score':6.5}");
        // Traced per entry: a takes its douban 8.5; b's douban 0 falls back to "7.6"; integer 8
        // and string "8.0" both give 0; e's douban 11.5 gives 0 even though vod_score is 7.5; 10.5
        // gives 0; g's unreadable douban "x" falls back to 6.5.
        double[] expected = {8.5, 7.6, 0, 0, 0, 0, 6.5};
        for (int i = 0; i < expected.length; i++) assertEquals(list.get(i).name, expected[i], list.get(i).score, 0);
    }

    @Test
    public void parseDropsSkipKindsAndBlankNamesUnescapesTextAndTakesLargestHits() {
        // The BOM, the bare number 1, the skipped kind and the blank name are all dropped, leaving
        // two items. Tom's hits come out as 9 from vod_hits_week, beating vod_hits "3"; the
        // decimal string "12.5" does not win.
        List<Item> list = CmsCatalog.parse("\uFEFF" + json("{'list':[1,{'vod_name':'x','type_name':'伦理片'},{'vod_name':'  '},"
            + "{'vod_id':null,'vod_name':' Tom &amp; Jerry ','type_name':'动画&lt;片&gt;','vod_area':' 中国 ',"
            + "'vod_remarks':'&quot;HD&quot;','vod_hits':'3','vod_hits_week':9,'vod_hits_month':'12.5'},"
            + "{'vod_id':7,'vod_name':'b','vod_hits':2,'vod_hits_month':5}]}"), "k", "Src", BASE);
        assertEquals("Tom & Jerry|b", names(list));
        Item tom = list.get(0);
        assertEquals("", tom.id);
        assertEquals("动画<片>", tom.typeName);
        assertEquals("中国", tom.area);
        assertEquals(1, tom.region);
        assertEquals("\"HD\"", tom.remarks);
        assertEquals(9, tom.hits);
        assertEquals("7", list.get(1).id);
        assertEquals(5, list.get(1).hits);
        // Null, truncated JSON and an object without "list" each give an empty list rather than an
        // exception.
        assertTrue(CmsCatalog.parse(null, "k", "Src", BASE).isEmpty());
        assertTrue(CmsCatalog.parse("{", "k", "Src", BASE).isEmpty());
        assertTrue(CmsCatalog.parse("{}", "k", "Src", BASE).isEmpty());
    }

    @Test
    public void parsePicturePrefersFirstNonYoukuPictureAndResolvesRelativePaths() {
        // a: the Youku vod_pic loses to the relative thumb. b: the literal "null" is ignored and
        // both others are Youku, so the first Youku one is kept. c: protocol-relative gains https,
        // &amp; is unescaped, and the first picture beats the slide. d: ftp gives "". e: a bare
        // file name resolves beside the API path.
        List<Item> list = parse("{'vod_name':'a','vod_pic':'" + YOUKU + "','vod_pic_thumb':'/img/a.jpg'}",
            "{'vod_name':'b','vod_pic':'null','vod_pic_thumb':'https://x.youkupic.com/1.jpg','vod_pic_slide':'https://y.youkupic.com/2.jpg'}",
            "{'vod_name':'c','vod_pic':'//cdn.example/c.jpg?x=1&amp;y=2','vod_pic_slide':'https://z.example/c.jpg'}",
            "{'vod_name':'d','vod_pic':'ftp://x.example/d.jpg'}", "{'vod_name':'e','vod_pic_slide':'e.jpg'}");
        assertEquals("https://s.example/img/a.jpg", list.get(0).pic);
        assertEquals("https://x.youkupic.com/1.jpg", list.get(1).pic);
        assertEquals("https://cdn.example/c.jpg?x=1&y=2", list.get(2).pic);
        assertEquals("", list.get(3).pic);
        assertEquals("https://s.example/api.php/provide/e.jpg", list.get(4).pic);
    }

    @Test
    public void kindOfChecksSkipWordsThenVarietyAnimeDocumentarySeriesMovie() {
        // Skip words are checked first, so 福利综艺 is "skip" rather than variety. 动漫综艺 resolves to
        // variety before anime, 纪录片 counts as MOVIE, surrounding spaces are ignored, and null
        // gives "other".
        String[][] cases = {{"伦理片", "skip"}, {"福利综艺", "skip"}, {"综艺片", VARIETY}, {"动漫综艺", VARIETY},
            {"动画片", ANIME}, {"纪录片", MOVIE}, {"国产剧", SERIES}, {"短剧大全", SERIES}, {"剧情片", MOVIE},
            {"电影", MOVIE}, {" 动作片 ", MOVIE}, {"体育", "other"}, {null, "other"}};
        for (String[] c : cases) assertEquals(c[0], c[1], kindOf(c[0]));
    }

    @Test
    public void regionOfSplitsDomesticForeignAndUnknown() {
        // 0 is unknown, 1 domestic, 2 foreign. Blank, including the full-width space, and
        // lowercase "null" are unknown, but "NULL" is foreign, so that check is case-sensitive. A
        // list containing 中国 is domestic, and a space inside 香港 still matches.
        assertEquals(0, regionOf(null));
        assertEquals(0, regionOf(" 　"));
        assertEquals(0, regionOf("null"));
        assertEquals(2, regionOf("NULL"));
        assertEquals(1, regionOf("美国,中国"));
        assertEquals(1, regionOf("香 港"));
        assertEquals(2, regionOf("日本"));
    }

    @Test
    public void dedupeKeepsBetterItemAtFirstPositionAndSwapsYoukuPoster() {
        // "Titan：S1" and "titan s1" collide despite the full-width colon and the case. The scored,
        // older item takes the first one's slot, so Other stays second.
        Item unscoredNew = item("Titan：S1", "动漫", "日本", 0, 9, 9);
        Item other = item("Other", "动漫", "日本", 0, 0, 0);
        Item scoredOld = item("titan s1", "动漫", "日本", 6, 0, 1);
        List<Item> out = dedupe(asList(unscoredNew, other, scoredOld));
        assertSame(scoredOld, out.get(0));
        assertSame(other, out.get(1));
        Item low = item("A", "", "", 7.0, 5, 5);
        // A higher score wins. At equal scores, low (time 5) beats an item with more hits but time
        // 4, so time is compared before hits. At equal time, 6 hits beats 5.
        assertEquals(7.5, kept(low, item("a", "", "", 7.5, 0, 0)).score, 0);
        assertSame(low, kept(low, item("A", "", "", 7.0, 9, 4)));
        assertEquals(6, kept(low, item("A", "", "", 7.0, 6, 5)).hits);
        assertSame(low, kept(low, item("A-", "", "", 7.0, 5, 5)));
        Item youku = item("A", "", "", 8, 0, 0).withPic(YOUKU);
        Item swapped = kept(youku, low.withPic("https://p.example/a.jpg"));
        assertEquals(8, swapped.score, 0);
        assertEquals("https://p.example/a.jpg", swapped.pic);
        assertEquals(YOUKU, kept(youku, low.withPic("https://q.youkupic.com/b.jpg")).pic);
        assertEquals(YOUKU, kept(low, youku).pic);
    }

    @Test
    public void taggedRowsOrderScoredByScoreThenTimeThenHitsAndLatestByTimeThenHits() {
        Item s1 = item("s1", "", "", 8, 1, 1), s2 = item("s2", "", "", 8, 9, 1), s3 = item("s3", "", "", 8, 0, 2);
        Item s4 = item("s4", "", "", 9, 0, 0), unscored = item("u", "", "", 0, 0, 99);
        List<Item> items = new ArrayList<>(asList(s1, s2, s3, s4, unscored));
        for (int i = 0; i < 10; i++) items.add(item("n" + i, "", "", 0, 0, 0));
        List<Row> rows = taggedRows(items);
        assertEquals("名称里带哔哩 · 有评分|名称里带哔哩 · 最近更新", titles(rows));
        assertEquals("s4|s3|s2|s1", names(rows.get(0).items));
        assertEquals("u|s3|s2|s1|s4|n0|n1|n2|n3|n4|n5|n6", names(rows.get(1).items));
        assertEquals("名称里带哔哩 · 最近更新", titles(taggedRows(asList(unscored))));
    }

    @Test
    public void categoryRowsSplitRegionsAndGiveUnknownItsOwnRowOnlyWithoutForeign() {
        // Series: the high-score domestic row holds only d because the unscored du is left out.
        // The unknown x joins the foreign rows, ordered by score (x 9, f 7) in one row and by time
        // (f 3, x 2) in the other. Without any foreign item, the unknown items get a fourth row
        // titled 其他 instead.
        Item domestic = item("d", "", "大陆", 8, 0, 1), foreign = item("f", "", "美国", 7, 0, 3);
        Item unknown = item("x", "", "", 9, 0, 2), domesticNew = item("du", "", "大陆", 0, 0, 5);
        List<Row> rows = categoryRows("电视剧", asList(domestic, foreign, unknown, domesticNew));
        assertEquals("高分电视剧 · 国内|高分电视剧 · 国外|最新电视剧 · 国内|最新电视剧 · 国外", titles(rows));
        assertEquals("d", names(rows.get(0).items));
        assertEquals("x|f", names(rows.get(1).items));
        assertEquals("du|d", names(rows.get(2).items));
        assertEquals("f|x", names(rows.get(3).items));
        rows = categoryRows("电视剧", asList(domestic, unknown));
        assertEquals("高分电视剧 · 国内|高分电视剧 · 国外|最新电视剧 · 国内|其他", titles(rows));
        assertEquals("x", names(rows.get(3).items));
        // Movies use the titles 推荐, 最新, 国内 and 国外, and fall back to 其他 the same way when no
        // foreign item exists.
        rows = categoryRows("电影", asList(domestic, foreign, unknown, domesticNew));
        assertEquals("推荐|最新|国内|国外", titles(rows));
        assertEquals("d|du", names(rows.get(2).items));
        assertEquals("x|f", names(rows.get(3).items));
        assertEquals("推荐|最新|国内|其他", titles(categoryRows("电影", asList(domestic, unknown))));
    }

    @Test
    public void varietyHomeRowsKeepMainShowsAndPinTwoBestExtrasAtThreeAndSeven() {
        List<Item> items = new ArrayList<>();
        // D0 to D9 score 9.0 down to 8.1. Of the extras, only F1 and J appear, pinned at indexes 3
        // and 7; K, B and F2 are absent from the high-score row.
        for (int i = 0; i < 10; i++) items.add(item("D" + i, "大陆综艺", "大陆", 9 - i * 0.1, 0, 0));
        items.addAll(asList(item("K", "综艺", "韩国", 8, 0, 0), item("B", "日韩综艺", "", 7.9, 0, 0),
            item("F1", "综艺", "美国", 5, 0, 0), item("J", "综艺", "日本,韩国", 4.5, 0, 0), item("F2", "综艺", "英国", 4, 0, 0)));
        List<Row> rows = homeRows("综艺", items);
        assertEquals("高分综艺|最新综艺", titles(rows));
        assertEquals("D0|D1|D2|F1|D3|D4|D5|J|D6|D7|D8|D9", names(rows.get(0).items));
    }

    @Test
    public void animeRowsSoftenRomanceAndSortByAnimeSortScore() {
        Item japaneseHype = item("JH", "热血动漫", "日本", 7.5, 0, 1), hype = item("H", "科幻动漫", "美国", 7.5, 0, 2);
        Item japanese = item("J", "动漫", "日本", 7.5, 0, 3), romance = item("恋爱物语", "热血动漫", "日本", 9, 0, 9);
        Item plain = item("P", "动漫", "美国", 7.5, 0, 0);
        // The base is 7.5: Japanese plus a 热血 type gives 8.1, a hype type alone 7.9, Japanese
        // alone 7.7, and plain stays 7.5. A 恋爱 name drops the item to 5.0 despite its score of 9.
        assertEquals(8.1, animeSortScore(japaneseHype), 1e-9);
        assertEquals(7.9, animeSortScore(hype), 1e-9);
        assertEquals(7.7, animeSortScore(japanese), 1e-9);
        assertEquals(5.0, animeSortScore(romance), 1e-9);
        assertEquals(7.5, animeSortScore(plain), 1e-9);
        List<Row> rows = homeRows("动漫", asList(romance, japaneseHype, hype, japanese,
            item("X", "伦理片", "日本", 9.9, 0, 99), item("Y", "体育", "日本", 9.9, 0, 99)));
        // The 伦理片 and 体育 items are dropped. The high-score row follows animeSortScore, and the
        // latest row goes by time (J 3, H 2, JH 1), with the romance title last despite its time
        // of 9.
        assertEquals("JH|H|J|恋爱物语", names(rows.get(0).items));
        assertEquals("J|H|JH|恋爱物语", names(rows.get(1).items));
        rows = homeRows("动漫", asList(romance, japaneseHype, hype, japanese, plain));
        assertEquals("J|H|JH|P", names(rows.get(1).items));
        List<Item> perRegion = new ArrayList<>();
        // With no scored items, only the two latest rows appear. C恋爱 is missing from the domestic
        // row, while F恋爱 is kept after F in the foreign row.
        for (int i = 0; i < 4; i++) perRegion.add(item("C" + i, "国产动漫", "中国", 0, 0, i));
        perRegion.addAll(asList(item("C恋爱", "国产动漫", "中国", 0, 0, 9), item("F", "动漫", "美国", 0, 0, 0),
            item("F恋爱", "动漫", "美国", 0, 0, 9)));
        rows = categoryRows("动漫", perRegion);
        assertEquals("最新动漫 · 国内|最新动漫 · 国外", titles(rows));
        assertEquals("C3|C2|C1|C0", names(rows.get(0).items));
        assertEquals("F|F恋爱", names(rows.get(1).items));
    }

    @Test
    public void typeIdsFollowKeywordOrderSkipRomanceFillUpAndParentTypeIdPrefersExactName() throws Exception {
        // The MOVIE ids follow keyword order, so 剧情片 ("8", from 8.0) comes before 动作片 "6", and
        // 爱情剧情片 is skipped. SERIES gives only "13" because 韩国剧 has a null id. ANIME skips 恋爱动漫.
        // parentTypeId takes the exact, trimmed name ("1", "30"), otherwise "13" for SERIES, and
        // "" for null.
        JSONArray classes = new JSONArray(json("[{'type_id':1,'type_name':'电影'},{'type_id':6,'type_name':'动作片'},"
            + "{'type_id':8.0,'type_name':'剧情片'},{'type_id':10,'type_name':'爱情剧情片'},"
            + "{'type_id':13,'type_name':'泰国剧'},{'type_id':null,'type_name':'韩国剧'},{'type_id':20,'type_name':'日本动漫'},"
            + "{'type_id':21,'type_name':'恋爱动漫'},{'type_id':22,'type_name':'动画片'},{'type_id':'30','type_name':' 动漫 '}]"));
        assertEquals(asList("8", "6"), typeIds(classes, MOVIE, 2));
        assertEquals(asList("13"), typeIds(classes, SERIES, 2));
        assertEquals(asList("20", "22"), typeIds(classes, ANIME, 2));
        assertTrue(typeIds(classes, MOVIE, 0).isEmpty());
        assertTrue(typeIds(null, MOVIE, 2).isEmpty());
        assertEquals("1", parentTypeId(classes, MOVIE));
        assertEquals("30", parentTypeId(classes, ANIME));
        assertEquals("13", parentTypeId(classes, SERIES));
        assertEquals("", parentTypeId(null, MOVIE));
    }

    @Test
    public void episodesKeepHttpRowsOfTheFirstPlaylist() throws Exception {
        // Only the part before "$$$" is read, and "#" separates episodes. The ftp row is dropped,
        // a bare or empty-named URL is labelled 播放, &amp; is unescaped and the leading space is
        // trimmed.
        JSONArray out = episodes(" 第1集$http://a/1.m3u8#第2集$https://b/2#bad$ftp://x#http://c/3#$http://d#A&amp;B$http://e"
            + "$$$第1集$http://other");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < out.length(); i++) rows.add(out.getString(i));
        assertEquals(asList("第1集$http://a/1.m3u8", "第2集$https://b/2", "播放$http://c/3", "播放$http://d", "A&B$http://e"), rows);
        assertEquals(0, episodes(null).length());
        assertEquals(0, episodes("  ").length());
    }
}
