/*
 * Shows the list of sent messages read through MessageTagDb, with a search box in the action bar
 * that filters the list as the user types. The back stack passed in the launching intent supplies
 * an optional saved scroll position and search phrase, which are read before the first load.
 * setAdapterToList builds the adapter on a worker thread and hands it to the list on the UI
 * thread; every query change re-runs it. Navigation to Settings and back goes through
 * BackActionUtils with the same back stack.
 */
package app.anonimo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.anonimo.adapters.SendMessageTagAdapter;
import app.anonimo.adapters.db.MessageTagDb;
import app.anonimo.utils.CustomViewFunctions;
import app.anonimo.utils.ViewHelper;
import app.anonimo.utils.backAction.BackActionUtils;
import app.anonimo.utils.backAction.BackModel;
import app.anonimo.utils.backAction.BackParameterModel;
import app.anonimo.utils.backAction.BackStackModel;

public class Messages extends AppCompatActivity {
   private Menu menu;
   private ActionBar actionBar = null;
   private Activity activity;
   /**
    * Scroll index restored from the back stack's "position" parameter; stays null when absent, in
    * which case no selection is applied.
    */
   private Integer position;
   private LayoutInflater inflater;
   private TextView top, emptyRecords;
   private ListAdapter adapter;
   private ListView list;
   /**
    * Navigation history handed in by the intent and passed on to the adapter, to Settings and to
    * goBack.
    */
   private BackStackModel backStackModel = null;

   private SearchView searchView;

   /**
    * Current filter text, seeded from the back stack and overwritten on every query change; null
    * or empty means the unfiltered list is loaded.
    */
   private String searchPhrase;

   private CustomViewFunctions customViewFunctions;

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

      actionBar.setTitle(R.string.sended);

      actionBar.show();


      activity = this;

      // The intent must carry a "backStack" extra with at least one entry, since the next line
      // reads the last element without checking.
      backStackModel = (BackStackModel) getIntent().getSerializableExtra("backStack");

      // Only the newest back-stack entry is consulted; parameter names are matched ignoring case,
      // and a later duplicate overwrites an earlier one.
      BackModel backModel = backStackModel.getBackModels().get(backStackModel.getBackModels().size() -1);
      if(backModel != null && backModel.getParameters() != null && backModel.getParameters().size() > 0){
         for(BackParameterModel paramModel : backModel.getParameters()){
            if(paramModel.getName().equalsIgnoreCase("position")){
               position = paramModel.getIntValue();
            }else if(paramModel.getName().equalsIgnoreCase("search")){
               searchPhrase = paramModel.getValue();
            }
         }
      }

      customViewFunctions = new CustomViewFunctions(activity);
      // The ViewHelper is built with the activity and back stack but not stored.
      new ViewHelper(activity, backStackModel);

      inflater = LayoutInflater.from(this);
      RelativeLayout _main_layout = findViewById(R.id.content_elements);

      // Inflated with attachToRoot false so the layout params come from the parent, then added
      // explicitly on the next line.
      RelativeLayout messages_list_body_elements = (RelativeLayout) inflater.inflate(
         R.layout.messages_list_body, _main_layout, false);
      _main_layout.addView(messages_list_body_elements);

      top = findViewById(R.id.top);
      emptyRecords = findViewById(R.id.emptyRecords);

      list = findViewById(android.R.id.list);
      setAdapterToList();

      // Jumps back to the first row and hides the shortcut until the scroll listener shows it
      // again.
      top.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            list.setSelection(0);
            top.setVisibility(View.GONE);
            top.setEnabled(false);
         }
      });

      list.setOnScrollListener(new AbsListView.OnScrollListener() {
         @Override
         public void onScrollStateChanged(AbsListView view, int i) {

         }

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The shortcut appears as soon as the first row scrolls off, e.g. firstVisibleItem 3
            // shows it, 0 hides it.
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
    * Loads the list asynchronously: a non-cancelable dialog blocks the screen, the query runs on a
    * new thread, and the result is applied on the UI thread, which also dismisses the dialog. Each
    * call starts its own thread, so rapid calls can finish out of order; a result whose phrase is
    * no longer the current one is dropped, and the load for the current phrase shows its rows.
    */
   private void setAdapterToList(){
      final ProgressDialog progressDialog = ProgressDialog.show(activity, getResources().getString(R.string.data_downloading),
                                             getResources().getString(R.string.content_downloading), true);
      progressDialog.setCancelable(false);
      emptyRecords.setVisibility(View.GONE);

      // Detaching the old adapter keeps stale rows from showing while the new data is fetched.
      list.setAdapter(null);
      // The phrase of this load, read once so the query and the check on the UI thread agree.
      final String phrase = searchPhrase;

      Runnable r = new Runnable() {
         @Override
         public void run() {

            // Gives the worker thread its own Looper so code on it that needs one can run; the
            // thread ends when run returns.
            Looper.prepare();

            // A non-empty phrase selects the filtered query; null or "" loads every sent message.
            final ListAdapter result;
            if (phrase != null && phrase.length() > 0) {
               result = getSendMessageTagAdapter(phrase);
            } else {
               result = getSendMessageTagAdapter();
            }

            // Views may only be touched on the UI thread, so the adapter is attached here rather
            // than on the worker.
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // A phrase typed since this load started has its own load, which shows its rows.
                  if (!TextUtils.equals(phrase, searchPhrase)) {
                     progressDialog.dismiss();
                     return;
                  }
                  adapter = result;
                  // An empty result leaves the list without an adapter and shows the empty-records
                  // label instead.
                  if (adapter != null && !adapter.isEmpty()) {
                     emptyRecords.setVisibility(View.GONE);
                     list.setAdapter(adapter);
                  } else {
                     emptyRecords.setVisibility(View.VISIBLE);
                  }

                  // The saved position is applied on every reload, not only the first.
                  if (position != null) {
                     list.setSelection(position);
                  }

                  if (adapter != null) {
                     // Keeps the empty label and list in step if the adapter's data changes later,
                     // re-attaching the adapter when it still has rows.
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
                  progressDialog.dismiss();
               }
            });
         }
      };

      Thread t = new Thread(r);
      t.start();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      this.menu = menu;
      getMenuInflater().inflate(R.menu.default_list_action_bar_menu, menu);

      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      searchView = (SearchView) menu.findItem(R.id.search).getActionView();
      // Ties the search widget to this activity's searchable configuration.
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setIconifiedByDefault(true);
      searchView.setMaxWidth(Integer.MAX_VALUE);
      searchView.setGravity(Gravity.CENTER);
      searchView.setQueryHint(getResources().getString(R.string.search));

      // A phrase restored from the back stack reopens the search box with the text already filled
      // in, without submitting it.
      if(searchPhrase != null && searchPhrase.length() > 0){
         searchView.setQuery(searchPhrase, false);
         searchView.setIconified(false);
      }

      // While the search box is open the up arrow is hidden; closing it restores the arrow, hides
      // the keyboard and shows an info message.
      searchView.setOnSearchClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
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
         public boolean onQueryTextSubmit(String query) {
            return false;
         }

         @Override
         public boolean onQueryTextChange(String newText) {
            // Every keystroke, including clearing the text, stores the phrase and reloads the
            // list, so filtering is live and submit is left to the default handling.
            searchPhrase = newText;
            setAdapterToList();
            return false;
         }
      });

      MenuItem searchMenu = menu.findItem(R.id.search);
      MenuItem addMenu    = menu.findItem(R.id.add);
      MenuItem settings   = menu.findItem(R.id.settings);
      // Only search and settings are offered; the add item is hidden and its selection case does
      // nothing.
      searchMenu.setVisible(true);
      addMenu.setVisible(false);
      settings.setVisible(true);

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.add:
            break;

         case R.id.settings:
            // The item is disabled before navigating, so further taps on it are ignored while the
            // new screen opens.
            item.setEnabled(false);
            new BackActionUtils().openActivityAndUpdateBackStack(Settings.class, activity, backStackModel);
            break;

         case android.R.id.home:
            item.setEnabled(false);
            onBackPressed();
            break;
      }
      return true;
   }

   /**
    * Unfiltered variant; both variants open a fresh MessageTagDb and pass the current phrase to
    * the adapter as well.
    */
   private SendMessageTagAdapter getSendMessageTagAdapter() {
      MessageTagDb messageTagDb = new MessageTagDb(activity);
      SendMessageTagAdapter adapter = new SendMessageTagAdapter(this, R.layout._row_message_tag,
                                                                    messageTagDb.getSendMessageListFromDb(), backStackModel, searchPhrase);
      adapter.notifyDataSetChanged();
      return adapter;
   }

   /**
    * Filtered variant: the query text goes to getSendMessageListFromDb as a String.
    */
   private SendMessageTagAdapter getSendMessageTagAdapter(CharSequence charSequence) {
      MessageTagDb messageTagDb = new MessageTagDb(activity);
      SendMessageTagAdapter adapter = new SendMessageTagAdapter(this, R.layout._row_message_tag,
                                                                messageTagDb.getSendMessageListFromDb(charSequence.toString()), backStackModel, charSequence.toString());
      adapter.notifyDataSetChanged();
      return adapter;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onBackPressed() {
      // Back first collapses an open search box and clears its text; only when the box is already
      // iconified does it navigate back through the back stack.
      if(!searchView.isIconified()){
         searchView.setQuery(null, false);
         searchView.setIconified(true);
      }else {
         new BackActionUtils().goBack(activity, backStackModel);
      }
   }
}
