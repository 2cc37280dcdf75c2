package co.lorbemex.android.app.call.phonenumber.callCreate

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.lorbemex.android.R
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputContract
import co.lorbemex.android.clean.domain.UseCase
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.inappivrcall.usecase.InformInAppIvrCall
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.libs.logger.Logger
import java.util.Date

/**
 * In-app IVR call: the end user's phone calls the company's IVR number. Before dialing, the
 * server is told which number will call and for which menu, so it can join the phone call to this
 * app session; UjetInAppIvrActivity then follows the call.
 *
 * @param defaultNumber The IVR number to dial; the company's phone number is used when it is null
 */
internal class InAppIvrCallCreateDelegate(
    private val context: Context,
    private val ujetContext: UjetContext,
    private val useCaseHandler: UseCaseHandler,
    private val getCompany: GetCompany,
    private val getSelectedMenuId: GetSelectedMenuId,
    private val informInAppIvrCall: InformInAppIvrCall,
    private val chooseLanguage: ChooseLanguage,
    private val view: PhoneNumberInputContract.View,
    private val defaultNumber: String?
) : CallCreateDelegate {

    private var companyPhoneNumber: String? = null

    override fun initialize() {
        useCaseHandler.execute(
            getCompany,
            GetCompany.RequestValues(false),
            object : UseCase.UseCaseCallback<GetCompany.ResponseValue> {
                override fun onSuccess(response: GetCompany.ResponseValue) {
                    companyPhoneNumber = response.company.phoneNumber
                }

                override fun onError() {
                    Logger.w("Couldn't get the company phone number")
                }
            })
    }

    override fun createCall(phoneNumber: String?, label: String?, scheduledDate: Date?) {
        val ivrNumber = if (defaultNumber.isNullOrEmpty()) companyPhoneNumber else defaultNumber
        if (ivrNumber.isNullOrEmpty()) {
            Logger.w("No phone number to call")
            showCreateError()
            return
        }

        // Skipped entering a number: just dial, there is nothing to tell the server.
        if (phoneNumber == null) {
            dial(ivrNumber, false)
            return
        }

        useCaseHandler.execute(
            getSelectedMenuId,
            GetSelectedMenuId.RequestValues(ujetContext.menuKey),
            object : UseCase.UseCaseCallback<GetSelectedMenuId.ResponseValue> {
                override fun onSuccess(response: GetSelectedMenuId.ResponseValue) {
                    informCall(response.menuId, phoneNumber, ivrNumber)
                }

                override fun onError() {
                    // IVR mode (the host's IVR number) opens this screen without any menu: the
                    // IVR's own menu takes the call, so the request goes with its default menu.
                    if (!ujetContext.ivrPhoneNumber.isNullOrEmpty()) {
                        informCall(IVR_MODE_MENU_ID, phoneNumber, ivrNumber)
                        return
                    }
                    Logger.w("Couldn't get the selected menu id")
                    showCreateError()
                }
            })
    }

    private fun informCall(menuId: Int, phoneNumber: String, ivrNumber: String) {
        useCaseHandler.execute(
            chooseLanguage,
            ChooseLanguage.RequestValues(),
            object : UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {
                override fun onSuccess(response: ChooseLanguage.ResponseValue) {
                    informCall(menuId, phoneNumber, response.languageCode, ivrNumber)
                }

                override fun onError() {
                    informCall(menuId, phoneNumber, null, ivrNumber)
                }
            })
    }

    private fun informCall(menuId: Int, phoneNumber: String, language: String?, ivrNumber: String) {
        useCaseHandler.execute(
            informInAppIvrCall,
            InformInAppIvrCall.RequestValues(menuId, phoneNumber, language),
            object : UseCase.UseCaseCallback<InformInAppIvrCall.ResponseValue> {
                override fun onSuccess(response: InformInAppIvrCall.ResponseValue) {
                    dial(ivrNumber, true)
                }

                override fun onError() {
                    Logger.w("Failed to inform the in-app IVR call")
                    showCreateError()
                }
            })
    }

    /**
     * Opens the IVR call screen (when the server knows the call) and the dialer over it, then
     * closes the phone number screen.
     */
    private fun dial(ivrNumber: String, informed: Boolean) {
        if (!view.isActive) {
            return
        }

        if (informed) {
            context.startActivity(Intent(context, UjetInAppIvrActivity::class.java))
        }
        try {
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$ivrNumber")))
        } catch (e: ActivityNotFoundException) {
            Logger.w("No app to dial %s", ivrNumber)
        }
        view.finish()
    }

    private fun showCreateError() {
        if (view.isActive) {
            view.hideLoading()
            view.showMessage(context.getString(R.string.ujet_error_call_create_fail_android))
        }
    }

    private companion object {
        /** The menu of an in-app IVR request that names none (InAppIvrRequest's default). */
        const val IVR_MODE_MENU_ID = 1
    }
}
