/*
 * Receives touch events from the plugin; forward is class-synchronized.
 */
package com.syvabex.ixbenia;

import android.view.MotionEvent;

abstract class TouchForwarder {

    static synchronized void forward(MotionEvent event) {
    }
}
