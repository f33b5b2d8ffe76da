/*
 * Runs when the alarm set through AlarmHelper fires: a worker thread fetches new messages for the
 * watched tags, stores them and posts a notification, while onReceive itself sets the next alarm
 * at once. The fetch happens only when the stored last notification date is old enough, and that
 * date carries state from one run to the next. The wake lock that createAlarm takes for the next
 * alarm is released once the worker ends, whether or not anything was fetched.
 */
package app.anonimo.utils.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.anonimo.R;
import app.anonimo.SendMessage;
import app.anonimo.Watched;
import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.models.Tag;
import app.anonimo.utils.BaseNotification;
import app.anonimo.utils.BaseProperties;
import app.anonimo.utils.BaseUtils;
import app.anonimo.utils.api.DataAPI;
import app.anonimo.utils.backAction.BackModel;
import app.anonimo.utils.backAction.BackParameterModel;
import app.anonimo.utils.backAction.BackStackModel;

import java.util.ArrayList;
import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // onReceive runs on the main thread, so the database reads, network request and
        // notification go to a separate thread and onReceive can return at once.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Looper.prepare();
                // The interval constant is in minutes and is turned into milliseconds: with a
                // value of 15, at least 900,000 ms must separate two checks, and alarms that fire
                // sooner go straight to releasing the wake lock.
                if ((new Date().getTime() - new ConfigurationDb(context).getConfigurationFromDb().getLastNotificationDate().getTime()) >= (BaseProperties.NOTIFICATION_INTERVAL_FOR_REQUEST * 60 * 1000)) {
                    // MARCA COM A DATA DE ÚLTIMA VERIFICAÇÃO
                    {
                        ContentValues configurationValues = new ContentValues();
                        // The stamp is written before the download, so a check that finds nothing
                        // or fails still counts, and the next one waits a full interval.
                        configurationValues.put("last_notification_date", new Date().getTime());
                        new ConfigurationDb(context).updateConfiguration(configurationValues);
                    }

                    // OBTÉM LISTA À SER PASSADA PARA O DADO DOWNLOAD
                    String[]           tags            = null;
                    int                i               = 0;
                    TagDb              tagDb           = new TagDb(context);
                    // This setting is passed to the tag query, unlike the job service, which calls
                    // the query without it.
                    boolean            isOnlyMainTag   = new ConfigurationDb(context).getConfigurationFromDb().isNotificationForMainTagOnly();
                    ArrayList<Tag>     watchedTagList  = tagDb.getWatchedTagListFromDb(false, isOnlyMainTag);

                    tags = new String[watchedTagList.size()];
                    for(Tag watchedTag : watchedTagList) { tags[i] = watchedTag.getName(); i++; }

                    // With no watched tags, no request and no notification are made.
                    if (tags.length > 0) {
                        MessageTagDb messageTagDb   = new MessageTagDb(context);
                        Intent intent = null;
                        DataAPI dataAPI = new DataAPI(context);
                        ArrayList<ContentValues> newMessageTagList   = dataAPI.getMessageTagList(new BaseUtils(context).getToken(), tags, new ConfigurationDb(context).getConfigurationFromDb().getLastMessageDate());
                        if (newMessageTagList != null && newMessageTagList.size() > 0) {
                            for (ContentValues newMessageTag : newMessageTagList) { messageTagDb.add("message_watched_tag", newMessageTag); }

                            // CRIA INTENT
                            try {
                                // The notification opens Watched with a one-entry back stack
                                // carrying type MESSAGE_LIST, so the BackActionUtils methods,
                                // which read the last entry, start from a non-empty stack.
                                BackStackModel backStackModel = new BackStackModel();
                                ArrayList<BackModel> backModels = new ArrayList<>();
                                BackModel backModel = new BackModel();
                                backModel.setBackClass(Watched.class.getName());

                                ArrayList<BackParameterModel> backParameterModels = new ArrayList<>();
                                backParameterModels.add(new BackParameterModel("type", Integer.valueOf(BaseProperties.MESSAGE_LIST)));
                                backModel.setParameters(backParameterModels);
                                backModels.add(backModel);

                                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                                // non-activity context, and CLEAR_TASK leaves Watched as the only
                                // screen of that task.
                                intent = new Intent(context, Class.forName(Watched.class.getName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                backStackModel.setBackModels(backModels);
                                intent.putExtra("backStack", backStackModel);
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                                intent = new Intent(context, SendMessage.class);
                            } catch (NullPointerException npe) {
                                npe.printStackTrace();
                                intent = new Intent(context, SendMessage.class);
                            }

                            new BaseNotification(context).sendNotification(intent, context.getString(R.string.notification_for_tags));
                        }
                    }
                }
                // The check is done, so the wake lock taken when the next alarm was set goes. It is
                // posted to the main thread, where it runs after onReceive has set that alarm.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AlarmHelper.releaseWakelock();
                    }
                });
            }
        });
        // The next alarm is set right after the thread starts. getNotificationInterval is read as
        // minutes, so 30 puts the alarm 1,800,000 ms past the current elapsed realtime, the clock
        // used by the ELAPSED_REALTIME_WAKEUP alarm in AlarmHelper.
        thread.start();

        // REPETE O ALARME COM BASE NA CONFIGURAÇÃO DE TEMPO
        new AlarmHelper().createAlarm(context, SystemClock.elapsedRealtime() + (new ConfigurationDb(context).getConfigurationFromDb().getNotificationInterval() * 60 * 1000));
    }
}
