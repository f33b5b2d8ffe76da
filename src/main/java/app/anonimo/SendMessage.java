/*
 * Runs a screen where the user picks a reaction (like, notice or dislike), a topic from twelve
 * buttons, or both, then enters a tag of up to 8 letters or digits with a tag type and sends them
 * to a server. The chosen reaction and topic are held in level_0_type and level_1_type, with 0
 * meaning none; each button toggles its value and recolours itself. The send button checks in
 * order that help is closed, the device is online, the tag is not empty, something is chosen and a
 * 5-second wait has passed, then calls sendMessageTag. That method finds the message relation in
 * the local database on a worker thread, posts the message, and back on the UI thread stores the
 * returned tag and send record locally. Voice input can fill the tag field, and leaving the app
 * needs two back presses within 2 seconds.
 */
package app.anonimo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.anonimo.adapters.db.BaseMessageDb;
import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.adapters.db.TagTypeDb;
import app.anonimo.models.BaseMessageRelation;
import app.anonimo.models.TagType;
import app.anonimo.utils.BaseProperties;
import app.anonimo.utils.CustomViewFunctions;
import app.anonimo.utils.ViewHelper;
import app.anonimo.utils.api.BaseAPI;
import app.anonimo.utils.api.DataAPI;
import app.anonimo.utils.backAction.BackActionUtils;
import app.anonimo.utils.backAction.BackModel;
import app.anonimo.utils.backAction.BackStackModel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message sending page
 */
public class SendMessage extends AppCompatActivity{

    /**
     * The activity itself, kept so the anonymous listeners and the worker thread can pass it
     * wherever a Context or Activity is needed.
     */
    private Activity activity;

    private LayoutInflater inflater;

    private EditText tagField;
    /**
     * Last tag text that matched the watcher's pattern; a rejected edit is replaced by this value.
     */
    private String tagName;
    /**
     * Kept in a field so the watcher can remove itself while it rewrites the text and add itself
     * back afterwards.
     */
    private TextWatcher tagNameWatcher;
    private Spinner tagTypeSpinner;
    private LinearLayout send;
    private TextView messageError;
    private ScrollView messageScroll;
    private ScrollView helpScroll;
    private ImageView close;
    private CustomViewFunctions customViewFunctions;
    private BaseMessageDb baseMessageDb;
    /**
     * Tag types in the same order as the spinner entries, so a spinner position is also an index
     * into this list; sendMessageTag reloads it when the relation lookup misses.
     */
    private ArrayList<TagType> tagTypeArrayList ;
    /**
     * Name of the chosen tag type, shown as the prompt of the speech recogniser.
     */
    private String tagTypeName;

    // server response to sending the message
    private String data;

    private ActionBar actionBar = null;

    /**
     * Chosen reaction: a BaseProperties LEVEL_0 constant, or 0 for none.
     */
    private int level_0_type = 0;
    /**
     * Chosen topic: a BaseProperties LEVEL_1 constant, or 0 for none.
     */
    private int level_1_type = 0;

    /**
     * Time in milliseconds of the back press that showed the exit hint; static, so it is shared by
     * every instance of this activity.
     */
    private static long back_pressed;
    /**
     * Time in milliseconds of the last accepted send; static, so the 5-second wait also holds
     * across new instances of this activity.
     */
    private static long send_pressed;

    /**
     * Request code for the recogniser, matched again in onActivityResult.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 100;

    /**
     * Back stack that starts with this activity; it is handed to ViewHelper and used when opening
     * Settings.
     */
    private BackStackModel backStackModel = null;


    /**
     * Sets up the toolbar and back stack, puts the message body into the shared layout, finds the
     * views and attaches every listener. The listeners read fields such as tagField and
     * messageScroll, so those must be assigned before any listener can fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout._main_layout);

        Toolbar toolbar = findViewById(R.id.actionBar);
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_launcher);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.app_name);
        actionBar.show();


        activity = this;
        backStackModel = new BackStackModel();
        ArrayList<BackModel> backModels = new ArrayList<BackModel>();
        BackModel backModel = new BackModel();
        // The class name is built from package and local name, for this class
        // "app.anonimo.SendMessage".
        backModel.setBackClass(activity.getPackageName() + "." + activity.getLocalClassName());
        backModels.add(backModel);
        backStackModel.setBackModels(backModels);

        customViewFunctions = new CustomViewFunctions(activity);
        baseMessageDb = new BaseMessageDb(activity);

        // The instance is not kept, so whatever it does happens while it is constructed with this
        // activity and back stack.
        new ViewHelper(activity, backStackModel);

        inflater = LayoutInflater
                .from(this);

        RelativeLayout contentElements = findViewById(R.id.content_elements);
        // Inflated with attachToRoot false and then added by hand, so it takes its layout params
        // from the parent yet is added exactly once.
        RelativeLayout messageBody = (RelativeLayout)inflater.inflate(R.layout.send_message_body, contentElements, false);
        contentElements.addView(messageBody);

        tagTypeSpinner = findViewById(R.id.tag_type_spinner);
        tagField = this.findViewById(R.id.tagField);
        messageError = this.findViewById(R.id.messageError);
        send = this.findViewById(R.id.send);
        messageScroll = findViewById(R.id.message_scroll);
        helpScroll = findViewById(R.id.help_scroll);
        close = findViewById(R.id.close);

        TagTypeDb tagTypeDb = new TagTypeDb(activity);
        // When this returns null or an empty list, the name list below stays empty and the spinner
        // never gets an adapter.
        tagTypeArrayList = tagTypeDb.getTagTypeListFromDb();

        ArrayList<String> list = new ArrayList<String>();
        if(tagTypeArrayList != null && tagTypeArrayList.size()>0){
            for (TagType tagType: tagTypeArrayList) {
                // Names are added in list order, which keeps spinner positions and
                // tagTypeArrayList indexes matched.
                list.add(tagType.getName());
            }
        }

        //disable suggestions
        tagField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        //set capital letters and max length
        tagField.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8)});

        // Checks every edit against the tag pattern and rewrites the field, keeping the last valid
        // tag when an edit is refused. The field's AllCaps and 8-character filters have already
        // run by the time this is called.
        tagNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removed first because the setText calls below would otherwise call onTextChanged
                // again without end.
                tagField.removeTextChangedListener(tagNameWatcher);
                String newTag = tagField.getText().toString();
                // Accepts 0 to 8 ASCII letters or digits, so an empty field passes. For example
                // "AB1" is kept, while typing "-" after it is refused.
                if (newTag.matches("([0-9a-zA-Z]{0,8})")) {
                    tagName = newTag;
                    // The cursor goes after the inserted text: typing one letter at index 2 gives
                    // start 2 and count 1, so the cursor lands at 3.
                    tagField.setText(newTag);
                    //set cursor at modified
                    tagField.setSelection(start + count);
                } else if (tagName != null && tagName.length() > 0) {
                    // A refused edit with an earlier valid tag puts that tag back and puts the
                    // cursor where the edit began.
                    tagField.setText(tagName);
                    //set cursor at before position
                    tagField.setSelection(start);
                } else {
                    // A refused edit with no earlier valid tag empties the field.
                    tagField.setText("");
                    //set cursor at start
                    tagField.setSelection(0);
                }
                // Added back so the user's next edit is checked too.
                tagField.addTextChangedListener(tagNameWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        tagField.addTextChangedListener(tagNameWatcher);


        // Voice to text
        ImageView imageView = findViewById(R.id.record);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recogniser; its text comes back through onActivityResult.
                startVoiceInput();
            }

        });

        // Clear tagField
        ImageView clearTagField = findViewById(R.id.clear);
        clearTagField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty field is cleared. The empty text passes the watcher's pattern,
                // so tagName becomes empty as well. An empty field gets a separate message
                // instead.
                if(tagField.getText().length()>0){
                    tagField.setText("");
                    tagField.requestFocus();
                    customViewFunctions.showMessage(getResources().getString(R.string.tag_field_cleared));
                }else{
                    customViewFunctions.showMessage(getResources().getString(R.string.tag_field_cleared_error));
                }
            }
        });

        // Using ArrayAdapter we bind the spinner to the list (contain the tag type names)
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, list);

        // Test is list is empty
        if (!adapter.isEmpty()) {
            // The adapter is only set when at least one tag type exists. Without it the spinner's
            // selected position is -1, which is why later lookups map a negative position to 0.
            tagTypeSpinner.setAdapter(adapter);
            tagTypeSpinner.findFocus();
            //set first as selected
            tagTypeSpinner.setSelection(0);
            // Set directly so tagTypeName has a value before any selection callback runs; the
            // listener is only attached below.
            tagTypeName = adapter.getItem(0);

            tagTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //Change hint in tagField
                    tagField.setHint(adapter.getItem(position));
                    // Keeps tagTypeName in step with the spinner, and the hint shows the chosen
                    // type.
                    tagTypeName = adapter.getItem(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Sends the tag with the chosen tag type and message
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending is refused while the help panel is showing; the else branch asks the
                // user to close it.
                if(helpScroll.getVisibility()==View.GONE) {
                    // Used here only for the connectivity check.
                    BaseAPI baseAPI = new BaseAPI(activity);
                    if (baseAPI.isOnline()) {
                        if (tagField.getText() != null && tagField.getText().length() > 0) {

                            // At least one of reaction or topic must be chosen. If none is, the
                            // error text is shown, the message area turns the error colour and
                            // scrolls to its top.
                            if(level_0_type==0 && level_1_type==0) {
                                messageError.setVisibility(View.VISIBLE);
                                messageScroll.setBackgroundColor(getResources().getColor(R.color.errorColor));
                                messageScroll.fullScroll(View.FOCUS_UP);
                            }else {
                                // Allows one send per 5 seconds. With send_pressed at 10000 and
                                // the clock at 14000, 15000 is not below 14000, so the wait
                                // message shows; from 15001 sending is allowed. The time is stored
                                // before sending, so a failed send also starts the wait.
                                if(send_pressed+5000<System.currentTimeMillis()) {
                                    send_pressed = System.currentTimeMillis();
                                    sendMessageTag();
                                }else{
                                    customViewFunctions.showMessage(getResources().getString(R.string.wait_to_send_next_message));
                                }
                            }
                        } else {
                            tagField.requestFocus();
                            tagField.setError(getResources().getString(R.string.empty_tag_field));
                        }
                    } else {
                        // When offline, a dialog is shown whose only button just dismisses it.
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // Not cancelable, so the user must press OK to close it.
                        builder.setCancelable(false);
                        builder.setMessage(activity.getString(R.string.send_info))
                                .setPositiveButton(activity.getString(R.string.ok), dialogClickListener)
                                .show();
                    }
                }else{
                    customViewFunctions.showErrorMessage(getResources().getString(R.string.for_send_close_help));
                }
            }



        });

        final RelativeLayout like = findViewById(R.id.like);
        final RelativeLayout notice = findViewById(R.id.notice);
        final RelativeLayout dislike = findViewById(R.id.dislike);

        // Toggles the like reaction: a first click selects it, a second click sets level_0_type
        // back to 0. The topic choice is left as it is, so a reaction and a topic can be sent
        // together.
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(level_0_type !=BaseProperties.LEVEL_0_LIKE)
                {
                    like.setBackgroundColor(getResources().getColor(R.color.like));
                    level_0_type = BaseProperties.LEVEL_0_LIKE;
                }else{
                    like.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_0_type=0;
                }
                // Only one reaction can be active, so the other two reaction buttons are always
                // reset.
                notice.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                dislike.setBackgroundColor(getResources().getColor(R.color.mainBackground));

                //remove errors
                messageError.setVisibility(View.GONE);
                messageScroll.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                // activateSendButton only hides the keyboard.
                activateSendButton();
            }
        });

        // Same toggle as like, for the notice reaction.
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                if(level_0_type !=BaseProperties.LEVEL_0_NOTICE)
                {
                    notice.setBackgroundColor(getResources().getColor(R.color.notice));
                    level_0_type = BaseProperties.LEVEL_0_NOTICE;
                }else{
                    notice.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_0_type=0;
                }
                dislike.setBackgroundColor(getResources().getColor(R.color.mainBackground));

                //remove errors
                messageError.setVisibility(View.GONE);
                messageScroll.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                activateSendButton();
            }
        });

        // Same toggle as like, for the dislike reaction.
        dislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                like.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                notice.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                if(level_0_type !=BaseProperties.LEVEL_0_DISLIKE)
                {
                    dislike.setBackgroundColor(getResources().getColor(R.color.dislike));
                    level_0_type = BaseProperties.LEVEL_0_DISLIKE;
                }else{
                    dislike.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_0_type=0;
                }

                //remove errors
                messageError.setVisibility(View.GONE);
                messageScroll.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                activateSendButton();
            }
        });

        // The twelve topic buttons; each sets level_1_type to its own LEVEL_1 constant.
        final RelativeLayout lights = findViewById(R.id.lights);
        final RelativeLayout tires = findViewById(R.id.tires);
        final RelativeLayout trafficLights = findViewById(R.id.trafficLights);
        final RelativeLayout letting = findViewById(R.id.letting);
        final RelativeLayout crossing = findViewById(R.id.crossing);
        final RelativeLayout fire = findViewById(R.id.fire);
        final RelativeLayout accident = findViewById(R.id.accident);
        final RelativeLayout parking = findViewById(R.id.parking);
        final RelativeLayout coffee = findViewById(R.id.coffee);
        final RelativeLayout child = findViewById(R.id.child);
        final RelativeLayout niceCar = findViewById(R.id.niceCar);
        final RelativeLayout speed = findViewById(R.id.speed);

        // Each topic button works the same way: all topic buttons and the error are reset, then
        // the clicked one is either chosen and coloured, or cleared to 0 if it was already chosen.
        // The reaction is left untouched.
        lights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //remove errors and clear message
                removeMessageButtonBackground();
                // Compared with the current choice before it is changed;
                // removeMessageButtonBackground only resets colours and never changes
                // level_1_type.
                if(level_1_type !=BaseProperties.LEVEL_1_LIGHTS) {
                    lights.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_LIGHTS;
                }else{
                    lights.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        tires.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_TIRES) {
                    tires.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_TIRES;
                }else{
                    tires.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        trafficLights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_TRAFFIC_LIGHTS) {
                    trafficLights.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_TRAFFIC_LIGHTS;
                }else{
                    trafficLights.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        letting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_LETTING) {
                    letting.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_LETTING;
                }else{
                    letting.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        crossing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_CROSSING) {
                    crossing.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_CROSSING;
                }else{
                    crossing.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        fire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_FIRE) {
                    fire.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_FIRE;
                }else{
                    fire.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        accident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_ACCIDENT) {
                    accident.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_ACCIDENT;
                }else{
                    accident.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }

                activateSendButton();
            }
        });

        parking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_PARKING) {
                    parking.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_PARKING;
                }else{
                    parking.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        coffee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_COFFEE) {
                    coffee.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_COFFEE;
                }else{
                    coffee.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_CHILD) {
                    child.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_CHILD;
                }else{
                    child.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        niceCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_NICE_CAR) {
                    niceCar.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_NICE_CAR;
                }else{
                    niceCar.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeMessageButtonBackground();
                if(level_1_type !=BaseProperties.LEVEL_1_SPEED) {
                    speed.setBackgroundColor(getResources().getColor(R.color.chosenColor));
                    level_1_type = BaseProperties.LEVEL_1_SPEED;
                }else{
                    speed.setBackgroundColor(getResources().getColor(R.color.mainBackground));
                    level_1_type=0;
                }
                activateSendButton();
            }
        });

        // Hides the help panel, which lets the send button work again.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpScroll.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Resets all twelve topic backgrounds and hides the missing-selection error. The views are
     * looked up again by id because onCreate keeps them only in local variables. level_1_type is
     * left for the caller to change.
     */
    private void removeMessageButtonBackground(){
        RelativeLayout lights = findViewById(R.id.lights);
        RelativeLayout tires = findViewById(R.id.tires);
        RelativeLayout trafficLights = findViewById(R.id.trafficLights);
        RelativeLayout letting = findViewById(R.id.letting);
        RelativeLayout crossing = findViewById(R.id.crossing);
        RelativeLayout fire = findViewById(R.id.fire);
        RelativeLayout accident = findViewById(R.id.accident);
        RelativeLayout parking = findViewById(R.id.parking);
        RelativeLayout coffee = findViewById(R.id.coffee);
        RelativeLayout child = findViewById(R.id.child);
        RelativeLayout niceCar = findViewById(R.id.niceCar);
        RelativeLayout speed = findViewById(R.id.speed);

        lights.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        tires.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        trafficLights.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        letting.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        crossing.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        fire.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        accident.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        parking.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        coffee.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        child.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        niceCar.setBackgroundColor(getResources().getColor(R.color.mainBackground));
        speed.setBackgroundColor(getResources().getColor(R.color.mainBackground));

        messageError.setVisibility(View.GONE);
        messageScroll.setBackgroundColor(getResources().getColor(R.color.mainBackground));
    }

    /**
     * Only hides the soft keyboard; the send button's state is not changed here.
     */
    public void activateSendButton(){
        customViewFunctions.hideKeyboard();
    }

    /**
     * Asks for free-form speech in the device's default locale, with the chosen tag type name as
     * the prompt.
     */
    private void startVoiceInput() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, tagTypeName);
        try {
            startActivityForResult(intent, REQ_CODE_SPEECH_INPUT);
        } catch (ActivityNotFoundException a) {
            a.printStackTrace();
        }
    }

    /**
     * Shows a blocking progress dialog, then does the lookup and request on a new thread. Every
     * path of the UI-thread callback dismisses the dialog.
     */
    private void sendMessageTag(){

        final ProgressDialog dialog = ProgressDialog.show(activity, getResources().getString(R.string.content_sending),
                getResources().getString(R.string.content_sending), true);
        // Not cancelable, so the dialog stays until the callback dismisses it.
        dialog.setCancelable(false);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread a Looper, which code run here needs if it creates a
                // Handler or uses one. Each thread may call it only once, and this thread runs
                // this body once.
                Looper.prepare();
                // A send that makes no request must not show the answer of an earlier one.
                data = null;
                DataAPI dataAPI =new DataAPI(activity);
                // A missing level is replaced by the other one. Reaction L with no topic looks up
                // (L, L), topic T alone looks up (T, T), and both give (L, T).
                BaseMessageRelation baseMessageRelation = baseMessageDb.getBaseMessageRelationFromDb(
                        (level_0_type!=0)?level_0_type:level_1_type, (level_1_type!=0)?level_1_type:level_0_type);


                if(baseMessageRelation==null){
                    // relation not stored locally yet: refresh base data and retry
                    dataAPI.getBaseData();
                    baseMessageRelation = baseMessageDb.getBaseMessageRelationFromDb(
                            (level_0_type!=0)?level_0_type:level_1_type, (level_1_type!=0)?level_1_type:level_0_type);
                    // The tag types are reloaded too, so the id picked below comes from the list
                    // read after getBaseData.
                    TagTypeDb tagTypeDb = new TagTypeDb(activity);
                    tagTypeArrayList = tagTypeDb.getTagTypeListFromDb();
                }

                // The request is only made when a relation was found and at least one tag type
                // exists.
                if(baseMessageRelation!=null && tagTypeArrayList!=null && tagTypeArrayList.size()>0){
                ConfigurationDb configurationDb = new ConfigurationDb(activity);
                // The request carries the stored configuration token, the relation id, the field
                // text and the id of the tag type at the spinner's position, with -1 mapped to 0.
                data = dataAPI.sendMessageTag(configurationDb.getConfigurationFromDb().getToken(), baseMessageRelation.getId(),
                        String.valueOf(tagField.getText()), String.valueOf(tagTypeArrayList.get(
                                tagTypeSpinner.getSelectedItemPosition()>=0?tagTypeSpinner.getSelectedItemPosition():0)
                                .getId()));
                }

                // The response is handled on the UI thread because it touches views and dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            try {
                                // The response must be an object with "tag" and "message_relation"
                                // objects, each holding an "id", plus a top-level "create_date". A
                                // missing key throws JSONException and shows the error dialog.
                                JSONObject jsonObject = new JSONObject(data);
                                JSONObject jsonObjectTag = jsonObject.getJSONObject("tag");
                                JSONObject jsonObjectMessageRelation = jsonObject.getJSONObject("message_relation");

                                TagDb tagDb = new TagDb(activity);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("id", String.valueOf(jsonObjectTag.get("id")));
                                // The tag type id is read again from the current spinner position,
                                // using the same -1 to 0 mapping as the request.
                                contentValues.put("tag_type_id", String.valueOf(tagTypeArrayList.get(
                                        tagTypeSpinner.getSelectedItemPosition()>=0?tagTypeSpinner.getSelectedItemPosition():0)
                                        .getId()));
                                contentValues.put("name", String.valueOf(tagField.getText()));
                                // The sent tag is written to the send_tag table through
                                // addIfNotExist, keyed by the id the server returned.
                                tagDb.addIfNotExist("send_tag", contentValues);

                                BaseMessageDb baseMessageDb = new BaseMessageDb(activity);
                                ContentValues messageSendTagCV = new ContentValues();
                                messageSendTagCV.put("send_tag_id", String.valueOf(jsonObjectTag.get("id")));
                                messageSendTagCV.put("message_relation_id", String.valueOf(jsonObjectMessageRelation.get("id")));
                                messageSendTagCV.put("send_date", String.valueOf(jsonObject.get("create_date")));
                                // Records the send itself, linking the server's tag id and
                                // relation id with the server's creation date.
                                baseMessageDb.add("message_send_tag", messageSendTagCV);

                                dialog.dismiss();
                                customViewFunctions.showSuccessMessage(getResources().getString(R.string.message_send));
                                // Success message and hidden keyboard come only after both local
                                // writes have finished.
                                customViewFunctions.hideKeyboard();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                dialog.dismiss();
                                customViewFunctions.showOKDialog(getResources().getString(R.string.unexpected_error));
                            }
                        }else{
                            dialog.dismiss();
                            customViewFunctions.showOKDialog(getResources().getString(R.string.unexpected_error));
                        }
                    }
                });
            }
        };
        // The worker thread is named after the app name string.
        Thread thread = new Thread(null, runnable, this.getResources().getString(R.string.app_name));
        thread.start();
    }

    /**
     * Receiving speech input
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the recogniser's request code; other results pass to the superclass only.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // A cancelled recognition or missing data leaves the tag field as it was.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                    // The first result is taken and its spaces removed. setText runs the field's
                    // filters and watcher, so "ab 12" becomes "AB12", while text with punctuation
                    // is refused by the watcher.
                    tagField.setText(result.get(0).replaceAll(" ", ""));
                }
                break;
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared action bar menu and makes the help item visible on this screen.
        getMenuInflater().inflate(R.menu.main_activity_action_bar_menu, menu);
        MenuItem item = menu.findItem(R.id.help);
        item.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.help:
                // Help works as a toggle. Opening it scrolls to the top, clears the tag field's
                // error and hides the keyboard.
                if(helpScroll.getVisibility()==View.GONE) {
                    helpScroll.setVisibility(View.VISIBLE);
                    helpScroll.fullScroll(View.FOCUS_UP);
                    tagField.setError(null);
                    customViewFunctions.hideKeyboard();

                }else{
                    helpScroll.setVisibility(View.GONE);
                }
                break;
            case R.id.settings:
                // The item is disabled before navigating so repeated taps cannot open Settings
                // twice; nothing shown here enables it again.
                item.setEnabled(false);
                BackActionUtils backActionUtils = new BackActionUtils();
                // Opens Settings through the back stack helper, which also updates backStackModel.
                backActionUtils.openActivityAndUpdateBackStack(Settings.class, activity, backStackModel);
                break;
        }
        // Returns true for every item, so the menu event always counts as handled.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help panel if it is showing, without starting the exit timer.
        if (helpScroll.getVisibility()==View.VISIBLE) {
            helpScroll.setVisibility(View.GONE);
        }
        else {
            // Needs two presses within 2 seconds. A press at 10000 shows the hint and stores the
            // time; one at 11500 is before 12000, so finishAffinity closes this activity and those
            // below it in the task. A press at 12500 shows the hint again instead.
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                finishAffinity();
            } else {
                customViewFunctions.showMessage(getResources().getString(R.string.double_click_back_to_exit));
                back_pressed = System.currentTimeMillis();
            }
        }
    }

}
