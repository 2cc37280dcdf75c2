/*
 * Presenter for the smart action host view, built from that view, the communication type and the
 * smart action.
 */
package co.lorbemex.android.smartaction.ui.host

import co.lorbemex.android.data.constant.CommunicationType
import co.lorbemex.android.smartaction.SmartAction

class SmartActionPresenter(private val view: SmartActionContract.View, type: CommunicationType?, smartAction: SmartAction?) : SmartActionContract.Presenter
