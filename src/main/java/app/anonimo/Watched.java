/*
 * Shows the user's watched tags, or the messages stored for those tags, in one list, with a form
 * for adding a new watched tag. onCreate restores the tab, search phrase and scroll position from
 * the last back-stack entry, then calls setAdapterToList. That method downloads new messages on a
 * worker thread and builds the list adapter back on the UI thread. saveTag uses the same pattern:
 * it stores the new tag and its messages off the UI thread, then reloads the list. The options
 * menu must exist before openAddForm or hideAddForm run, because both change its items without a
 * null check.
 */
package app.anonimo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.anonimo.adapters.WatchedMessageTagAdapter;
import app.anonimo.adapters.WatchedTagAdapter;
import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.adapters.db.TagDb;
import app.anonimo.adapters.db.TagTypeDb;
import app.anonimo.models.Tag;
import app.anonimo.models.TagType;
import app.anonimo.utils.BaseProperties;
import app.anonimo.utils.BaseUtils;
import app.anonimo.utils.CustomViewFunctions;
import app.anonimo.utils.ViewHelper;
import app.anonimo.utils.api.BaseAPI;
import app.anonimo.utils.api.DataAPI;
import app.anonimo.utils.backAction.BackActionUtils;
import app.anonimo.utils.backAction.BackModel;
import app.anonimo.utils.backAction.BackParameterModel;
import app.anonimo.utils.backAction.BackStackModel;

import java.util.ArrayList;
import java.util.Locale;

public class Watched extends AppCompatActivity {

    /**
     * Request code for the speech recognizer; onActivityResult reads recognizer results only when
     * this code comes back.
     */
    private static final int REQ_CODE_SPEECH_INPUT = 100;
    private TextWatcher tagNameWatcher;
    /**
     * Last tag text that passed the watcher's pattern check. When an edit fails the check, the
     * field is reset to this value.
     */
    private String tagName;
    /**
     * Name of the tag type selected in the spinner. It is used as the field's hint and as the
     * speech prompt, and stays null until the spinner reports a selection.
     */
    private String tagTypeName;
    private EditText tagField;
    private CheckBox mainTag;
    private Spinner tagTypeSpinner;
    private Activity activity;
    /**
     * Progress dialog that setAdapterToList shows only when it downloads, and dismisses on the UI
     * thread after the adapter is set.
     */
    private ProgressDialog dialog;
    /**
     * Progress dialog of the last saveTag, kept so that onDestroy can let it go.
     */
    private ProgressDialog saveDialog;
    private LayoutInflater inflater;
    private SearchView searchView;
    private CustomViewFunctions customViewFunctions;
    private BackStackModel backStackModel = null;
    private ActionBar actionBar = null;
    private ListView list;
    private ListAdapter adapter;
    /**
     * Stays null until onCreateOptionsMenu runs, so setAdapterToList checks it before toggling the
     * add item.
     */
    private Menu menu;
    private TextView top;
    /**
     * Current filter text. A non-empty value selects the filtered adapters and also stops
     * setAdapterToList from downloading.
     */
    private String searchPhrase;
    /**
     * Scroll position to restore after the adapter is set; null means no restore. Switching tabs
     * resets it to 0.
     */
    private Integer position;
    private TextView emptyRecords;
    private LinearLayout addForm;
    private TextView messages;
    private TextView tags;
    private LinearLayout info;
    /**
     * Chooses which list is shown, TAG_LIST or MESSAGE_LIST. It may be overridden from the back
     * stack and is changed by the two tab buttons.
     */
    private int type = BaseProperties.TAG_LIST;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._main_layout);
        Toolbar toolbar = findViewById(R.id.actionBar);
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setTitle(R.string.watched);
        actionBar.show();
        activity = this;
        Intent intent = getIntent();
        // The intent must carry a non-empty back stack: the next line reads its last entry and
        // would throw on a null or empty list.
        backStackModel = (BackStackModel) intent.getSerializableExtra("backStack");
        BackModel backModel = backStackModel.getBackModels().get(backStackModel.getBackModels().size() - 1);
        if (backModel != null && backModel.getParameters() != null && backModel.getParameters().size() > 0) {
            // Restores view state saved with this screen's back-stack entry. Parameter names are
            // matched without regard to case, and unknown names are ignored.
            for (BackParameterModel param : backModel.getParameters()) {
                if (param.getName().equalsIgnoreCase("position")) {
                    position=param.getIntValue();
                }
                else if (param.getName().equalsIgnoreCase("search")) {
                    searchPhrase=param.getValue();
                }
                else if (param.getName().equalsIgnoreCase("type")) {
                    type=param.getIntValue();
                }
            }
        }
        // The ViewHelper instance is not kept; only its constructor runs.
        new ViewHelper(activity,backStackModel);
        customViewFunctions=new CustomViewFunctions(activity);
        // A caller can pass deleteTag=true to show a confirmation message as the screen opens.
        if(intent.getBooleanExtra("deleteTag",false)){
            customViewFunctions.showMessage(activity.getResources().getString(R.string.delete_tag_watched));
        }
        inflater = LayoutInflater.from(this);
        RelativeLayout rootView = findViewById(R.id.content_elements);
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.watched_list_body, rootView, false);
        rootView.addView(view);
        top = findViewById(R.id.top);
        emptyRecords = findViewById(R.id.emptyRecords);
        list = findViewById(android.R.id.list);
        info = findViewById(R.id.mo_internet_connection_info);
        tags=findViewById(R.id.tags);
        messages=findViewById(R.id.messages);
        addForm = findViewById(R.id.addForm);
        tagField = findViewById(R.id.tagField);
        mainTag = findViewById(R.id.main_tag);
        // First load uses download=true, so new messages for watched tags are fetched before the
        // list is shown.
        setAdapterToList(true);
        tags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both tabs are disabled until the reload finishes; the UI-thread part of
                // setAdapterToList re-enables the tab that is not shown. This stops repeated taps
                // from starting parallel loads.
                messages.setClickable(false);
                tags.setClickable(false);
                type= BaseProperties.TAG_LIST;
                position=0;
                setAdapterToList(true);
            }
        });
        messages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messages.setClickable(false);
                tags.setClickable(false);
                type= BaseProperties.MESSAGE_LIST;
                position=0;
                setAdapterToList(true);
            }
        });
        tagTypeSpinner=findViewById(R.id.tag_type_spinner);
        // Tag types are read once here. The same list is handed to saveTag, which fetches base
        // data itself if this list is empty.
        final ArrayList<TagType> tagTypeArrayList=new TagTypeDb(activity).getTagTypeListFromDb();
        ArrayList <String> tagTypeNameArrayList=new ArrayList<>();
        if(tagTypeArrayList!=null&&tagTypeArrayList.size()>0){
            for(TagType tagType:tagTypeArrayList){
                tagTypeNameArrayList.add(tagType.getName());
            }
        }
        final ArrayAdapter<String> adapter=new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item,
                tagTypeNameArrayList);
        tagTypeSpinner.setAdapter(adapter);
        tagTypeSpinner.findFocus();
        tagTypeSpinner.setSelection(0);
        tagTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The position parameter here is the spinner index and shadows the scroll-position
            // field.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                tagField.setHint(adapter.getItem(position));
                tagTypeName=adapter.getItem(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        tagField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // AllCaps upper-cases typed letters and LengthFilter caps input at 8 characters, before
        // the watcher below checks the characters.
        tagField.setFilters(new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(8) });
        tagNameWatcher=new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The listener is removed while the text is rewritten, because setText would
                // otherwise call onTextChanged again and recurse.
                tagField.removeTextChangedListener(tagNameWatcher);
                String value=tagField.getText().toString();
                // Only up to 8 letters or digits are accepted. For example, typing C at the end of
                // AB gives start 2 and count 1: tagName becomes ABC and the cursor moves to 3.
                // Typing a dash instead fails the match, so the text reverts to AB with the cursor
                // at 2.
                if (value.matches("([0-9a-zA-Z]{0,8})")) {
                    tagName=value;
                    tagField.setText(value);
                    tagField.setSelection(start + count);
                }
                else if(tagName!=null&&tagName.length()>0){
                    tagField.setText(tagName);
                    tagField.setSelection(start);
                }
                else{
                    tagField.setText("");
                    tagField.setSelection(0);
                }
                tagField.addTextChangedListener(tagNameWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        // Removing before adding makes sure the watcher is attached only once.
        tagField.removeTextChangedListener(tagNameWatcher);
        tagField.addTextChangedListener(tagNameWatcher);
        final ImageView record=findViewById(R.id.record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVoiceInput();
            }
        });
        ImageView clear=findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing an already empty field shows an error message instead of the
                // confirmation.
                if(tagField.getText().length()>0){
                    tagField.setText("");
                    customViewFunctions.showMessage(getResources().getString(R.string.tag_field_cleared));
                }
                else{
                    customViewFunctions.showMessage(getResources().getString(R.string.tag_field_cleared_error));
                }
            }
        });
        Button save=findViewById(R.id.saveButton);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding a tag needs the network, because saveTag downloads the tag's messages.
                // Offline, only an info dialog with a no-op OK button is shown.
                if(new BaseAPI(activity).isOnline()){
                    TagDb tagDb=new TagDb(activity);
                    if(tagField.getText()!=null&&tagField.getText().length()>0) {
                        // Names are compared in upper case, matching the AllCaps filter, so an
                        // existing name shows a field error instead of saving twice.
                        if(tagDb.getWatchedTagByNameFromDb(String.valueOf(tagField.getText()).toUpperCase())!=null){
                            tagField.requestFocus();
                            tagField.setError(getResources().getString(R.string.tag_exist));
                        }
                        else {
                            // The limit is checked again here, besides in the add menu item,
                            // before saveTag starts its download.
                            if (tagDb.getWatchedTagListFromDb(false).size() < BaseProperties.WATCHED_TAG_LIMIT) {
                                saveTag(tagTypeArrayList, String.valueOf(tagField.getText()), mainTag.isChecked());
                            } else {
                                tagField.setError(getResources()
                                    .getString(R.string.watched_tag_limit, BaseProperties.WATCHED_TAG_LIMIT));
                            }
                        }
                    }
                    else{
                        tagField.requestFocus();
                        tagField.setError(getResources().getString(R.string.empty_tag_field));
                    }
                }
                else{
                    customViewFunctions.hideKeyboard();
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(false);
                    builder.setMessage(activity.getString(R.string.download_data_info))
                            .setPositiveButton(activity.getString(R.string.ok), dialogClickListener).show();
                }
            }
        });
        top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps to the first row and hides the button; onScroll shows it again once the
                // first visible row is past 0.
                list.setSelection(0);
                top.setVisibility(View.GONE);
                top.setEnabled(false);
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The back-to-top button appears only while the first visible row is not the first
                // one.
                if (firstVisibleItem > 0) {
                    top.setEnabled(true);
                    top.setVisibility(View.VISIBLE);
                } else {
                    top.setEnabled(false);
                    top.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Saves a watched tag together with the messages already carrying it. The add form is closed
     * and a non-cancellable progress dialog is shown. Network and database work then runs on a new
     * thread, and every outcome dismisses the dialog on the UI thread. A tag is stored only if the
     * message request returns a non-null list; a null list is treated as failure, and an error
     * dialog is shown instead.
     */
    public void saveTag(final ArrayList<TagType>tagTypeArrayList,final String tagName,final boolean mainTag){
        hideAddForm();
        customViewFunctions.hideKeyboard();
        final ProgressDialog dialog = ProgressDialog.show(activity, getResources().getString(R.string.data_downloading),
                getResources().getString(R.string.messages_downloading_for_tag), true);
        dialog.setCancelable(false);
        saveDialog = dialog;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Each run starts on a fresh Thread, so Looper.prepare is called only once per
                // thread and does not throw.
                Looper.prepare();
                DataAPI dataAPI;
                ArrayList<TagType> tagTypes = new ArrayList<>();
                // With no tag types known, base data is downloaded first and the types are read
                // back from the database. If there are still none, the last else branch reports an
                // error.
                if(tagTypeArrayList==null||tagTypeArrayList.size()==0){
                    dataAPI=new DataAPI(activity);
                    dataAPI.getBaseData();
                    TagTypeDb tagTypeDb=new TagTypeDb(activity);
                    tagTypes = tagTypeDb.getTagTypeListFromDb();
                }
                else{
                    tagTypes=tagTypeArrayList;
                }
                if(tagTypes != null && tagTypes.size() > 0){
                    // Messages for the tags already watched are refreshed first, from the last
                    // stored message date. The new tag is fetched next with an empty date
                    // argument.
                    downloadMessageData();
                    MessageTagDb messageTagDb = new MessageTagDb(activity);
                    dataAPI = new DataAPI(activity);
                    BaseUtils baseUtils = new BaseUtils(activity);
                    String token = baseUtils.getToken();
                    ArrayList<ContentValues> contentValuesList = dataAPI.getMessageTagList(token, new String[]{tagName}, "");
                    if (contentValuesList != null) {
                        if (contentValuesList.size() > 0) {
                            for (ContentValues contentValues : contentValuesList) {
                                messageTagDb.add("message_watched_tag", contentValues);
                            }
                        }
                        ContentValues contentValues=new ContentValues();
                        // getSelectedItemPosition returns -1 when nothing is selected, for example
                        // when the spinner was filled from an empty list. The ternary maps that to
                        // index 0, so the first fetched type is used.
                        contentValues.put("tag_type_id",tagTypes.get((tagTypeSpinner.getSelectedItemPosition()>0?tagTypeSpinner.getSelectedItemPosition():0)).getId());
                        contentValues.put("name",tagName);
                        // The main flag is stored as 1 or 0 from the checkbox state.
                        contentValues.put("main",mainTag?1:0);
                        TagDb tagDb=new TagDb(activity);
                        tagDb.add("watched_tag",contentValues);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // download=false: the messages were just fetched above, so the
                                // list is only rebuilt from the database.
                                setAdapterToList(false);
                                dialog.dismiss();
                                customViewFunctions.showSuccessMessage(getResources().getString(R.string.new_tag_watched));
                            }
                        });
                    }
                    else{
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                customViewFunctions.showOKDialog(getResources().getString(R.string.unexpected_error));
                            }
                        });
                    }
                }
                else{
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            customViewFunctions.showOKDialog(getResources().getString(R.string.unexpected_error));
                        }
                    });
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_SPEECH_INPUT: {
                // A cancelled recognizer or a missing result intent leaves the field unchanged.
                if (resultCode == RESULT_OK && null != data) {
                    ArrayList<String> result = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    // The first recognizer result is used with spaces removed, e.g. "ab 12"
                    // becomes "ab12". The field's filters and watcher then apply to it like typed
                    // text.
                    tagField.setText(result.get(0).replaceAll(" ",""));
                }
                break;
            }

        }
    }

    /**
     * Launches speech recognition in the default locale, with the selected tag type name as
     * prompt. Its result arrives in onActivityResult under REQ_CODE_SPEECH_INPUT.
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
     * Fetches messages for all watched tags, passing the last message date from configuration, and
     * adds each returned row to message_watched_tag. It is called from worker threads. With no
     * watched tags it makes no request, and a null result is ignored.
     */
    private void downloadMessageData() {
        TagDb db = new TagDb(activity);
        ArrayList<Tag> tags = db.getWatchedTagListFromDb(false);
        // The array is sized from the list, so each tag name fills one slot in order.
        String[] tagsForSearch = new String[tags.size()];
        int i = 0;
        for (Tag tag : tags) {
            tagsForSearch[i] = tag.getName();
            i += 1;
        }
        if (tagsForSearch.length > 0) {
            MessageTagDb messageTagDb = new MessageTagDb(activity);
            DataAPI dataAPI = new DataAPI(activity);
            BaseUtils baseUtils = new BaseUtils(activity);
            String token = baseUtils.getToken();
            ConfigurationDb configurationDb = new ConfigurationDb(activity);
            ArrayList<ContentValues> contentValuesList = dataAPI.getMessageTagList(token, tagsForSearch, configurationDb.getConfigurationFromDb().getLastMessageDate());
            if (contentValuesList != null) {
                if (contentValuesList.size() > 0) {
                    for (ContentValues contentValues : contentValuesList) {
                        messageTagDb.add("message_watched_tag", contentValues);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list for the current type and searchPhrase. With download=true it first shows a
     * progress dialog and fetches new messages on a worker thread, but only when online and no
     * search phrase is set. The adapter is always built on the UI thread afterwards. Callers pass
     * false when data is already current, as in saveTag and search changes.
     */
    private void setAdapterToList(final boolean download) {
        if (download) {
            dialog = ProgressDialog.show(activity, getResources().getString(R.string.data_downloading),
                    getResources().getString(R.string.content_downloading), true);
            dialog.setCancelable(false);
        }
        emptyRecords.setVisibility(View.GONE);
        // The old adapter is removed at once, so the list is blank while the worker thread runs.
        list.setAdapter(null);
        // Both tabs get the default color first; the UI-thread step then marks the shown tab with
        // the main background color.
        tags.setBackgroundColor(getResources()
                .getColor(R.color.button));
        messages.setBackgroundColor(getResources()
                .getColor(R.color.button));

        BaseAPI baseAPI=new BaseAPI(activity);
        // The offline banner and the add item follow connectivity on every reload. The menu check
        // covers the call from onCreate, which runs before onCreateOptionsMenu.
        if(baseAPI.isOnline()){
            info.setVisibility(View.GONE);
            if(menu!=null) {
                menu.findItem(R.id.add).setVisible(true);
            }
        }
        else{
            info.setVisibility(View.VISIBLE);
            if(menu!=null) {
                menu.findItem(R.id.add).setVisible(false);
            }
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // Connectivity is checked again on the worker thread. Offline, the list is rebuilt
                // from stored data without downloading.
                if(new BaseAPI(activity).isOnline()) {
                    if (download&&(searchPhrase==null||searchPhrase.length()==0)) {
                        downloadMessageData();
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For each type, the filtered adapter is used when a search phrase is set.
                        // The shown tab is then made unclickable and the other one clickable.
                        if(type== BaseProperties.TAG_LIST) {
                            if (searchPhrase != null && searchPhrase.length() > 0) {
                                adapter = getTagAdapter(searchPhrase);
                            } else {
                                adapter = getTagAdapter();
                            }
                            tags.setBackgroundColor(getResources()
                                    .getColor(R.color.mainBackground));
                            messages.setClickable(true);
                            tags.setClickable(false);
                        }
                        else if(type== BaseProperties.MESSAGE_LIST){
                            if (searchPhrase != null && searchPhrase.length() > 0) {
                                adapter = getMessageTagAdapter(searchPhrase);
                            } else {
                                adapter = getMessageTagAdapter();
                            }
                            messages.setBackgroundColor(getResources()
                                    .getColor(R.color.mainBackground));
                            messages.setClickable(false);
                            tags.setClickable(true);
                        }
                        // A missing or empty adapter shows the empty-records text and leaves the
                        // list without an adapter.
                        if (adapter != null && !adapter.isEmpty()) {
                            emptyRecords.setVisibility(View.GONE);
                            list.setAdapter(adapter);
                        } else {
                            emptyRecords.setVisibility(View.VISIBLE);
                        }
                        // Restores the back-stack or tab-reset position after the adapter is
                        // attached.
                        if(position!=null){
                            list.setSelection(position);
                        }
                        if (adapter != null) {
                            // The observer toggles between the list and the empty-records text
                            // whenever the adapter's data changes later.
                            adapter.registerDataSetObserver(new DataSetObserver() {
                                @Override
                                public void onChanged() {
                                    if (!adapter.isEmpty()) {
                                        emptyRecords.setVisibility(View.GONE);
                                        list.setAdapter(adapter);
                                    } else {
                                        emptyRecords.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                        // Only the download path created a dialog in this call, so only that path
                        // dismisses one.
                        if (download) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept so setAdapterToList, openAddForm and hideAddForm can change menu items later.
        this.menu = menu;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.default_list_action_bar_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem search = menu.findItem(R.id.search);
        searchView = (SearchView) search.getActionView();
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(this.getComponentName());
        searchView.setSearchableInfo(searchableInfo);
        searchView.setIconifiedByDefault(true);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setGravity(Gravity.CENTER);
        searchView.setQueryHint(getResources().getString(R.string.search));
        // A search phrase restored from the back stack is put back in the view, and the view is
        // expanded.
        if (searchPhrase != null && searchPhrase.length() > 0) {
            searchView.setQuery(searchPhrase, false);
            searchView.setIconified(false);
        }
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the search field is open the Up arrow is hidden; onClose shows it again.
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                actionBar.setDisplayHomeAsUpEnabled(true);
                customViewFunctions.hideKeyboard();
                customViewFunctions.showMessage(getResources().getString(R.string.searchCloseInfo));
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke reloads the list with the new phrase and no download. A non-empty
                // phrase selects the filtered adapters.
                searchPhrase = newText;
                setAdapterToList(false);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        MenuItem settingsMenuItem = menu.findItem(R.id.settings);
        MenuItem addMenuItem = menu.findItem(R.id.add);
        searchMenuItem.setVisible(true);
        // The add item is shown only when online, matching setAdapterToList and hideAddForm.
        if(new BaseAPI(activity).isOnline()) {
            addMenuItem.setVisible(true);
        }
        else{
            addMenuItem.setVisible(false);
        }
        settingsMenuItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                // The add item toggles the form. Opening it is refused with a dialog once
                // WATCHED_TAG_LIMIT watched tags exist.
                if(addForm.getVisibility()==View.VISIBLE){
                    hideAddForm();
                }
                else{
                    TagDb tagDb=new TagDb(activity);
                    if(tagDb.getWatchedTagListFromDb(false).size()<BaseProperties.WATCHED_TAG_LIMIT) {
                        openAddForm();
                    }
                    else{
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
                        builder.setCancelable(false);
                        builder.setMessage(getResources()
                                .getString(R.string.watched_tag_limit,BaseProperties.WATCHED_TAG_LIMIT))
                                .setPositiveButton(activity.getString(R.string.ok), dialogClickListener).show();
                    }
                }
                break;
            case R.id.settings:
                // The item is disabled before navigating so a second tap cannot open Settings
                // twice.
                item.setEnabled(false);
                // Settings is opened through the back stack helper, which records the current
                // stack.
                new BackActionUtils().openActivityAndUpdateBackStack(Settings.class, activity, backStackModel);
                break;
            case android.R.id.home:
                // Home is disabled, then handled like the back key, so it also closes the form or
                // the search first.
                item.setEnabled(false);
                onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Builds the unfiltered tag adapter from stored watched tags. The current searchPhrase is also
     * passed to the adapter.
     */
    private WatchedTagAdapter getTagAdapter() {
        TagDb db = new TagDb(activity);
        WatchedTagAdapter adapter = new WatchedTagAdapter(activity, R.layout._row_tag, db.getWatchedTagListFromDb(true),backStackModel,searchPhrase);
        adapter.notifyDataSetChanged();
        return adapter;
    }

    /**
     * Same as the method above, but the database query is narrowed by the constraint text.
     */
    private WatchedTagAdapter getTagAdapter(final CharSequence constraint) {
        TagDb db = new TagDb(activity);
        WatchedTagAdapter adapter = new WatchedTagAdapter(activity, R.layout._row_tag, db.getWatchedTagListFromDb(constraint.toString(),true),backStackModel,searchPhrase);
        adapter.notifyDataSetChanged();
        return adapter;
    }

    /**
     * Builds the unfiltered adapter of stored messages for watched tags.
     */
    private WatchedMessageTagAdapter getMessageTagAdapter() {
        MessageTagDb db = new MessageTagDb(activity);
        WatchedMessageTagAdapter adapter = new WatchedMessageTagAdapter(this, R.layout._row_message_tag, db.getWatchedMessageListFromDb(),backStackModel,searchPhrase);
        adapter.notifyDataSetChanged();
        return adapter;
    }

    /**
     * Same as the method above, filtered by the constraint text in the database query.
     */
    private WatchedMessageTagAdapter getMessageTagAdapter(final CharSequence constraint) {
        MessageTagDb db = new MessageTagDb(activity);
        WatchedMessageTagAdapter adapter = new WatchedMessageTagAdapter(this, R.layout._row_message_tag, db.getWatchedMessageListFromDb(constraint.toString()),backStackModel,searchPhrase);
        adapter.notifyDataSetChanged();
        return adapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download or save still running posts to this screen after it is gone; its dialog is
        // let go with the screen, so the later dismiss has nothing left to remove.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (saveDialog != null) {
            saveDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the add form first, then collapses an open search, and only then leaves
        // through the back stack.
        if (addForm.getVisibility()==View.VISIBLE) {
            hideAddForm();
        }
        else if (!searchView.isIconified()) {
            // The query is cleared before collapsing so the search text does not remain.
            searchView.setQuery(null, false);
            searchView.setIconified(true);
        } else {
            BackActionUtils backActionUtils = new BackActionUtils();
            // Leaving uses the back stack passed in through the intent.
            backActionUtils.goBack(activity,backStackModel);
        }
    }

    /**
     * Shows the add form and hides all menu items so search, add and settings cannot be used while
     * it is open. The menu must already be created.
     */
    public void openAddForm(){
        addForm.setVisibility(View.VISIBLE);
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.settings).setVisible(false);
    }

    /**
     * Closes the form, puts back the menu items (add only when online), and clears the tag text
     * and main-tag checkbox so the next open starts empty.
     */
    public void hideAddForm(){
        addForm.setVisibility(View.GONE);
        menu.findItem(R.id.search).setVisible(true);
        if(new BaseAPI(activity).isOnline()) {
            menu.findItem(R.id.add).setVisible(true);
        }
        else{
            menu.findItem(R.id.add).setVisible(false);
        }
        menu.findItem(R.id.settings).setVisible(true);
        tagField.setText("");
        mainTag.setChecked(false);
    }
}
