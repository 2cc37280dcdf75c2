/*
 * Runs the CSAT rating screen. onCreate wires a CsatRatingPresenter to the local repository and
 * the API manager, and Submit hands it a whole-star rating with the feedback text. The presenter
 * drives the view through setLoading, showError and showSuccess, and checks isActive. The retry
 * and success dialogs report back through OnCsatRatingListener, and closing either one finishes
 * the task.
 */
package co.lorbemex.android.app.csat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import co.lorbemex.android.R
import co.lorbemex.android.app.ActivityHelper
import co.lorbemex.android.app.csat.rating.CsatRatingContract
import co.lorbemex.android.app.csat.rating.CsatRatingPresenter
import co.lorbemex.android.app.csat.retry.CsatRetryDialogFragment
import co.lorbemex.android.app.csat.sucess.CsatSuccessDialogFragment
import co.lorbemex.android.clean.presentation.UjetBaseActivity
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.ui.button.FancyButton

/**
 * CSAT rating screen: stars, optional feedback and Submit. A failed send offers Resend/Skip, a
 * successful one thanks the user; closing either ends the screen.
 */
class UjetCsatActivity : UjetBaseActivity(), OnCsatRatingListener, CsatRatingContract.View {

    /**
     * Both stay null until onCreate runs, and the button also stays null if the layout lacks it.
     */
    private var presenter: CsatRatingPresenter? = null
    private var submitButton: FancyButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ujet_csat_rating_layout)
        presenter = CsatRatingPresenter(this, Injection.provideLocalRepository(this), Injection.provideApiManager(this))

        findViewById<TextView>(R.id.ujet_rating_title)?.setText(R.string.ujet_rating_title)
        val ratingBar = findViewById<RatingBar>(R.id.rating_bar)
        val feedback = findViewById<EditText>(R.id.ujet_session_feedback)
        submitButton = findViewById<FancyButton>(R.id.ujet_rate_submit_button)?.apply {
            setOnClickListener {
                // The float rating is truncated: 3.5 stars submits 3. A rating of 0.5, or a
                // missing rating bar, gives 0, which submits nothing.
                val rating = ratingBar?.rating?.toInt() ?: 0
                if (rating > 0) presenter?.submit(rating, feedback?.text?.toString())
            }
        }
    }

    /**
     * The layout is built in onCreate, so this override does nothing.
     */
    override fun setUpLayout() = Unit

    override fun isActive(): Boolean = !isFinishing && !isDestroyed

    override fun setLoading(loading: Boolean) {
        // A disabled button takes no clicks, so a second send cannot start while one is in flight.
        submitButton?.isEnabled = !loading
        submitButton?.setIndicatorVisible(loading)
    }

    override fun showError() {
        CsatRetryDialogFragment().show(supportFragmentManager, "CsatRetryDialogFragment")
    }

    override fun showSuccess() {
        CsatSuccessDialogFragment().show(supportFragmentManager, "CsatSuccessDialogFragment")
    }

    override fun onRetryClosed() {
        ActivityHelper.finishTask(this)
    }

    override fun onSuccessClosed() {
        ActivityHelper.finishTask(this)
    }

    companion object {
        @JvmStatic
        fun start(context: Context?) {
            // A null context is ignored. NEW_TASK lets a non-activity context start the screen,
            // and REORDER_TO_FRONT brings a running instance forward instead of stacking another
            // one.
            val context = context ?: return
            context.startActivity(Intent(context, UjetCsatActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
        }
    }
}
