/*
 * Tracked request that callers fail with a message and optional code.
 */
package com.syvabex.ixbenia;

import androidx.annotation.Nullable;

abstract class IxbeNiaRequest {

    abstract void fail(String message, @Nullable String code);
}
