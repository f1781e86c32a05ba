package dev.valledex.shell;

/** The window split at the fold. */
final class TabletopGeometry {
    final int windowW, windowH;
    /** Bottom edge of the game; below it is the controls' area. */
    final int gameBottom;
    /** Where the controls begin, at or below the game's bottom. */
    final int areaTop;
    /**
     * The window height is at least 2, so the range 1 to windowH - 1 is never empty. The areaTop
     * value is never above gameBottom. For example, (0, 0, 5, -3) gives a 1x2 window with
     * gameBottom 1 and areaTop 1.
     */
    TabletopGeometry(int windowW, int windowH, int gameBottom, int areaTop) {
        this.windowW = Math.max(1, windowW);
        this.windowH = Math.max(2, windowH);
        this.gameBottom = clamp(gameBottom, 1, this.windowH - 1);
        this.areaTop = clamp(areaTop, this.gameBottom, this.windowH - 1);
    }
    boolean same(TabletopGeometry o) {
        return o != null && o.windowW == windowW && o.windowH == windowH
                && o.gameBottom == gameBottom && o.areaTop == areaTop;
    }
    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
    @Override public String toString() {
        return "window " + windowW + "x" + windowH + ", game "
                + windowW + "x" + gameBottom + ", controls from " + areaTop;
    }
}
