/*
 * Builds the survey as rows inflated into one container, one layout per question kind. Each answer
 * goes to SurveyPresenter as soon as it changes: ratings through onRatingChanged, and text, scale
 * and enumeration choices through putAnswer. The presenter, built in onCreate, loads the survey on
 * every resume and calls the View methods here. Those calls build rows, toggle loading and Submit,
 * flag the required CSAT question, and swap to the error or success fragment. The host activity
 * must implement SurveyListener, which hears when the survey is finished.
 */
package co.lorbemex.android.app.survey.rating

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import co.lorbemex.android.R
import co.lorbemex.android.app.FragmentHelper
import co.lorbemex.android.app.common.BaseFragment
import co.lorbemex.android.app.survey.SurveyListener
import co.lorbemex.android.app.survey.error.SurveyErrorFragment
import co.lorbemex.android.app.survey.error.SurveyErrorType
import co.lorbemex.android.app.survey.success.SurveySuccessFragment
import co.lorbemex.android.clean.domain.survey.usecase.GetSurvey
import co.lorbemex.android.clean.domain.survey.usecase.SendSurvey
import co.lorbemex.android.clean.entity.survey.ValidAnswer
import co.lorbemex.android.internal.Injection

/**
 * The survey questions screen: one row per question (star or CSAT rating, free text, scale or
 * enumeration), answered into SurveyPresenter and sent with Submit.
 */
internal class SurveyFragment : BaseFragment(), SurveyContract.View {

    /**
     * Created in onCreate; null until then, so every use goes through a safe call.
     */
    private var presenter: SurveyPresenter? = null
    private var listener: SurveyListener? = null
    /**
     * View references are set in onCreateView; methods reached earlier do nothing.
     */
    private var questionsContainer: LinearLayout? = null
    private var submitButton: View? = null
    private var progress: View? = null
    /**
     * Title of the CSAT row; setCsatState puts the required error on it.
     */
    private var csatTitle: TextView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing at attach surfaces a host without SurveyListener at once, rather than when the
        // survey ends.
        listener = context as? SurveyListener
            ?: throw ClassCastException("$context should implement SurveyListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        val surveyRepository = Injection.provideSurveyRepository(context)
        // GetSurvey and SendSurvey share one survey repository.
        presenter = SurveyPresenter(
            this, Injection.provideLocalRepository(context), Injection.provideUseCaseHandler(),
            GetSurvey(surveyRepository), SendSurvey(surveyRepository)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ujet_fragment_survey_rating, container, false)
        view.setBackgroundColor(ujetStyle.primaryBackgroundColor)
        questionsContainer = view.findViewById(R.id.content_view_container)
        progress = view.findViewById(R.id.loading_menu_progress)
        // The layout may carry either submit id; the first one found gets the click. With neither,
        // Submit is never wired and setSubmitEnabled does nothing.
        submitButton = (view.findViewById<View>(R.id.submit) ?: view.findViewById(R.id.submit_button_portrait))?.apply {
            setOnClickListener { presenter?.submitSurvey() }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, so coming back to the screen loads the survey
        // again.
        presenter?.loadSurvey()
    }

    override fun onDetach() {
        // Cleared so a finish reported after detaching reaches no activity.
        listener = null
        super.onDetach()
    }

    override fun setLoading(show: Boolean) {
        progress?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onQuestionsLoaded() {
        setLoading(false)
    }

    override fun setQuestionView(position: Int, view: TextView) {
        view.tag = position
    }

    override fun showStarQuestion(position: Int, question: String) {
        addRatingQuestion(position, question, isCsat = false)
    }

    override fun showCsatQuestion(position: Int, question: String) {
        // Only the last CSAT question shown keeps its title here.
        csatTitle = addRatingQuestion(position, question, isCsat = true)
    }

    override fun setSubmitEnabled(show: Boolean) {
        submitButton?.isEnabled = show
    }

    override fun showContent() {
        // Removes every row added so far; question rows must be added after this call.
        questionsContainer?.removeAllViews()
    }

    override fun onSurveyFinished() {
        listener?.finishSurvey()
    }

    override fun showError(errorType: SurveyErrorType) {
        // A fragment transaction needs an attached fragment, so calls arriving after removal are
        // dropped.
        if (!isAdded) return
        val fragment = SurveyErrorFragment().apply {
            // The type travels as its enum name, e.g. REQUEST_FAILED becomes "REQUEST_FAILED".
            // Clearing the back stack keeps Back from returning to the answered questions.
            arguments = Bundle().apply { putString("survey_error_type", errorType.name) }
        }
        FragmentHelper.replaceFragmentClearingBackStack(this, fragment, "SurveyErrorFragment")
    }

    override fun navigateToSuccess(surveyId: String?) {
        if (!isAdded) return
        val fragment = SurveySuccessFragment().apply {
            arguments = Bundle().apply {
                // The elvis covers the whole chain: a missing presenter or a null signOffText both
                // fall back to the default sign-off string. The surveyId argument is not used.
                putString("extra_message", presenter?.signOffText ?: getString(R.string.ujet_survey_sign_off_text))
            }
        }
        FragmentHelper.replaceFragmentClearingBackStack(this, fragment, "SurveySuccessFragment")
    }

    override fun setCsatState(showError: Boolean, answered: Boolean) {
        // The error shows only when asked for and the CSAT is still unanswered. For example (true,
        // false) shows the required text, while (true, true) or (false, x) clears it.
        csatTitle?.error = if (showError && !answered) getString(R.string.ujet_survey_required_text) else null
    }

    override fun showFreeFormQuestion(position: Int, question: String) {
        // With no container the question is skipped.
        val row = inflateRow(R.layout.ujet_survey_free_form_layout) ?: return
        row.findViewById<EditText>(R.id.free_form_text)?.apply {
            // The question is shown as the hint, since this row has no title.
            hint = question
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Saved on every keystroke, trimmed, so "  ok " is stored as "ok"; a null text
                    // becomes "".
                    presenter?.putAnswer(position, s?.toString()?.trim() ?: "")
                }
            })
        }
    }

    override fun showScaleQuestion(position: Int, question: String, answers: List<ValidAnswer>) {
        val row = inflateRow(R.layout.ujet_survey_numeric_scale_layout) ?: return
        row.findViewById<TextView>(R.id.numeric_scale_title)?.text = question
        addAnswerButtons(row.findViewById(R.id.numeric_scale_container), position, answers)
    }

    override fun showEnumerationQuestion(position: Int, question: String, answers: List<ValidAnswer>) {
        val row = inflateRow(R.layout.ujet_survey_enumerated_text_layout) ?: return
        row.findViewById<TextView>(R.id.enumerated_text_title)?.text = question
        addAnswerButtons(row.findViewById(R.id.enumerated_text_container), position, answers)
    }

    private fun addRatingQuestion(position: Int, question: String, isCsat: Boolean): TextView? {
        val row = inflateRow(R.layout.ujet_survey_rating_view_layout) ?: return null
        val title = row.findViewById<TextView>(R.id.rating_title)?.apply { text = question }
        // Only touches by the user are forwarded, so rating values set in code record no answer.
        // The float is cut to an Int, e.g. 3.5 becomes 3.
        row.findViewById<RatingBar>(R.id.rating_bar)?.setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) presenter?.onRatingChanged(isCsat, rating.toInt(), position)
        }
        return title
    }

    /**
     * One button per answer choice; the chosen key is the answer.
     */
    private fun addAnswerButtons(container: ViewGroup?, position: Int, answers: List<ValidAnswer>) {
        // Without a container no buttons are added.
        val parent = container ?: return
        answers.forEach { answer ->
            val button = Button(parent.context).apply {
                // The label falls back to the key when the answer has no value.
                text = answer.value ?: answer.key
                setOnClickListener {
                    // Deselecting every child first keeps the selection single-choice within this
                    // container.
                    for (i in 0 until parent.childCount) parent.getChildAt(i).isSelected = false
                    isSelected = true
                    // A choice with a null key is stored as "".
                    presenter?.putAnswer(position, answer.key ?: "")
                }
            }
            parent.addView(button)
        }
    }

    private fun inflateRow(layoutId: Int): View? {
        val container = questionsContainer ?: return null
        // Inflating against the container without attaching gives the row its layout params;
        // adding it here places it after the earlier rows.
        val row = layoutInflater.inflate(layoutId, container, false)
        container.addView(row)
        return row
    }
}
