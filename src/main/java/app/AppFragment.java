package app;

/**
 * Marks the app's fragments, the screens NavActivity.showFragment puts on its back stack.
 */
public interface AppFragment {
}
