package com.syvabex.ujetcapacitor;

/**
 * Implemented by the host Application: initializes the Firebase app that the SDK's push notifications use, from
 * the firebaseConfig given to UjetCapacitorPlugin.initialize.
 */
public interface UjetFirebaseInitializer {
    void initializeFirebase(String projectId, String applicationId, String apiKey, String gcmSenderId);
}
