/*
 * Holds only the confirm view, which the dialog's static click handlers read through it.
 */
package co.lorbemex.android.smartaction.ui.screenshot.confirm

internal class ScreenshotConfirmPresenter(val view: ScreenshotConfirmContract.View) : ScreenshotConfirmContract.Presenter
