package co.lorbemex.android.app.chat
