/*
 * Runs as a scheduled job: a worker thread looks up the watched tags, fetches messages newer than
 * the stored last message date, saves them and posts a notification that opens Watched. Unlike
 * AlarmReceiver, it has no time gate and does not apply the main-tag-only setting. onStartJob
 * returns while the thread works, and the thread ends the job with jobFinished.
 */
package app.anonimo.utils.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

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

public class DownloadDataBackgroundService extends JobService {
    /**
     * Set anew in every onStartJob and read by that run's worker thread.
     */
    private       BaseNotification      baseNotification;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.i("## DTA-SERVICE ##", "WORKING");
        baseNotification   = new BaseNotification(this);
        // The service itself serves as the Context for the databases, the API and the intents used
        // by the thread.
        final Context context = this;

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Looper.prepare();

                // OBTÉM LISTA À SER PASSADA PARA O DADO DOWNLOAD
                String[]           tags            = null;
                int                i               = 0;
                TagDb              tagDb           = new TagDb(context);
                // The one-argument query takes no main-tag-only flag, so this job does not read
                // that setting.
                ArrayList<Tag>     watchedTagList  = tagDb.getWatchedTagListFromDb(false);

                tags = new String[watchedTagList.size()];
                for(Tag watchedTag : watchedTagList) { tags[i] = watchedTag.getName(); i++; }

                // With no watched tags nothing is fetched, but the job is still finished below.
                if (tags.length > 0) {
                    MessageTagDb messageTagDb   = new MessageTagDb(context);
                    Intent intent = null;
                    DataAPI dataAPI = new DataAPI(context);
                    ArrayList<ContentValues> newMessageTagList   = dataAPI.getMessageTagList(new BaseUtils(context).getToken(), tags, new ConfigurationDb(context).getConfigurationFromDb().getLastMessageDate());
                    if (newMessageTagList != null && newMessageTagList.size() > 0) {
                        // Each returned row is inserted into the message_watched_tag table before
                        // the notification is posted.
                        for (ContentValues newMessageTag : newMessageTagList) { messageTagDb.add("message_watched_tag", newMessageTag); }

                        // CRIA INTENT
                        try {
                            // Builds the same one-entry back stack as AlarmReceiver, so Watched
                            // starts with a non-empty history carrying type MESSAGE_LIST.
                            BackStackModel backStackModel = new BackStackModel();
                            ArrayList<BackModel> backModels = new ArrayList<>();
                            BackModel backModel = new BackModel();
                            backModel.setBackClass(Watched.class.getName());

                            ArrayList<BackParameterModel> backParameterModels = new ArrayList<>();
                            backParameterModels.add(new BackParameterModel("type", Integer.valueOf(BaseProperties.MESSAGE_LIST)));
                            backModel.setParameters(backParameterModels);
                            backModels.add(backModel);

                            // NEW_TASK is needed because a service is not an activity. CLEAR_TASK
                            // leaves Watched alone in its task.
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

                        // If building the Watched intent fails, the intent falls back to
                        // SendMessage, so a notification is still sent.
                        baseNotification.sendNotification(intent, context.getString(R.string.notification_for_tags));
                    }
                }
                // The work is done, so the system may let the job go.
                jobFinished(jobParameters, false);
            }
        });
        thread.start();

        // Returning true marks the job as still running until the worker calls jobFinished.
        return true;
    }

    /**
     * Returning true asks the system to reschedule a job stopped before jobFinished. The worker
     * thread itself is not interrupted here.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }
}
