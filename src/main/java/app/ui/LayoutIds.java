package app.ui;

/**
 * Resource id constant.
 */
public final class LayoutIds {
    public static final int LAYOUT_ID = 2131492912;
}
