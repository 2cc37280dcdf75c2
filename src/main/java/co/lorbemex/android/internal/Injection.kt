/*
 * Assembles the SDK's shared services, repositories, data sources and use cases, so callers do not
 * wire them by hand. Functions that take a Context pass it down to the repositories and local
 * sources they build. Functions without one return objects from getInstance with no arguments.
 * ApiManager is the hub: every remote source, and the survey and deflected-event repositories,
 * receive it. It is itself built from an ApiRunner, which needs the Authenticator and an error
 * handler. @JvmStatic on each function lets Java code call them as Injection.provideX(...) without
 * going through INSTANCE.
 */
package co.lorbemex.android.internal

import android.content.Context

import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.api.lib.ApiRunner
import co.lorbemex.android.api.lib.Authenticator
import co.lorbemex.android.clean.data.audiblemessages.AudibleMessageRepositoryImpl
import co.lorbemex.android.clean.data.audiblemessages.source.AudibleMessageLocalDataSource
import co.lorbemex.android.clean.data.audiblemessages.source.AudibleMessageRemoteDataSource
import co.lorbemex.android.clean.data.company.CompanyRepositoryImpl
import co.lorbemex.android.clean.data.company.source.CompanyLocalDataSource
import co.lorbemex.android.clean.data.company.source.CompanyRemoteDataSource
import co.lorbemex.android.clean.data.deflectedevent.DeflectedEventRepositoryImpl
import co.lorbemex.android.clean.data.device.DeviceRepositoryImpl
import co.lorbemex.android.clean.data.enduser.EndUserRepositoryImpl
import co.lorbemex.android.clean.data.inappivrcall.InAppIvrCallRepositoryImpl
import co.lorbemex.android.clean.data.inappivrcall.source.InAppIvrCallLocalDataSource
import co.lorbemex.android.clean.data.inappivrcall.source.InAppIvrCallRemoteDataSource
import co.lorbemex.android.clean.data.menu.MenuRepositoryImpl
import co.lorbemex.android.clean.data.menu.source.MenuLocalDataSource
import co.lorbemex.android.clean.data.menu.source.MenuRemoteDataSource
import co.lorbemex.android.clean.data.survey.SurveyRepositoryImpl
import co.lorbemex.android.clean.domain.UseCaseHandler
import co.lorbemex.android.clean.domain.company.usecase.GetCompany
import co.lorbemex.android.clean.domain.deflectedevent.usecase.SendDeflectedEvent
import co.lorbemex.android.clean.domain.device.usecase.GetPhoneNumber
import co.lorbemex.android.clean.domain.enduser.usecase.SaveEndUser
import co.lorbemex.android.clean.domain.language.LanguageChooser
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage
import co.lorbemex.android.clean.domain.menu.usecase.GetSelectedMenuId
import co.lorbemex.android.clean.presentation.deflectedevent.DeflectedEventManager
import co.lorbemex.android.clean.presentation.general.UjetErrorHandler
import co.lorbemex.android.clean.util.AppExecutors
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.commons.libs.uson.Uson
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.modulemanager.EntryPointFactory
import co.lorbemex.android.modulemanager.entrypoints.configuration.Configuration as ConfigurationEntryPoint
import co.lorbemex.android.ui.style.UjetStyle

/**
 * Enables injection of app implementation. This makes it easy to
 * provide implementation and control their scope.
 */
internal object Injection {

  /**
   * Builds ApiManager and the ApiRunner behind it. Both take the same Configuration, Uson and
   * AppExecutors, from the same getInstance calls.
   */
  @JvmStatic
  fun provideApiManager(context: Context): ApiManager {
    // All arguments are evaluated on every call. Each call therefore constructs a new
    // UjetErrorHandler, plus a new SaveEndUser and GetPhoneNumber for the Authenticator. No
    // provider reached from here may call provideApiManager again, or the calls recurse without
    // end.
    return ApiManager.getInstance(
      provideConfiguration(),
      provideAppExecutors(),
      provideUson(),
      ApiRunner.getInstance(
        provideConfiguration(),
        provideUson(),
        provideAppExecutors(),
        provideAuthenticator(context),
        provideUjetErrorHandler(context),
      ),
    )
  }

  /**
   * Pairs the audible message local source, which reads from the context, with a remote source
   * built on ApiManager.
   */
  @JvmStatic
  fun provideAudibleMessageRepository(context: Context): AudibleMessageRepositoryImpl {
    return AudibleMessageRepositoryImpl.getInstance(
      provideAudibleMessageLocalDataSource(context),
      provideAudibleMessageRemoteDataSource(context),
    )
  }

  /**
   * Authenticator depends on end-user and device use cases. It is built only from repositories
   * that do not need ApiManager, which keeps provideApiManager free of recursion.
   */
  @JvmStatic
  fun provideAuthenticator(context: Context): Authenticator {
    return Authenticator.getInstance(
      provideConfiguration(),
      context,
      provideAppExecutors(),
      provideUson(),
      provideUseCaseHandler(),
      provideSaveEndUser(context),
      provideGetPhoneNumber(context),
    )
  }

  /**
   * Company data comes from two sources: a local one built from context and Uson, and a remote one
   * built on a freshly evaluated provideApiManager.
   */
  @JvmStatic
  fun provideCompanyRepository(context: Context): CompanyRepositoryImpl {
    return CompanyRepositoryImpl.getInstance(
      CompanyLocalDataSource.getInstance(
        context,
        Uson.getInstance()
      ),
      CompanyRemoteDataSource.getInstance(provideApiManager(context)),
    )
  }

  /**
   * This one call reaches provideApiManager four times. There is one call each for the
   * deflected-event repository and the menu repository. There are two company repositories: one
   * for GetCompany and one inside provideLanguageChooser.
   */
  @JvmStatic
  fun provideDeflectedEventManager(context: Context): DeflectedEventManager {
    return DeflectedEventManager.getInstance(
      provideUjetContext(context),
      provideUseCaseHandler(),
      SendDeflectedEvent(DeflectedEventRepositoryImpl.getInstance(provideApiManager(context))),
      GetSelectedMenuId(provideMenuRepository(context)),
      ChooseLanguage(provideLanguageChooser(context)),
      GetCompany(provideCompanyRepository(context)),
    )
  }

  /**
   * The device repository is built from context and Uson only. That lets GetPhoneNumber, and so
   * the Authenticator, avoid ApiManager.
   */
  @JvmStatic
  fun provideDeviceRepository(context: Context): DeviceRepositoryImpl {
    return DeviceRepositoryImpl.getInstance(context, Uson.getInstance())
  }

  /**
   * The end-user repository is built from context and Uson only. It feeds both SaveEndUser and
   * LanguageChooser.
   */
  @JvmStatic
  fun provideEndUserRepository(context: Context): EndUserRepositoryImpl {
    return EndUserRepositoryImpl.getInstance(context, Uson.getInstance())
  }

  @JvmStatic
  fun provideInAppIvrCallRepository(context: Context): InAppIvrCallRepositoryImpl {
    return InAppIvrCallRepositoryImpl.getInstance(
      InAppIvrCallLocalDataSource.getInstance(
        context,
        Uson.getInstance()
      ),
      InAppIvrCallRemoteDataSource.getInstance(provideApiManager(context)),
    )
  }

  /**
   * A new LanguageChooser is constructed on every call. The current locale is read at that moment,
   * so a chooser built before a locale change keeps the older value.
   */
  @JvmStatic
  fun provideLanguageChooser(context: Context): LanguageChooser {
    return LanguageChooser(
      LocaleUtil.getCurrentLocale(context),
      provideConfiguration(),
      provideCompanyRepository(context),
      provideEndUserRepository(context),
      provideDeviceRepository(context),
      provideLocalRepository(context),
    )
  }

  /**
   * LocalRepository is keyed on the same Configuration object that the API layer receives.
   */
  @JvmStatic
  fun provideLocalRepository(context: Context): LocalRepository {
    return LocalRepository.getInstance(context, provideConfiguration())
  }

  /**
   * Menu data follows the same local-plus-remote split as company data, so each call also
   * evaluates provideApiManager.
   */
  @JvmStatic
  fun provideMenuRepository(context: Context): MenuRepositoryImpl {
    return MenuRepositoryImpl.getInstance(
      MenuLocalDataSource.getInstance(context, Uson.getInstance()),
      MenuRemoteDataSource.getInstance(provideApiManager(context)),
    )
  }

  /**
   * The survey repository goes straight to ApiManager, with no local source.
   */
  @JvmStatic
  fun provideSurveyRepository(context: Context): SurveyRepositoryImpl {
    return SurveyRepositoryImpl.getInstance(provideApiManager(context))
  }

  @JvmStatic
  fun provideUjetContext(context: Context): UjetContext {
    return UjetContext.getInstance(context)
  }

  @JvmStatic
  private fun provideAudibleMessageLocalDataSource(context: Context): AudibleMessageLocalDataSource {
    return AudibleMessageLocalDataSource.getInstance(context, Uson.getInstance())
  }

  /**
   * This is private, so the remote audible message source is reached only through
   * provideAudibleMessageRepository.
   */
  @JvmStatic
  private fun provideAudibleMessageRemoteDataSource(context: Context): AudibleMessageRemoteDataSource {
    return AudibleMessageRemoteDataSource.getInstance(provideApiManager(context))
  }

  /**
   * A new handler is built on every call. The UjetInternal callback and listener are read now; a
   * handler built before the host set them reads them when an error comes. The company local source is built
   * directly rather than through provideCompanyRepository. provideApiManager calls this method,
   * and going through the repository would call provideApiManager again.
   */
  @JvmStatic
  fun provideUjetErrorHandler(context: Context): UjetErrorHandler {
    return UjetErrorHandler(
      UjetInternal.ujetErrorCallback,
      UjetInternal.ujetErrorListener,
      context,
      CompanyLocalDataSource.getInstance(context, Uson.getInstance())
    )
  }

  @JvmStatic
  fun provideUploadRepository(context: Context): UploadRepository {
    return UploadRepository.getInstance(
      context,
    )
  }

  /**
   * Configuration here is not imported, so it names the type in this package. The module manager's
   * type of the same name is imported under the alias ConfigurationEntryPoint to avoid the clash.
   */
  @JvmStatic
  fun provideConfiguration(): Configuration {
    return Configuration.getInstance()
  }

  @JvmStatic
  fun provideUseCaseHandler(): UseCaseHandler {
    return UseCaseHandler.getInstance()
  }

  @JvmStatic
  fun provideUjetEventNotificationManager(): UjetEventNotificationManager {
    return UjetEventNotificationManager.getInstance()
  }

  @JvmStatic
  fun provideAppExecutors(): AppExecutors {
    return AppExecutors.getInstance()
  }

  /**
   * This returns the same Uson.getInstance() that other providers call inline.
   */
  @JvmStatic
  private fun provideUson(): Uson {
    return Uson.getInstance()
  }

  /**
   * This builds a new SaveEndUser on each call. It is used only by provideAuthenticator.
   */
  @JvmStatic
  private fun provideSaveEndUser(context: Context): SaveEndUser {
    return SaveEndUser(provideEndUserRepository(context))
  }

  /**
   * This builds a new GetPhoneNumber on each call. It is used only by provideAuthenticator.
   */
  @JvmStatic
  private fun provideGetPhoneNumber(context: Context): GetPhoneNumber {
    return GetPhoneNumber(provideDeviceRepository(context))
  }

  /**
   * Style is built from the context and the Configuration entry point that EntryPointFactory
   * returns for the aliased class. It is not built from provideConfiguration.
   */
  @JvmStatic
  fun provideUjetStyle(context: Context): UjetStyle {
    return UjetStyle.getInstance(context, EntryPointFactory.provideEntryPoint(ConfigurationEntryPoint::class.java))
  }
}
