package com.syvabex.ixbenia;

import androidx.annotation.Nullable;

import t6.f_2;

/**
 * Request that can be failed with a message and an optional error code.
 */
abstract class IxbeNiaRequest implements f_2 {

    abstract void fail(String message, @Nullable String code);
}
