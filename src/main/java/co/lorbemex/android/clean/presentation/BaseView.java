package co.lorbemex.android.clean.presentation;

/**
 * The view side of a screen contract.
 */
public interface BaseView {
    /**
     * @return {@code true} while the view can still be updated by its presenter.
     */
    boolean isActive();
}
