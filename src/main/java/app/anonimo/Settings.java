/*
 * Shows and edits the notification settings: the notification switch, the main-tag-only switch and
 * the notification interval in minutes, plus the fixed watched-tag and message limits and hints
 * for battery optimization and blocked system notifications. onCreate builds the toolbar and
 * inflates the settings layout once, while onResume reads the stored Configuration, fills the
 * controls and attaches every listener. Each change is written straight to ConfigurationDb through
 * a single-column ContentValues update and, while notifications are on, reschedules the alarm
 * through AlarmHelper. The interval lives in a field that all the button handlers share, so the
 * screen, the stored value and the alarm stay in step.
 */
package app.anonimo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.models.Configuration;
import app.anonimo.utils.BaseProperties;
import app.anonimo.utils.CustomDateTime;
import app.anonimo.utils.CustomViewFunctions;
import app.anonimo.utils.ViewHelper;
import app.anonimo.utils.backAction.BackActionUtils;
import app.anonimo.utils.backAction.BackStackModel;
import app.anonimo.utils.service.AlarmHelper;

public class Settings extends AppCompatActivity {

    /**
     * Context handed to the helpers, dialogs and intents; it is set again in onResume.
     */
    private Activity activity;
    private ConfigurationDb configurationDb;
    /**
     * Snapshot read in onResume; listeners write changes to the database, not to this object.
     */
    private Configuration configuration;
    private LayoutInflater inflater;
    private CustomViewFunctions customViewFunctions;
    /**
     * Back stack received through the "backStack" intent extra and passed on when the user leaves
     * this screen.
     */
    private BackStackModel backStackModel = null;
    private Menu menu;
    private ActionBar actionBar = null;
    /**
     * Working copy of the interval in minutes, shared by all four interval handlers; each handler
     * writes it back under "notification_interval" right after changing it, so it matches the
     * stored value.
     */
    private int notificationIntervalValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._main_layout);

        Toolbar actionBarToolbar = findViewById(R.id.actionBar);
        actionBarToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(actionBarToolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        actionBar.setTitle(getResources().getString(R.string.settings));

        actionBar.show();

        activity = this;
        // May be null if the starting intent carries no "backStack" extra; it is passed on
        // unchanged.
        backStackModel = (BackStackModel) getIntent().getSerializableExtra("backStack");
        customViewFunctions = new CustomViewFunctions(activity);
        configurationDb = new ConfigurationDb(activity);
        // The instance is not kept; only its constructor runs.
        new ViewHelper(activity, backStackModel);
        inflater = LayoutInflater.from(this);

        RelativeLayout rl = findViewById(R.id.content_elements);
        // The settings layout is inflated into the shared content container; attachToRoot is false
        // so the view can be added explicitly on the next line.
        ScrollView sv = (ScrollView)inflater.inflate(R.layout._settings, rl, false);
        rl.addView(sv);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main_activity_action_bar_menu, menu);
        // The settings entry is hidden because this screen is already the settings screen.
        menu.findItem(R.id.settings).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home: //back button
                // The home item is disabled before leaving so that a second quick tap cannot run
                // the back action twice.
                item.setEnabled(false);
                onBackPressed();
                break;
            default:break;
        }
        // Returns true for every item, so all selections count as handled here.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        activity = this;
        // The configuration is reloaded on every resume, so values changed elsewhere are shown
        // when the user comes back.
        configuration = configurationDb.getConfigurationFromDb();
        notificationIntervalValue = configuration.getNotificationInterval();

        final Switch notification = findViewById(R.id.notification);
        notification.setChecked(configuration.isNotification());

        final Switch mainTagOnly = findViewById(R.id.notification_for_main_tag_only);
        mainTagOnly.setChecked(configuration.isNotificationForMainTagOnly());

        final EditText notificationIntervalValueField = findViewById(R.id.notification_interval_value);
        // The stored minutes are shown through CustomDateTime.getHourAndMinutes rather than as a
        // raw number.
        notificationIntervalValueField.setText (CustomDateTime.getHourAndMinutes(notificationIntervalValue));

        final Button lessButton = findViewById(R.id.notification_interval_less);
        final Button moreButton = findViewById(R.id.notification_interval_more);

        // The dependent controls follow the switch state first; the system notification check
        // further down can override this.
        if(notification.isChecked()){
            enableNotificationsSettings();
        }
        else{
            disableNotificationsSettings();
        }

        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                ContentValues contentValues = new ContentValues();
                // The flag is stored as an integer column value.
                contentValues.put("notification", status ? 1 : 0); // true = 1, false = 0
                configurationDb.updateConfiguration(contentValues);

                if(status){
                    // The alarm fires one interval from now on the elapsed-realtime clock: for 90
                    // minutes that is 90 * 60 * 1000 = 5,400,000 ms after the current uptime.
                    new AlarmHelper().createAlarm(activity, SystemClock.elapsedRealtime() + (notificationIntervalValue * 60 * 1000));
                    enableNotificationsSettings();
                }
                else{
                    // Turning notifications off cancels the pending alarm and greys out the
                    // controls that depend on it.
                    new AlarmHelper().cancelAlarm(activity);
                    disableNotificationsSettings();
                }
            }
        });

        mainTagOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("notification_for_main_tag_only", status ? 1 : 0); // true = 1, false = 0
                configurationDb.updateConfiguration(contentValues);
            }
        });

        lessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing but show a message once the interval has reached
                // BaseProperties.NOTIFICATION_INTERVAL_MIN.
                if(notificationIntervalValue > BaseProperties.NOTIFICATION_INTERVAL_MIN){
                    // steps of one hour above an hour, one minute below
                    if(notificationIntervalValue == 60 || notificationIntervalValue < 60){
                        // At or below 60 minutes the step is one minute, e.g. 60 becomes 59.
                        notificationIntervalValue--;
                    }
                    else{
                        // Above 60 minutes the step is a full hour, e.g. 180 becomes 120.
                        notificationIntervalValue -= 60;
                    }

                    notificationIntervalValueField.setText (CustomDateTime.getHourAndMinutes(notificationIntervalValue));

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("notification_interval", notificationIntervalValue);
                    configurationDb.updateConfiguration(contentValues);

                    // The alarm is rescheduled only while notifications are on, so the new
                    // interval counts from this click.
                    if(notification.isChecked()){
                        new AlarmHelper().createAlarm(activity, SystemClock.elapsedRealtime() + (notificationIntervalValue * 60 * 1000));
                    }
                }
                else{
                    customViewFunctions.showMessage(activity.getString(R.string.notificationIntervalMinOn));
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(notificationIntervalValue < BaseProperties.NOTIFICATION_INTERVAL_MAX){
                    // steps of one hour from an hour up, one minute below
                    if(notificationIntervalValue == 60 || notificationIntervalValue > 60){
                        // From 60 minutes up the step is a full hour, e.g. 60 becomes 120.
                        notificationIntervalValue += 60;
                    }
                    else{
                        // Below 60 minutes the step is one minute, e.g. 59 becomes 60.
                        notificationIntervalValue++;
                    }

                    notificationIntervalValueField.setText (CustomDateTime.getHourAndMinutes(notificationIntervalValue));

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("notification_interval", notificationIntervalValue);
                    configurationDb.updateConfiguration(contentValues);

                    if(notification.isChecked()){
                        new AlarmHelper().createAlarm(activity, SystemClock.elapsedRealtime() + (notificationIntervalValue * 60 * 1000));
                    }
                }
                else{
                    customViewFunctions.showMessage(activity.getString(R.string.notificationIntervalMaxOn));
                }
            }
        });

        // A long press takes bigger steps: 300 minutes from an hour up, 15 minutes below.
        moreButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(notificationIntervalValue < BaseProperties.NOTIFICATION_INTERVAL_MAX){
                    if(notificationIntervalValue == 60 || notificationIntervalValue > 60){
                        // The jump is capped at NOTIFICATION_INTERVAL_MAX, and the max message is
                        // shown when the cap is hit.
                        if(notificationIntervalValue + 300 <= BaseProperties.NOTIFICATION_INTERVAL_MAX){
                            notificationIntervalValue += 300;
                        }
                        else{
                            notificationIntervalValue = BaseProperties.NOTIFICATION_INTERVAL_MAX;
                            customViewFunctions.showMessage(activity.getString(R.string.notificationIntervalMaxOn));
                        }
                    }
                    else{
                        // Below an hour, 15-minute steps stop at 60, e.g. 50 becomes 60 instead of
                        // 65; the next long press then uses 300-minute steps.
                        if(notificationIntervalValue + 15 <= 60){
                            notificationIntervalValue += 15;
                        }
                        else{
                            notificationIntervalValue = 60;
                        }
                    }

                    notificationIntervalValueField.setText (CustomDateTime.getHourAndMinutes(notificationIntervalValue));

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("notification_interval", notificationIntervalValue);
                    configurationDb.updateConfiguration(contentValues);

                    if(notification.isChecked()){
                        new AlarmHelper().createAlarm(activity, SystemClock.elapsedRealtime() + (notificationIntervalValue * 60 * 1000));
                    }
                }
                else{
                    customViewFunctions.showMessage(activity.getString(R.string.notificationIntervalMaxOn));
                }
                // Returning true consumes the long press, so the normal click handler does not
                // also run.
                return true;
            }
        });

        // A long press takes bigger steps downward: 15 minutes at or below an hour, 300 minutes
        // above it.
        lessButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(notificationIntervalValue > BaseProperties.NOTIFICATION_INTERVAL_MIN){
                    if(notificationIntervalValue == 60 || notificationIntervalValue < 60){
                        // The 15-minute step is clamped at NOTIFICATION_INTERVAL_MIN, and the min
                        // message is shown when it is clamped.
                        if(notificationIntervalValue - 15 >= BaseProperties.NOTIFICATION_INTERVAL_MIN){
                            notificationIntervalValue -= 15;
                        }
                        else{
                            notificationIntervalValue = BaseProperties.NOTIFICATION_INTERVAL_MIN;
                            customViewFunctions.showMessage(activity.getString(R.string.notificationIntervalMinOn));
                        }
                    }
                    else{
                        // Large values drop by 300 but never below 60, e.g. 200 becomes 60 rather
                        // than -100; the next long press then uses 15-minute steps.
                        if(notificationIntervalValue - 300 >= 60){
                            notificationIntervalValue -= 300;
                        }
                        else{
                            notificationIntervalValue = 60;
                        }
                    }

                    notificationIntervalValueField.setText (CustomDateTime.getHourAndMinutes(notificationIntervalValue));

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("notification_interval", notificationIntervalValue);
                    configurationDb.updateConfiguration(contentValues);

                    if(notification.isChecked()){
                        new AlarmHelper().createAlarm(activity, SystemClock.elapsedRealtime() + (notificationIntervalValue * 60 * 1000));
                    }
                }
                else{
                    customViewFunctions.showMessage(activity.getString(R.string.notificationIntervalMinOn));
                }
                return true;
            }
        });

        final EditText watchedLimitValue = findViewById(R.id.watched_limit_value);
        // These fields show the fixed limits from BaseProperties, not values from the stored
        // configuration.
        watchedLimitValue.setText (String.valueOf(BaseProperties.WATCHED_TAG_LIMIT));

        final EditText historyMessageLimitValue = findViewById(R.id.history_message_limit_value);
        historyMessageLimitValue.setText (String.valueOf(BaseProperties.MESSAGES_LIMIT));

        TextView watchedLimitEmail = findViewById(R.id.watched_limit_email);
        watchedLimitEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI offers only apps that can send email, shown in a
                // chooser.
                Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO);
                sendEmailIntent.setData(Uri.parse("mailto:office@company.example"));
                activity.startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.send_email)));
            }
        });

        TextView historyMessageLimitEmail = findViewById(R.id.history_message_limit_email);
        historyMessageLimitEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO);
                sendEmailIntent.setData(Uri.parse("mailto:office@company.example"));
                activity.startActivity(Intent.createChooser(sendEmailIntent, getString(R.string.send_email)));
            }
        });

        final LinearLayout batteryOptimization = findViewById(R.id.battery_optimization);

        // isIgnoringBatteryOptimizations exists only from API 23 (M), so the check is gated on the
        // SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pwrm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if(pwrm.isIgnoringBatteryOptimizations(activity.getPackageName())){
                // ignoring battery optimization
                batteryOptimization.setVisibility(View.GONE);
            } else {
                // not ignoring battery optimization
                batteryOptimization.setVisibility(View.VISIBLE);
                batteryOptimization.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            // The request code 347 is matched in onActivityResult, which checks
                            // the exemption again when the system dialog returns.
                            activity.startActivityForResult(intent, 347);
                        }
                        catch(Exception e){
                            // If the system screen cannot be opened, a dialog with the same
                            // guidance is shown instead.
                            e.printStackTrace();
                            customViewFunctions.showOKDialog(activity.getString(R.string.battery_optimization_dialog));
                        }
                    }
                });
            }
        } else {
            // state cannot be checked before API 23, so the hint is always shown
            batteryOptimization.setVisibility(View.VISIBLE);
            batteryOptimization.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customViewFunctions.showOKDialog(activity.getString(R.string.battery_optimization_dialog));
                }
            });
        }

        final TextView notificationSystemError = findViewById(R.id.notification_system_error);
        final LinearLayout notificationSystemSettings = findViewById(R.id.notification_system_settings);

        // When the system has blocked notifications for the app, the in-app switch cannot help, so
        // it and all dependent controls are disabled and a link to the system settings is shown.
        if(NotificationManagerCompat.from(activity).areNotificationsEnabled()){
            notificationSystemError.setVisibility(View.GONE);
            notificationSystemSettings.setVisibility(View.GONE);
            notification.setEnabled(true);

            // With notifications allowed, the dependent controls again follow the stored switch
            // state.
            if(notification.isChecked()){
                enableNotificationsSettings();
            }
            else{
                disableNotificationsSettings();
            }
        }
        else{
            notificationSystemError.setVisibility(View.VISIBLE);
            notificationSystemSettings.setVisibility(View.VISIBLE);
            notification.setEnabled(false);
            disableNotificationsSettings();

            notificationSystemSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    // From Android O the package goes in EXTRA_APP_PACKAGE; older releases read
                    // the "app_package" and "app_uid" extras instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                    } else {
                        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra("app_package", activity.getPackageName());
                        intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                    }
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Makes the main-tag-only switch and the interval buttons usable and sets the main text color;
     * the notification switch itself is not changed.
     */
    private void enableNotificationsSettings(){
        final Switch mainTagOnly = findViewById(R.id.notification_for_main_tag_only);
        final EditText intervalValue = findViewById(R.id.notification_interval_value);
        final Button lessButton = findViewById(R.id.notification_interval_less);
        final Button moreButton = findViewById(R.id.notification_interval_more);
        mainTagOnly.setEnabled(true);
        lessButton.setEnabled(true);
        lessButton.setTextColor(activity.getResources().getColor(R.color.mainTextColor));
        moreButton.setEnabled(true);
        moreButton.setTextColor(activity.getResources().getColor(R.color.mainTextColor));
        intervalValue.setTextColor(activity.getResources().getColor(R.color.mainTextColor));
    }

    /**
     * Greys out the same controls that enableNotificationsSettings turns on, leaving the
     * notification switch itself untouched.
     */
    private void disableNotificationsSettings(){
        final Switch mainTagOnly = findViewById(R.id.notification_for_main_tag_only);
        final EditText intervalValue = findViewById(R.id.notification_interval_value);
        final Button lessButton = findViewById(R.id.notification_interval_less);
        final Button moreButton = findViewById(R.id.notification_interval_more);
        mainTagOnly.setEnabled(false);
        lessButton.setEnabled(false);
        lessButton.setTextColor(activity.getResources().getColor(R.color.additionalText));
        moreButton.setEnabled(false);
        moreButton.setTextColor(activity.getResources().getColor(R.color.additionalText));
        intervalValue.setTextColor(activity.getResources().getColor(R.color.additionalText));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 347: battery optimization request
        if(requestCode == 347){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager pwrm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                LinearLayout batteryOptimization = findViewById(R.id.battery_optimization);
                // Only the hint's visibility is updated here; its click listener is attached in
                // onResume.
                if(pwrm.isIgnoringBatteryOptimizations(activity.getPackageName())){
                    // ignoring battery optimization
                    batteryOptimization.setVisibility(View.GONE);
                } else {
                    // not ignoring battery optimization
                    batteryOptimization.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        BackActionUtils backActionUtils = new BackActionUtils();
        // Replaces the default finish with BackActionUtils.goBack, which receives the back stack
        // passed to this screen.
        backActionUtils.goBack(activity, backStackModel);
    }
}
