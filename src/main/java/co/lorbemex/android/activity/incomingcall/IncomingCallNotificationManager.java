/*
 * Posts a high-priority incoming-call notification whose custom layouts offer accept and decline
 * actions, each opening UjetIncomingCallActivity, and schedules a one-minute timeout.
 * showIncomingCallNotification stores the call id, builds intents from it, posts under
 * notification id 100013, and arms timeoutHandler with an IncomingCallNotificationManager$1
 * runnable. That runnable cancels the same notification id and may report the call failed through
 * apiManager, whose reply IncomingCallNotificationManager$2 handles by clearing localRepository
 * state. callId and timeoutHandler are mutable fields shared across calls, so only the latest
 * notification keeps a pending timeout.
 */
package co.lorbemex.android.activity.incomingcall;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import co.lorbemex.android.R;
import co.lorbemex.android.api.ApiManager;
import co.lorbemex.android.app.common.UjetNotificationManager;
import co.lorbemex.android.clean.domain.UseCaseHandler;
import co.lorbemex.android.clean.domain.language.usecase.ChooseLanguage;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.constant.IncomingCallState;
import co.lorbemex.android.internal.Injection;
import co.lorbemex.android.ui.style.UjetStyle;
import co.lorbemex.android.ui.util.DesignUtil;

public class IncomingCallNotificationManager extends UjetNotificationManager {
    public final Context appContext;
    public final ApiManager apiManager;
    public final LocalRepository localRepository;
    public final UseCaseHandler useCaseHandler;
    public final ChooseLanguage chooseLanguage;
    /**
     * Id of the call being shown; createCallIntent reads it, so it must be set before any intent
     * is built.
     */
    public int callId;

    /**
     * Null until the first notification and again after a timeout fires; reused otherwise.
     */
    public Handler timeoutHandler;

    public IncomingCallNotificationManager(Context context, ApiManager apiManager, LocalRepository localRepository, UseCaseHandler useCaseHandler, ChooseLanguage chooseLanguage) {
        super(context);

        appContext = context.getApplicationContext();

        this.apiManager = apiManager;
        this.localRepository = localRepository;
        this.useCaseHandler = useCaseHandler;
        this.chooseLanguage = chooseLanguage;

        //Register notification channel
        createNotificationChannel("ujet_incoming_call_notification", R.string.ujet_incoming_call_title, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the current thread's
     * Looper. Calling it again replaces both the notification and any pending timeout.
     */
    public final void showIncomingCallNotification(final String agentName, int callId) {
        // Set first because every createCallIntent call below copies this field into its intent.
        this.callId = callId;
        useCaseHandler.execute(chooseLanguage,
                new ChooseLanguage.RequestValues(),
                new IncomingCallNotificationManager$3(this));

        // From Android 12 (API 31, S) a PendingIntent must declare its mutability, so
        // FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT lets a reused PendingIntent take the
        // new call id.
        int intentFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Distinct request codes 100014 to 100016 keep the three PendingIntents apart: they share
        // a component and differ only in extras, which PendingIntent matching ignores, so equal
        // codes would merge them into one.
        PendingIntent pIntent = PendingIntent.getActivity(appContext, 100014, createCallIntent(null), intentFlag);
        PendingIntent acceptPendingIntent =
                PendingIntent.getActivity(appContext,
                        100015,
                        createCallIntent(IncomingCallState.CallAccepted),
                        intentFlag);
        PendingIntent rejectPendingIntent =
                PendingIntent.getActivity(appContext,
                        100016,
                        createCallIntent(IncomingCallState.CallDeclined),
                        intentFlag);

        // Two separate RemoteViews from one layout: the collapsed view gets text and transparent
        // buttons with no click actions, while the heads-up view, also used as the expanded view,
        // carries the accept and decline actions.
        RemoteViews contentView = new RemoteViews(appContext.getPackageName(), R.layout.ujet_notification_incoming_call);
        RemoteViews headsUpView = new RemoteViews(appContext.getPackageName(), R.layout.ujet_notification_incoming_call);

        UjetStyle ujetStyle = Injection.provideUjetStyle(appContext);

        // The avatar is set only when the style provides a default one; otherwise the layout's own
        // icon stays.
        if (ujetStyle.getDefaultAvatar() != null) {
            contentView.setImageViewBitmap(R.id.icon, DesignUtil.getBitmapFromDrawable(ujetStyle.getDefaultAvatar()));
            headsUpView.setImageViewBitmap(R.id.icon, DesignUtil.getBitmapFromDrawable(ujetStyle.getDefaultAvatar()));
        }

        String title = appContext.getString(R.string.ujet_incoming_call_title);

        contentView.setTextViewText(R.id.title, title);

        // Masking uiMode with UI_MODE_NIGHT_MASK and comparing to UI_MODE_NIGHT_YES decides
        // whether the dark text colors are used.
        boolean isDarkMode = (appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        contentView.setTextColor(R.id.title, DesignUtil.getColor(appContext, isDarkMode ? co.lorbemex.android.ui.UiResourceIds.color.ujet_white : co.lorbemex.android.ui.UiResourceIds.color.ujet_incoming_call_title));

        contentView.setTextViewText(R.id.agent_name, agentName);

        isDarkMode = (appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        contentView.setTextColor(R.id.agent_name, DesignUtil.getColor(appContext, isDarkMode ? co.lorbemex.android.ui.UiResourceIds.color.ujet_incoming_call_name_dark : co.lorbemex.android.ui.UiResourceIds.color.ujet_incoming_call_name));

        contentView.setInt(R.id.accept_call, "setBackgroundResource", android.R.color.transparent);
        contentView.setInt(R.id.decline_call, "setBackgroundResource", android.R.color.transparent);

        headsUpView.setTextViewText(R.id.title, title);

        isDarkMode = (appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        headsUpView.setTextColor(R.id.title, DesignUtil.getColor(appContext, isDarkMode ? co.lorbemex.android.ui.UiResourceIds.color.ujet_white : co.lorbemex.android.ui.UiResourceIds.color.ujet_incoming_call_title));

        headsUpView.setTextViewText(R.id.agent_name, agentName);

        isDarkMode = (appContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        headsUpView.setTextColor(R.id.agent_name, DesignUtil.getColor(appContext, isDarkMode ? co.lorbemex.android.ui.UiResourceIds.color.ujet_incoming_call_name_dark : co.lorbemex.android.ui.UiResourceIds.color.ujet_incoming_call_name));

        headsUpView.setOnClickPendingIntent(R.id.accept_call, acceptPendingIntent);
        headsUpView.setOnClickPendingIntent(R.id.decline_call, rejectPendingIntent);

        NotificationCompat.DecoratedCustomViewStyle notificationStyle =
                new NotificationCompat.DecoratedCustomViewStyle();

        // Tapping the body and the full-screen intent both open the activity with no status extra,
        // so the user chooses there; auto-cancel removes the notification on tap.
        NotificationCompat.Builder notificationBuilder =
                createNotificationBuilder("ujet_incoming_call_notification")
                        .setSmallIcon(R.drawable.ujet_ic_call_white_img)
                        .setContentTitle(appContext.getString(R.string.ujet_incoming_call_title))
                        .setContentText(agentName)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setStyle(notificationStyle)
                        .setContentIntent(pIntent)
                        .setCustomContentView(contentView)
                        .setCustomHeadsUpContentView(headsUpView)
                        .setCustomBigContentView(headsUpView)
                        .setFullScreenIntent(pIntent, true);

        NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the system service is unavailable nothing is posted, yet the timeout below is still
        // scheduled.
        if (notificationManager != null) {
            notificationManager.notify(100013, notificationBuilder.build());
        }

        // Removing pending callbacks on reuse drops the previous call's timeout, so only the
        // latest call can time out.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        } else {
            timeoutHandler.removeCallbacksAndMessages(null);
        }

        // Cancel the call if it is not answered within a minute
        timeoutHandler.postDelayed(new IncomingCallNotificationManager$1(this, callId), 60000L);
    }

    /**
     * Builds an activity intent that clears the existing task and carries call_id; only
     * CallAccepted or CallDeclined add incoming_call_status, while null or any other state leaves
     * it out.
     */
    public final Intent createCallIntent(IncomingCallState callStatus) {
        Intent intent = new Intent(appContext, UjetIncomingCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("call_id", callId);

        if (callStatus == IncomingCallState.CallAccepted) {
            intent.putExtra("incoming_call_status", IncomingCallState.CallAccepted);
        } else if (callStatus == IncomingCallState.CallDeclined) {
            intent.putExtra("incoming_call_status", IncomingCallState.CallDeclined);
        }

        return intent;
    }

}
