package co.lorbemex.android.service

import android.os.Binder
import java.lang.ref.WeakReference

/**
 * Handed to clients bound to a communication service. The reference is weak so a client holding
 * the binder does not keep a stopped service in memory.
 */
class UjetBinder(service: UjetCommunicationService) : Binder() {
    val serviceReference: WeakReference<UjetCommunicationService> = WeakReference(service)
}
