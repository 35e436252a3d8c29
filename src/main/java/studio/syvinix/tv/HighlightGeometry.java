/*
 * Maps a 0–1 playback fraction to the pixel centre of a highlight marker on a timeline.
 */
package studio.syvinix.tv;

/**
 * 时间轴上精彩标记位置的计算。
 */
public final class HighlightGeometry {

    private HighlightGeometry() {}

    /**
     * 单个标记中心的像素 x。{@code fraction} 为 0–1 的进度，{@code reverse} 时从右往左；
     * 可用宽度不足 1 像素时退回到去掉左右边距后的宽度（至少 1）。
     */
    public static float markerX(int width, int left, int right, int markerWidth,
            int pad, float fraction, boolean reverse) {
        float f = reverse ? 1f - fraction : fraction;
        int span = width - left - right - markerWidth + pad * 2;
        if (span < 1) {
            span = Math.max(1, width - left - right);
        }
        // Example: width 1000, left 20, right 20, markerWidth 10, pad 4 and fraction 0.5 give span
        // 958 and x = 20 - 4 + 479 + 5 = 500.
        return left - pad + span * f + markerWidth / 2f;
    }
}
