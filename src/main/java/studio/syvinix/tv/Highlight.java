/*
 * Holds one highlight: a time in seconds plus display text, which falls back to "精彩" when blank.
 */
package studio.syvinix.tv;

/**
 * 一个精彩片段：秒数 + 显示文字。
 */
public final class Highlight {
    public final int timeSec;
    public final String text;

    public Highlight(int timeSec, String text) {
        this.timeSec = timeSec;
        this.text = text == null || text.trim().isEmpty() ? "精彩" : text.trim();
    }

    public long timeMs() {
        // Multiplies in int before widening. Times of up to 1,000,000 s, the limit
        // HighlightMap.parse accepts, give at most 1,000,000,000 and stay in range.
        return timeSec * 1000;
    }
}
