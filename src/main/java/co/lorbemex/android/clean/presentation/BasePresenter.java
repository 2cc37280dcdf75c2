package co.lorbemex.android.clean.presentation;

/**
 * The presenter side of a screen contract. Each contract's presenter declares the members its
 * view calls.
 */
public interface BasePresenter {
}
