/*
 * Holds the state behind the language screen: it loads the user's preferred language and the
 * available languages through UseCaseHandler, tells the view what to show, and saves the confirmed
 * code. The two loads in loadLanguages finish independently, so each callback stores its result
 * and calls updateView, which acts only once the list is present and the view is active.
 * currentLanguageCode follows the picker through setCurrentLanguageCode, while
 * selectedLanguageCode holds the stored preference and later the confirmed choice. onSelectClicked
 * saves the current code, and on success the view applies it and returns to the entry screen.
 */
package co.lorbemex.android.clean.presentation.language

import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.enduser.usecase.SaveUserPreferredLanguage
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.language.usecase.GetAvailableLanguages
import co.lorbemex.android.commons.util.MainLooper
import co.lorbemex.android.commons.util.Preconditions
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.libs.logger.Logger

class LanguagePresenter(
    private val localRepository: LocalRepository,
    useCaseHandler: UseCaseHandler,
    getAvailableLanguages: GetAvailableLanguages,
    chooseLanguage: ChooseLanguage,
    saveUserPreferredLanguage: SaveUserPreferredLanguage,
    view: LanguageContract.View,
    initialLanguageCode: String?
) : LanguageContract.Presenter {
    /**
     * Starts from the code the fragment restored and then tracks the picker; when non-null, it
     * takes precedence over selectedLanguageCode in updateView.
     */
    private var currentLanguageCode = initialLanguageCode
    private var selectedLanguageCode: String? = null
    /**
     * Available languages, passed to the view as its code list; null until
     * AvailableLanguagesCallback succeeds.
     */
    private var languageNames: MutableList<String>? = null
    /**
     * Set once a non-blank preferred language arrives, letting updateView show the list with that
     * preference when there is no current code.
     */
    private var hasPendingSelection = false

    private val view: LanguageContract.View = Preconditions.checkNotNull(view)
    private val useCaseHandler: UseCaseHandler
    private val getAvailableLanguages: GetAvailableLanguages
    private val chooseLanguage: ChooseLanguage
    private val saveUserPreferredLanguage: SaveUserPreferredLanguage

    init {
        this.useCaseHandler = Preconditions.checkNotNull(useCaseHandler)
        this.getAvailableLanguages = Preconditions.checkNotNull(getAvailableLanguages)
        this.chooseLanguage = Preconditions.checkNotNull(chooseLanguage)
        this.saveUserPreferredLanguage = Preconditions.checkNotNull(saveUserPreferredLanguage)
    }

    /**
     * With a current code, showing is posted to the main looper with a 200 ms delay, and the view
     * is checked again when the post runs, since it may have gone inactive meanwhile. Without a
     * current code, the stored preference is shown only if it has arrived; otherwise nothing
     * happens.
     */
    private fun updateView() {
        if (languageNames.isNullOrEmpty()) {
            return
        }

        if (view.isActive().not()) {
            return
        }

        if (currentLanguageCode != null) {
            MainLooper.postDelayed(Runnable {
                if (view.isActive()) {
                    view.showLanguages(languageNames, currentLanguageCode)
                }
            }, 200L)
        } else if (hasPendingSelection) {
            view.showLanguages(languageNames, selectedLanguageCode)
        }
    }

    /**
     * Both use cases are started back to back; their callbacks may finish in either order, and
     * each one calls updateView.
     */
    fun loadLanguages() {
        useCaseHandler.execute(chooseLanguage,
            ChooseLanguage.RequestValues(),
            UserPreferredLanguageCallback()
        )
        useCaseHandler.execute(getAvailableLanguages,
            GetAvailableLanguages.RequestValues(),
            AvailableLanguagesCallback()
        )
    }

    fun setCurrentLanguageCode(languageCode: String) {
        currentLanguageCode = languageCode
    }

    /**
     * Copies the current code into selectedLanguageCode before building the callback, which
     * snapshots it. A null current code is still sent, and then onSuccess does nothing.
     */
    fun onSelectClicked() {
        val entryCode = currentLanguageCode
        selectedLanguageCode = entryCode
        useCaseHandler.execute(saveUserPreferredLanguage,
            SaveUserPreferredLanguage.RequestValues(entryCode),
            SelectClickedCallback()
        )
    }

    private inner class SelectClickedCallback : UseCase.UseCaseCallback<SaveUserPreferredLanguage.ResponseValue> {
        /**
         * Captured when the callback is created, so a later change to selectedLanguageCode does
         * not change which code is applied.
         */
        private val savedCode = selectedLanguageCode

        override fun onSuccess(response: SaveUserPreferredLanguage.ResponseValue) {
            val languageCode = savedCode ?: return
            if (view.isActive().not()) {
                return
            }

            view.applyLanguage(languageCode)
            view.returnToEntry()
        }

        override fun onError() {
            Logger.e("Cannot update selected language")
        }

    }

    private inner class UserPreferredLanguageCallback : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
        override fun onSuccess(response: ChooseLanguage.ResponseValue) {
            // A blank code counts as no preference and leaves state untouched.
            if (response.languageCode.isBlank()) {
                return
            }

            selectedLanguageCode = response.languageCode
            hasPendingSelection = true
            updateView()
        }

        override fun onError() {
            Logger.e("Cannot get selected language")
        }

    }

    private inner class AvailableLanguagesCallback : UseCase.UseCaseCallback<GetAvailableLanguages.ResponseValue> {
        override fun onSuccess(response: GetAvailableLanguages.ResponseValue) {
            if (response.availableLanguages.isEmpty()) {
                return
            }

            // Copied into a new list, so later changes to the response list do not reach the
            // presenter.
            languageNames = ArrayList(response.availableLanguages)
            updateView()
        }

        override fun onError() {
            Logger.e("Cannot get list of languages")
        }
    }
}
