/*
 * Layout size for an ad. It defaults to full width and automatic height, which are the negative
 * markers -1 and -2 rather than pixel values.
 */
package cn.jiguang.union.ads.base.api;

public class JAdSize {

    // 布局宽度
    public static final String AD_WIDTH = "width";
    // 布局高度
    public static final String AD_HEIGHT = "height";

    // 宽全屏
    public static final int FULL_WIDTH = -1;
    // 高自适应
    public static final int AUTO_HEIGHT = -2;

    public int width = FULL_WIDTH;
    public int height = AUTO_HEIGHT;

    public JAdSize(int width, int height) {
        this.height = height;
        this.width = width;
    }

    public JAdSize() {
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public String toString() {
        // Prints each dimension on its own line inside braces; for example, new JAdSize() shows
        // width=-1 and height=-2.
        return "\n{\n  width=" +
                width +
                ",\n  height=" +
                height +
                "\n}";
    }
}
