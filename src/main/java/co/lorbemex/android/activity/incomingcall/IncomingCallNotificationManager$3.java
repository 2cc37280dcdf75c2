package co.lorbemex.android.activity.incomingcall;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import co.lorbemex.android.clean.domain.UseCase;
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage;

/**
 * Applies the chosen SDK language to the application resources, so the incoming call
 * notification that showIncomingCallNotification builds next is in that language.
 */
class IncomingCallNotificationManager$3 implements UseCase.UseCaseCallback<ChooseLanguage.ResponseValue> {

    public final IncomingCallNotificationManager manager;

    public IncomingCallNotificationManager$3(IncomingCallNotificationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onSuccess(ChooseLanguage.ResponseValue response) {
        String languageCode = response != null ? response.getLanguageCode() : null;
        // Without a chosen language the device language stays in use.
        if (languageCode == null || languageCode.isEmpty()) {
            return;
        }
        Resources resources = manager.appContext.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(languageCode));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @Override
    public final void onError() {
    }
}
