/*
 * Shows one tag on its own screen. It takes the Tag from the newest entry of the serialized back
 * stack passed in the intent, fills in the tag's type and name, and lists every message the tag is
 * linked to, each with a date block and one drawable per base message. The main-tag checkbox
 * writes its state straight to the database through TagDb. The delete icon asks for confirmation,
 * removes the tag and its message links, then returns to the previous screen with a deleteTag
 * flag. All navigation, including Up and the system back key, goes through BackActionUtils with
 * the same backStackModel, so onCreate must set that field before any other callback runs.
 */
package app.anonimo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.anonimo.adapters.db.BaseMessageDb;
import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.models.BaseMessage;
import app.anonimo.models.BaseMessageRelation;
import app.anonimo.models.MessageTag;
import app.anonimo.models.Tag;
import app.anonimo.utils.CustomDateTime;
import app.anonimo.utils.CustomViewFunctions;
import app.anonimo.utils.ViewHelper;
import app.anonimo.utils.backAction.BackActionUtils;
import app.anonimo.utils.backAction.BackModel;
import app.anonimo.utils.backAction.BackParameterModel;
import app.anonimo.utils.backAction.BackStackModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Activity that builds the whole screen once in onCreate; the later callbacks only react to taps
 * and rely on the fields set there.
 */
public class ShowTag extends AppCompatActivity {

    /** Obiekt klasy Activity */
    private Activity activity;

    /** Obiekt menu tego action bara */
    private Menu menu;

    /**
     * Inflater kept from onCreate and used for the content layout, the separator lines and the
     * message rows.
     */
    private LayoutInflater inflater;
    /**
     * Tag taken from the back stack; every view and database call on this screen reads it, and it
     * is not reloaded after the checkbox changes the main flag.
     */
    private Tag model;
    private CustomViewFunctions customViewFunctions;
    /**
     * Navigation history handed over in the intent; it is passed unchanged to every
     * BackActionUtils call so that back and forward moves share it.
     */
    private BackStackModel backStackModel = null;

    private ActionBar actionBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout._main_layout);

        Toolbar toolbar = findViewById(R.id.actionBar);
        // Removes the extra gap between the Up arrow and the title.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);

        actionBar.setTitle(getResources().getString(R.string.tag));
        actionBar.show();

        activity = this;
        // Precondition: the intent carries a non-empty back stack under "backStack", and its last
        // element is the entry for this screen.
        backStackModel = (BackStackModel) getIntent().getSerializableExtra("backStack");
        BackModel backModel = backStackModel.getBackModels().get(backStackModel.getBackModels().size()-1);
        if(backModel!=null && backModel.getParameters()!=null && backModel.getParameters().size()>0) {
            // Scans the parameters for one named "model" in any letter case; if several match, the
            // last one wins, and if none does, model stays null.
            for(BackParameterModel parameterModel : backModel.getParameters()) {
                if(parameterModel.getName().equalsIgnoreCase("model")) {
                    this.model = (Tag) parameterModel.getModel();
                }
            }
        }

        customViewFunctions = new CustomViewFunctions(activity);
        new ViewHelper(activity, backStackModel);

        inflater = LayoutInflater.from(this);

        final RelativeLayout mainLayout = findViewById(R.id.content_elements);

        // Inflated with attachToRoot false and then added by hand, so the layout params come from
        // mainLayout and the view is added only once.
        LinearLayout markerLayout = (LinearLayout) inflater.inflate(R.layout._show_tag, mainLayout, false);
        mainLayout.addView(markerLayout);

        TextView tagType = findViewById(R.id.tag_type);
        tagType.setText(model.getTagTypeName());
        TextView tagName = findViewById(R.id.tag_name);
        tagName.setText(model.getName());

        TextView messagesCountView = findViewById(R.id.messages_count);
        TextView messageListName = findViewById(R.id.message_list_name);
        LinearLayout messagesBox = findViewById(R.id.messages_box);
        LinearLayout messagesList = findViewById(R.id.messages_list);
        TextView emptyRecords = findViewById(R.id.emptyRecords);
        // A null or empty link list shows the empty-records text and a count of 0; otherwise the
        // message box is filled.
        if(model.getMessageTagArrayList()!=null && model.getMessageTagArrayList().size()>0) {
            emptyRecords.setVisibility(View.GONE);
            messagesBox.setVisibility(View.VISIBLE);
            messageListName.setVisibility(View.VISIBLE);
            // The count is the number of MessageTag links, e.g. three links give the message_count
            // string formatted with 3.
            String messageCountVal = activity.getResources().getString(R.string.message_count, model.getMessageTagArrayList().size());
            messagesCountView.setText(messageCountVal);
            BaseMessageDb baseMessageDb = new BaseMessageDb(activity);
            int i = 0;
            for (MessageTag messageTag : model.getMessageTagArrayList()) {
                //linia oddzialająca dany TAG od innych
                if (i > 0) {
                    // A separator goes before every row except the first, so three links give row,
                    // line, row, line, row in messagesList.
                    markerLayout = (LinearLayout) inflater.inflate(R.layout._part_line, mainLayout, false);
                    messagesList.addView(markerLayout);
                }
                markerLayout = (LinearLayout) inflater.inflate(R.layout._activity_messages_row, mainLayout, false);
                messagesList.addView(markerLayout);
                TextView date = markerLayout.findViewById(R.id.date);
                // The stored date text is parsed with the full pattern and then shown on three
                // lines: the date, the full weekday name and the time.
                Date tagDate = CustomDateTime.getDateInFormat(messageTag.getDate(), "yyyy-MM-dd HH:mm:ss");
                String tagValue = CustomDateTime.getFormattedDateAsString(tagDate, "yyyy-MM-dd") + "\n" +
                        CustomDateTime.getFormattedDateAsString(tagDate, "EEEE")+ "\n" +
                        CustomDateTime.getFormattedDateAsString(tagDate, "HH" +
                                ":mm:ss");
                date.setText(tagValue);
                LinearLayout messages = markerLayout.findViewById(R.id.messages);
                // Cleared so that the row's message container holds only the images added below.
                messages.removeAllViews();
                // The link points to a relation; its base and related message ids select the base
                // messages that are drawn as images.
                BaseMessageRelation baseMessageRelation = baseMessageDb.getBaseMessageRelationFromDb(messageTag.getMessageRelation());
                ArrayList<BaseMessage> baseMessageArrayList = baseMessageRelation == null ? new ArrayList<BaseMessage>() : baseMessageDb.getBaseMessageListForRelationFromDb(baseMessageRelation.getBaseMessageId(), baseMessageRelation.getRelatedMessageId());
                for(BaseMessage baseMessage : baseMessageArrayList) {
                    ImageView messageGraphic = (ImageView) inflater.inflate(R.layout._part_message_image, messages, false);
                    // Each base message is drawn from a drawable named after its id, e.g. id 12
                    // looks up message_12 in this package.
                    int imageResourceId = activity.getResources().getIdentifier("message_" + baseMessage.getId(), "drawable", activity.getApplicationContext().getPackageName());
                    messageGraphic.setImageResource(imageResourceId);
                    messages.addView(messageGraphic);
                }
                // When exactly one image was added, an empty image slot is appended so the row
                // shows two slots; rows with no images or with two or more are left as they are.
                if(messages.getChildCount()==1) {
                    ImageView emptyMessageGraphic = (ImageView) inflater.inflate(R.layout._part_message_image, messages, false);
                    messages.addView(emptyMessageGraphic);
                }
                i++;
            }
        } else {
            emptyRecords.setVisibility(View.VISIBLE);
            messagesBox.setVisibility(View.GONE);
            messageListName.setVisibility(View.GONE);
            String messageCountVal = activity.getResources().getString(R.string.message_count, 0);
            messagesCountView.setText(messageCountVal);
        }

        final CheckBox isMain = findViewById(R.id.main_tag);
        isMain.setEnabled(true);
        if (model.isMain()) {
            isMain.setChecked(true);
        } else {
            isMain.setChecked(false);
        }
        // The initial state is set before the listener is attached, so showing the stored value
        // does not write to the database.
        isMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                              @Override
                                              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                  //ustawiamy lub zdejmujemy status głównego tagu
                                                  ContentValues contentValues = new ContentValues();
                                                  if (isChecked) {
                                                      contentValues.put("main", 1);
                                                  } else {
                                                      contentValues.put("main", 0);
                                                  }
                                                  // Writes 1 or 0 to the main column by the tag's id,
                                                  // then tells the user which way the status changed.
                                                  TagDb tagDb = new TagDb(ShowTag.this.activity);
                                                  tagDb.updateTag(ShowTag.this.model.getId(), contentValues);
                                                  if (isChecked) {
                                                      customViewFunctions.showMessage("Wskazany TAG otrzyma\u0142 status: G\u0142\u00f3wny TAG");
                                                  } else {
                                                      customViewFunctions.showMessage("Wskazany TAG utraci\u0142 status: G\u0142\u00f3wny TAG");
                                                  }
                                              }

                                          }
        );

        ImageView deleteIcon = findViewById(R.id.delete);
        deleteIcon.setImageResource(R.drawable._icon_delete);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedButton) {
                {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                // On confirm, the tag row is deleted from watched_tag by id and
                                // its links from message_watched_tag by name; the dialog is then
                                // closed and navigation goes back with a deleteTag=true parameter.
                                case DialogInterface.BUTTON_POSITIVE:
                                    TagDb tagDb = new TagDb(activity);
                                    tagDb.delete("watched_tag", model.getId());
                                    new MessageTagDb(ShowTag.this.activity).deleteMessageTagByTagName("message_watched_tag", model.getName());
                                    dialog.dismiss();
                                    ArrayList<BackParameterModel> backParameters = new ArrayList<>();
                                    BackParameterModel backParameterModel = new BackParameterModel("deleteTag", true);
                                    backParameters.add(backParameterModel);
                                    new BackActionUtils().goBack(activity, backStackModel, backParameters);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    // One listener handles both buttons; cancelling the dialog without pressing
                    // either leaves everything unchanged.
                    alertDialogBuilder.setMessage(activity.getResources().getString(R.string.are_you_sure_to_delete_watched_tag)).setPositiveButton(activity.getResources().getString(R.string.yes), dialogClickListener).setNegativeButton(activity.getResources().getString(R.string.no), dialogClickListener).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept in a field; the menu items come from main_activity_action_bar_menu.
        this.menu = menu;
        // Załaduj menu; dodaje elementy do action bara
        getMenuInflater().inflate(R.menu.main_activity_action_bar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
         // Each branch disables the tapped item first, so a repeated tap cannot start a second
         // navigation; Up goes the same way as the back key, and settings hands Settings and the
         // back stack to BackActionUtils.
         if(id == android.R.id.home) {
            item.setEnabled(false);
            onBackPressed();
        } else if (id == R.id.settings) {
            item.setEnabled(false);
            new BackActionUtils().openActivityAndUpdateBackStack(Settings.class, activity, backStackModel);
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish with back-stack navigation, which the Up button also uses.
        new BackActionUtils().goBack(activity, backStackModel);
    }
}
