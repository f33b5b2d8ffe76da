/*
 * Start screen that schedules an alarm five seconds ahead, then loads base data on a worker thread
 * and moves on to SendMessage. If DataAPI reports no connection, a non-cancellable dialog must be
 * confirmed before the load starts. Whatever the outcome of the load, returnGetTokenResult runs on
 * the UI thread, clears this task's activities and opens SendMessage.
 */
package app.anonimo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import app.anonimo.utils.BaseUtils;
import app.anonimo.utils.api.DataAPI;
import app.anonimo.utils.service.AlarmHelper;

public class SplashScreen extends Activity {

    private Activity activity;
    private DataAPI dataAPI;
    private TextView progressInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._activity_splashscreen);

        activity = this;

        //wystartuj alarm za 5 sekund
        AlarmHelper alarmHelper = new AlarmHelper();
        // The trigger time is on the elapsed-realtime clock: now plus 5 * 1000 ms, i.e. 5000 ms
        // later.
        alarmHelper.createAlarm(activity, SystemClock.elapsedRealtime() + 5 * 1_000L);
        progressInfo = findViewById(R.id.progressInfo);
        //obsluga interfejsu
        dataAPI = new DataAPI(activity);
        if(dataAPI.isOnline()) {
            getToken();
        } else {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        getToken();
                    }
                }
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The dialog cannot be cancelled and has only an OK button, so the screen always leads
            // on to getToken.
            builder.setCancelable(false);
            builder.setMessage(activity.getString(R.string.connection_info)).setPositiveButton(activity.getString(R.string.ok), dialogClickListener).show();
        }
    }

    public void getToken() {
        Runnable getTokenRunnable = new Runnable(){
            @Override
            public void run(){
                // Gives the worker thread a Looper so that calls inside it which need one can run
                // there; each call to getToken starts a new thread.
                Looper.prepare();
                try {
                    // Base data is fetched first, then the token read through BaseUtils is sent
                    // with updateVersion; any exception is only printed, and the flow still
                    // continues to the next screen.
                    dataAPI.getBaseData();
                    BaseUtils baseUtils = new BaseUtils(activity);
                    String token = baseUtils.getToken();
                    dataAPI.updateVersion(token);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                runOnUiThread(returnGetTokenResult);
            }
        };

        Thread getTokenThread = new Thread(getTokenRunnable);
        getTokenThread.start();
    }

    private Runnable returnGetTokenResult = new Runnable() {
        @Override
        public void run() {
            // finishAffinity closes this activity and those below it in the task before
            // SendMessage starts, so pressing back from there does not return here.
            finishAffinity();
            Intent sendMessageIntent = new Intent(getApplicationContext(), SendMessage.class);
            startActivity(sendMessageIntent);
        }
    };
}
