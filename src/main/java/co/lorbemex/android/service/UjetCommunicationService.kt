/*
 * Base lifecycle service for the SDK's communication services. On create it gets its shared
 * repositories and API manager from Injection, publishes itself as
 * UjetInternal.communicationService, and subscribes to language changes. It also listens for two
 * local broadcast actions, which it forwards to abstract hooks that subclasses implement.
 * onDestroy undoes each of these steps. It also clears uploaded media and deletes files named with
 * the SDK's photo and video prefixes from the app's external pictures and movies folders. Finally
 * it restores the locale captured at creation.
 */
package co.lorbemex.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import co.lorbemex.android.api.ApiManager
import co.lorbemex.android.common.util.LocaleUtil
import co.lorbemex.android.data.LocalRepository
import co.lorbemex.android.data.UjetContext
import co.lorbemex.android.data.repository.UploadRepository
import co.lorbemex.android.internal.Injection
import co.lorbemex.android.internal.UjetInternal
import co.lorbemex.android.libs.logger.Logger
import java.util.Locale

abstract class UjetCommunicationService : LifecycleService() {
    /**
     * Assigned in onCreate, so reading it before the service is created throws.
     */
    lateinit var apiManager: ApiManager

    lateinit var ujetContext: UjetContext

    lateinit var localRepository: LocalRepository

    internal lateinit var uploadRepository: UploadRepository

    /**
     * Captured before the language listener subscribes, so onDestroy restores the locale as it was
     * before any language change.
     */
    private lateinit var originLocale: Locale

    override fun onCreate() {
        super.onCreate()
        apiManager = Injection.provideApiManager(this)
        ujetContext = Injection.provideUjetContext(this)
        localRepository = Injection.provideLocalRepository(this)
        uploadRepository = Injection.provideUploadRepository(this)
        originLocale = LocaleUtil.getCurrentLocale(this)
        // languageListener is declared further down, but property initializers run at
        // construction, before onCreate, so it is already set here. onDestroy must unsubscribe
        // this same instance.
        Injection.provideLanguageChooser(this).subscribe(languageListener)

        UjetInternal.communicationService = this

        val intentFilter = IntentFilter().apply {
            addAction("co.lorbemex.broadcast.close_sdk")
            addAction("co.lorbemex.broadcast.end_communication")
        }
        // Local broadcasts reach this receiver only from within the same process, delivered on the
        // main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)

    }

    /**
     * Each bind returns a new UjetBinder wrapping this service; subclasses cannot change either
     * binding method.
     */
    final override fun onBind(intent: Intent): IBinder? = UjetBinder(this)

    final override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
        Injection.provideLanguageChooser(this).unsubscribe(languageListener)
        // Runs before the folder sweeps below, which remove only files with the SDK's prefixes.
        uploadRepository.clearMediaFiles()
        UjetInternal.communicationService = null

        // getExternalFilesDir can return null when external storage is unavailable, so the sweep
        // is skipped.
        val picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        if (picturesDir != null && picturesDir.exists() && picturesDir.isDirectory) {
            // listFiles returns null on an I/O error, which is checked next.
            val filesToDelete = picturesDir.listFiles()

            if (filesToDelete != null) {
                for (file in filesToDelete) {
                    // it is ujet photo file pattern
                    if (file.name.startsWith("ujet_photo_")) {
                        //just try to delete
                        if (file.delete()) Logger.d("%s was deleted", file.name)
                        else Logger.d("File to delete %s", file.name)
                    }
                }
            }
        }

        // Same sweep as for pictures, for the movies folder and the video prefix.
        val videosDir = getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        if (videosDir != null && videosDir.exists() && videosDir.isDirectory) {
            val filesToDelete = videosDir.listFiles()

            if (filesToDelete != null) {
                for (file in filesToDelete) {
                    // it is ujet video file pattern
                    if (file.name.startsWith("ujet_video_")) {
                        //just try to delete
                        if (file.delete()) Logger.d("%s was deleted", file.name)
                        else Logger.d("File to delete %s", file.name)
                    }
                }
            }
        }

        // Undoes any language change applied through languageListener during the service's life.
        LocaleUtil.updateLocale(this, originLocale)
        super.onDestroy()
    }

    /**
     * Applies each language the chooser emits; the id may be null.
     */
    private val languageListener: (String?) -> Unit = { localeId ->
        LocaleUtil.updateLocale(this, localeId)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other action is ignored.
            when (intent.action) {
                "co.lorbemex.broadcast.close_sdk" -> onCloseSdk()
                "co.lorbemex.broadcast.end_communication" -> onEndCommunication()
            }
        }
    }

    /**
     * Called on the main thread when the end-communication broadcast arrives.
     */
    protected abstract fun onEndCommunication()

    /**
     * Called on the main thread when the close-SDK broadcast arrives.
     */
    protected abstract fun onCloseSdk()

}
