/*
 * Declares the contract between the incoming-call screen and its presenter: the view exposes
 * display operations, and the presenter adds only refresh on top of its base presenter.
 */
package co.lorbemex.android.activity.incomingcall;

import co.lorbemex.android.clean.presentation.BasePresenter;
import co.lorbemex.android.clean.presentation.BaseView;

public class IncomingCallContract {

    public interface View extends BaseView {

        void showAgentName(String agentName);

        /**
         * Takes a string resource id, not literal text.
         */
        void showCallStatus(int stringRes);

        void showMuted(boolean muted);

        void showConnecting();

        void showRinging();

        void showError();

        void hideCallUi();

        void showTimeout();

        void dismiss();

    }

    /**
     * Reloads the incoming call and updates the screen.
     */
    public interface Presenter extends BasePresenter {

        void refresh();

    }

}
