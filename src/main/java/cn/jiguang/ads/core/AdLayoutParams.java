/*
 * Holds ad layout values: a layout type, a ratio, a margin type, four margins, and a width and
 * height. Callers fill it through chained setters or by writing the public fields directly, and
 * read it back through the getters. Nothing here checks or links the values, so a ratio can sit
 * beside a width and height that disagree with it.
 */
package cn.jiguang.ads.core;

/**
 * Description : 广告布局参数
 */
public class AdLayoutParams {
    /**
     * 布局类型
     */
    public int type;
    /**
     * 比例
     */
    public double ratio;
    /**
     * 边距类型
     */
    public int marginType;
    /**
     * 边距
     */
    public int marginLeft;
    /**
     * The four margins are stored as given, with no unit conversion or range check.
     */
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    /**
     * 布局宽高
     */
    public int width;
    public int height;

    /**
     * Returns the layout type field. The class has no getType, so this is the only getter for
     * type.
     */
    public int getPosition() {
        return type;
    }

    /**
     * Each setter returns this, so values can be chained in one expression. Fields are public and
     * stay 0 when never set.
     */
    public AdLayoutParams setType(int type) {
        this.type = type;return this;
    }

    public double getRatio() {
        return ratio;
    }

    public AdLayoutParams setRatio(double ratio) {
        this.ratio = ratio;return this;
    }

    public int getMarginType() {
        return marginType;
    }

    public AdLayoutParams setMarginType(int marginType) {
        this.marginType = marginType;return this;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public AdLayoutParams setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;return this;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public AdLayoutParams setMarginTop(int marginTop) {
        this.marginTop = marginTop;return this;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public AdLayoutParams setMarginRight(int marginRight) {
        this.marginRight = marginRight;return this;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public AdLayoutParams setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;return this;
    }

    public int getWidth() {
        return width;
    }

    public AdLayoutParams setWidth(int width) {
        this.width = width;return this;
    }

    public int getHeight() {
        return height;
    }

    public AdLayoutParams setHeight(int height) {
        this.height = height;return this;
    }

    @Override
    public String toString() {
        // The text starts with a line break and puts each field on its own indented line, so a
        // logged object prints as a separate block.
        return "\n{\n" +
                "  type=" + type +
                ",\n  ratio=" + ratio +
                ",\n  marginType=" + marginType +
                ",\n  marginLeft=" + marginLeft +
                ",\n  marginTop=" + marginTop +
                ",\n  marginRight=" + marginRight +
                ",\n  marginBottom=" + marginBottom +
                ",\n  width" + width +
                ",\n  height=" + height +
                "\n}";
    }
}
