package app.ui;

/**
 * Resource id constant.
 */
public final class ViewIds {
    public static final int VIEW_ID = 2131296478;
}
