/*
 * Shows a forum account screen made of two list cards, rebuilt from the current state of one
 * ForumAccount. The account card offers sign-in and sign-up rows when signed out, and messages,
 * conversations, profile and sign-out rows when signed in. The forum card offers people and
 * statistics rows. onActivityCreated reads the module id, fetches the account from the shared
 * forum session, hides both card views and starts CardLoadTask. That task loads missing settings
 * and user data in the background, then rebuilds both cards, shows them, rebuilds the options menu
 * and fades out the progress bar. The refresh menu item and request code 111 run the load again.
 * Search submissions open ForumSearchActivity.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.BaseFragment;
import com.wellaren.manager.ForumSessionStore;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.correct.score.fixed.matches.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Fetched once from the shared session in onActivityCreated and read directly by the menu, the
     * cards and the click handlers. The settings and user fields stay null until loadData gets
     * them through the session, so every check made before a load finishes sees a signed-out
     * account with no settings.
     */
    private ForumAccount account;
    /**
     * Read from the "ARG_MODULE_ID" argument. Every activity this fragment launches receives it
     * under that same extra key.
     */
    protected long moduleId;
    /**
     * The application object, cast in onCreate. The preferences (theme), the forumSession and the
     * credentialStore used throughout the fragment are all read through it.
     */
    protected ApplicationContext context;

    /**
     * Stays null until onCreateOptionsMenu runs. onQueryTextSubmit collapses it after launching a
     * search.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;
    /**
     * Holds the most recent load. The refresh handler checks its status so that a tap during a
     * running load starts no second task.
     */
    private CardLoadTask loadTask;
    /**
     * This view and forumCard are looked up in the activity's layout. They stay hidden until the
     * first CardLoadTask finishes and installs a card in them.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would never be invoked, so neither
        // the search item nor the refresh item would be set up.
        setHasOptionsMenu(true);
        // The application must be an ApplicationContext. Any other application class makes this
        // cast throw.
        this.context = (ApplicationContext) getActivity().getApplicationContext();
    }

    /**
     * Hides the progress bar once its fade-out animation ends. An Android view animation does not
     * change visibility itself, so without this listener the bar would reappear after the fade.
     */
    final class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the exact string "DARK" selects the dark layout, and every other value gets the
        // light one. PrimaryBgColor must be non-null here, or equals throws.
        if (context.preferences.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getArguments() must be non-null, or this throws. A missing key makes getLong return 0.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        // The same account object is reused by every later reload. Reloads fill its fields through
        // the session rather than fetching it again.
        this.account = context.forumSession.getAccount(moduleId);

        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);

        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The view exists by now, so onPreExecute can find the progress bar and show it.
        loadTask = new CardLoadTask();
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This runs again whenever invalidateOptionsMenu is called from onPostExecute. Each run
        // therefore re-evaluates the search item's visibility against the freshly loaded account.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search appears only when guest search is allowed or the user is signed in, and only
            // inside MainActivity. For example, a guest on a forum without guest search gets a
            // hidden search item. Refresh and search icons are tinted only on this visible path.
            if ((account.canGuestSearch() || account.isSignedIn()) && (getActivity() instanceof MainActivity)) {
                searchItem.setVisible(true);

                // Associate searchable configuration with the SearchView
                searchView = (SearchView) searchItem.getActionView();
                // This inner try keeps a SearchView setup failure from skipping the icon tinting
                // that follows. The failure is still logged.
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    final SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        // The searchable configuration comes from the hosting activity's
                        // component, not from this fragment.
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);

                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // The icon colour is chosen to contrast with the action bar background: white
                // icons when the contrast colour is white, black ones otherwise. A colour string
                // that Color.parseColor rejects throws an exception. The outer catch logs it, and
                // the icons keep their menu defaults.
                if (ColorUtils.getContrastColor(Color.parseColor(context.preferences.theme.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchItem.setVisible(false);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when no task exists or the last one reports FINISHED. The
                // item is not consumed here: the superclass result is returned.
                if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new CardLoadTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 111 triggers a full reload, so the cards reflect whatever the finished
        // activity changed.
        if (requestCode == 111) {
            loadTask = new CardLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", s);
        getActivity().startActivity(intent);
        searchItem.collapseActionView();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Loads account data off the main thread and rebuilds both cards afterwards. The fragment
     * creates a fresh instance for each load and never reuses one.
     */
    private final class CardLoadTask extends BackgroundTask {
        private CardLoadTask() {
        }

        @Override
        protected void onPreExecute() {
            try {
                // If the view is already gone, the exception is logged and the load still runs.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected Object doInBackground() {
            // loadData's Boolean result reaches onPostExecute, which does not inspect it. The
            // cards are rebuilt from whatever state the account holds even when loading failed,
            // for example showing signed-out rows.
            return loadData();
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task can finish after the fragment has been detached. Without this guard,
            // getString, getActivity and the card views would be used with no host.
            if (isAdded()) {
                // A new card object is built on every load. Its init reads the account's current
                // settings and user to pick the header title and rows.
                AccountCard newAccountCard = new AccountCard(context);
                newAccountCard.init();

                // The first load installs the card on the view. Later loads hand the new card to
                // the existing view's replaceCard() instead.
                if (accountCard.getCard() == null) {
                    accountCard.setCard(newAccountCard);
                } else {
                    accountCard.replaceCard(newAccountCard);
                }

                accountCard.setVisibility(View.VISIBLE);

                ForumCard newForumCard = new ForumCard(context);
                newForumCard.init();

                if (forumCard.getCard() == null) {
                    forumCard.setCard(newForumCard);
                } else {
                    forumCard.replaceCard(newForumCard);
                }

                forumCard.setVisibility(View.VISIBLE);
                // The search item depends on the loaded settings and user.
                getActivity().invalidateOptionsMenu();

                try {
                    // This checks the view again because it may have been destroyed while the
                    // background work ran.
                    if (getView() != null) {
                        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        fadeOut.setAnimationListener(new HideProgressListener(progressBar));
                        // The fade only animates the bar. HideProgressListener sets it to GONE
                        // when the fade ends.
                        progressBar.startAnimation(fadeOut);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Loads data in a fixed order: forum settings first, then the session and user. Steps
         * whose data is already present are skipped, so a repeat load with everything present does
         * no network work through these calls.
         */
        private Boolean loadData() {
            try {
                // Settings are fetched only while still null. Later refreshes keep the first
                // loaded settings.
                if (account.settings == null) {
                    context.forumSession.initSettings(moduleId);
                }

                if (account.user == null) {
                    // The session is restored from stored credentials only when none is active. An
                    // active session is used as is before the user is loaded.
                    if (!context.forumSession.hasSession()) {
                        // The cookie and token are read per account from the credential store.
                        // After sign-out both have been set to null.
                        String cookie = context.credentialStore.getCookie(account);
                        String token = context.credentialStore.getToken(account);
                        context.forumSession.restoreSession(cookie, token);
                    }

                    context.forumSession.loadUser(moduleId);
                }

                return true;
            } catch (Exception ex) {
                // Any failure is logged and reported as false. Steps that already succeeded keep
                // their effects.
                ErrorLogger.log(ex);
                return false;
            }
        }
    }

    /**
     * Runs after sign-out. It calls loadSession for the module, then clears the cookie and token
     * held on the shared session object.
     */
    private final class SessionRefreshTask extends BackgroundTask {
        private boolean signedIn;

        private SessionRefreshTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground() {
            // The result is kept in signedIn. The cookie and token are cleared only after
            // loadSession returns.
            signedIn = context.forumSession.loadSession(moduleId);
            ForumSessionStore session = context.forumSession;
            session.cookie = null;
            session.token = null;
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Lists account actions. The header shows the user's name and avatar when signed in, and a
     * generic title and default avatar otherwise.
     */
    public final class AccountCard extends CardWithList {
        private List<ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            AccountCard.AccountCardHeader mainHeader = new AccountCard.AccountCardHeader(mContext);

            // The user name is used only when signed in and non-empty. Otherwise the generic title
            // is shown and imageUrl stays null, which makes the header fall back to the default
            // avatar.
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                mainHeader.mTitle = account.user.userName;
                mainHeader.imageUrl = account.user.avatarUrl;
            } else {
                mainHeader.mTitle = getString(R.string.account);
            }

            return mainHeader;
        }

        @Override
        protected void initCard() {
            // Every state yields at least one row: signed out always adds Sign in, and signed in
            // always adds Profile and Sign out.
            setUseEmptyView(false);
        }

        @Override
        protected List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            // Rows are added in a fixed order. For example, a signed-in user who can send messages
            // but has no conversations gets Messages, Profile and Sign out. A guest on a forum
            // with sign-up enabled gets Sign in and Sign up.
            if (!account.isSignedIn()) {
                AccountCard.AccountCardItem accountCardItem = new AccountCard.AccountCardItem(this);
                accountCardItem.label = getString(R.string.sign_in);
                accountCardItem.key = "SIGNIN";
                accountCardItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(accountCardItem);
            }

            // Sign-up needs loaded settings whose signUpEnabled is exactly the string "1". Null
            // settings, a null flag or any other value hides the row.
            if (!account.isSignedIn() && account.settings != null && account.settings.signUpEnabled != null
                    && account.settings.signUpEnabled.equals("1")) {
                AccountCard.AccountCardItem accountCardItem = new AccountCard.AccountCardItem(this);
                accountCardItem.label = getString(R.string.sign_up);
                accountCardItem.key = "SIGNUP";
                accountCardItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(accountCardItem);
            }

            if (account.isSignedIn() && account.canSendMessages()) {
                AccountCard.AccountCardItem accountCardItem = new AccountCard.AccountCardItem(this);
                accountCardItem.label = getString(R.string.messages);
                accountCardItem.key = "MESSAGE";
                accountCardItem.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(accountCardItem);
            }

            if (account.isSignedIn() && account.hasConversations()) {
                AccountCard.AccountCardItem accountCardItem = new AccountCard.AccountCardItem(this);
                accountCardItem.label = getString(R.string.conversations);
                accountCardItem.key = "CONVERSATION";
                accountCardItem.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(accountCardItem);
            }

            if (account.isSignedIn()) {
                AccountCard.AccountCardItem accountCardItem = new AccountCard.AccountCardItem(this);
                accountCardItem.label = getString(R.string.profile);
                accountCardItem.key = "PROFILE";
                accountCardItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(accountCardItem);
            }

            if (account.isSignedIn()) {
                AccountCard.AccountCardItem accountCardItem = new AccountCard.AccountCardItem(this);
                accountCardItem.label = getString(R.string.sign_out);
                accountCardItem.key = "SIGNOUT";
                accountCardItem.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(accountCardItem);
            }

            return items;
        }

        @Override
        public View setupChildView(ListObject cardItem, View view) {
            TextView txtLabel1 = (TextView) view.findViewById(R.id.row_label);
            TextView txtLabel2 = (TextView) view.findViewById(R.id.row_value);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);

            AccountCard.AccountCardItem accountCardItem = (AccountCard.AccountCardItem) cardItem;
            txtLabel1.setText(accountCardItem.label);
            txtLabel2.setText(accountCardItem.value);
            imageView.setImageResource(accountCardItem.iconRes);
            // Every row icon gets the same fixed, partly transparent tint, whatever the theme.
            imageView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public int getChildLayoutId() {
            // Rows use the dark item layout only when the theme is exactly "DARK", matching the
            // choice in onCreateView.
            if (context.preferences.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * A row of the account card. key decides what a tap does, label is the shown text and
         * iconRes the drawable.
         */
        public final class AccountCardItem extends DefaultListObject {
            public String label, value, key;
            public int iconRes;

            public AccountCardItem(Card card) {
                super(card);

                // Each item installs its own listener when constructed. That listener dispatches
                // on the tapped item's key, not on this item's.
                OnItemClickListener listener = new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject object) {
                        AccountCard.AccountCardItem item = (AccountCard.AccountCardItem) object;
                        // These keys must match the ones set in initChildren(). Renaming one side
                        // silently stops that row from responding. Every item built there sets a
                        // non-null key.
                        if (item.key.equals("MESSAGE")) {
                            Intent t = new Intent(context, ForumMessageActivity.class);
                            t.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(t);
                        } else if (item.key.equals("CONVERSATION")) {
                            Intent t = new Intent(context, ForumConversationActivity.class);
                            t.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(t);
                        } else if (item.key.equals("SETTINGS")) {
                            Intent t = new Intent(context, ForumSettingsActivity.class);
                            t.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(t);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent t = new Intent(context, ForumPeopleActivity.class);
                            t.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(t);
                        } else if (item.key.equals("PROFILE")) {
                            // Sign-in is checked again at tap time, because the account can change
                            // after the card was built. A user signed out since then gets no
                            // profile screen.
                            if (account.isSignedIn()) {
                                Intent t = new Intent(context, ForumProfileActivity.class);
                                t.putExtra("ARG_MODULE_ID", moduleId);
                                t.putExtra("ARG_USER_NAME", account.user.userName);
                                t.putExtra("ARG_USER_ID", account.user.userId);
                                getActivity().startActivity(t);
                            }
                        } else if (item.key.equals("SIGNIN")) {
                            Intent t = new Intent(context, ForumSignInActivity.class);
                            t.putExtra("ARG_MODULE_ID", moduleId);
                            // This request is started from the activity, not the fragment, with
                            // request code 3. Sign-up below uses request code 7.
                            getActivity().startActivityForResult(t, 3);
                        } else if (item.key.equals("SIGNUP")) {
                            Intent t = new Intent(context, ForumSignUpActivity.class);
                            t.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(t, 7);
                        } else if (item.key.equals("SIGNOUT")) {
                            // Sign-out asks for confirmation first. The negative button has no
                            // listener, so "no" just dismisses the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clears the in-memory user and both stored
                                            // credentials, starts SessionRefreshTask and asks
                                            // MainActivity to refresh its navigation. This handler
                                            // does not rebuild the cards, and the cast requires
                                            // the host to be MainActivity.
                                            account.user = null;
                                            context.credentialStore.setCookie(account, null);
                                            context.credentialStore.setToken(account, null);
                                            new SessionRefreshTask().execute();
                                            ((MainActivity) getActivity()).refreshNavigation();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                };

                this.setOnItemClickListener(listener);
            }
        }

        /**
         * A header layout with an avatar and a title. The avatar is loaded from imageUrl, or from
         * a bundled default picked by theme when imageUrl is empty.
         */
        public final class AccountCardHeader extends CardHeader {
            public String imageUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);

                    if (imageView != null) {
                        try {
                            // A null or empty URL shows the theme's default avatar. Passing the
                            // existing controller as the old controller lets Fresco reuse it
                            // instead of starting from scratch.
                            if (TextUtils.isEmpty(imageUrl)) {
                                if (context.preferences.theme.PrimaryBgColor.equals("DARK")) {
                                    imageView.setController(Fresco
                                            .newDraweeControllerBuilder()
                                            .setImageRequest(
                                                    ImageRequestBuilder
                                                            .newBuilderWithResourceId(R.drawable.default_avatar_dark)
                                                            .build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageView.getController())
                                            .build());

                                } else {
                                    imageView.setController(Fresco
                                            .newDraweeControllerBuilder()
                                            .setImageRequest(
                                                    ImageRequestBuilder
                                                            .newBuilderWithResourceId(R.drawable.default_avatar_light)
                                                            .build())
                                            .setAutoPlayAnimations(false)
                                            .setOldController(imageView.getController())
                                            .build());
                                }

                            } else {
                                imageView
                                        .setController(Fresco
                                                .newDraweeControllerBuilder()
                                                .setImageRequest(
                                                        ImageRequestBuilder
                                                                .newBuilderWithSource(
                                                                        Uri.parse(imageUrl))
                                                                .build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(
                                                        imageView.getController())
                                                .build());
                            }
                        } catch (Exception ex) {
                            // A URL that fails to parse or load setup is logged, and the title
                            // below is still set.
                            ErrorLogger.log(ex);
                        }
                    }

                    // The title text colour follows the theme, using the same "DARK" comparison as
                    // the layouts.
                    TextView txtTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (txtTitle != null) {
                        txtTitle.setText(this.mTitle);

                        if (context.preferences.theme.PrimaryBgColor.equals("DARK")) {
                            txtTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            txtTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists forum-wide actions. Its header shows only a title, because initCardHeader never sets
     * imageUrl.
     */
    public final class ForumCard extends CardWithList {
        private List<ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            ForumCard.ForumCardHeader mainHeader = new ForumCard.ForumCardHeader(mContext);
            mainHeader.mTitle = getString(R.string.forum);
            return mainHeader;
        }

        @Override
        protected void initCard() {
            setUseEmptyView(false);
        }

        @Override
        protected List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            // People are listed for guests only when the forum allows it
            if (account.settings != null && !account.isPeopleHidden()
                    && (account.settings.peopleForGuests != null && account.settings.peopleForGuests.equals("1")
                    || account.isSignedIn())) {
                ForumCard.ForumCardItem forumCardItem = new ForumCard.ForumCardItem(this);
                forumCardItem.label = getString(R.string.people);
                forumCardItem.key = "PEOPLE";
                forumCardItem.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(forumCardItem);
            }

            {
                ForumCard.ForumCardItem forumCardItem = new ForumCard.ForumCardItem(this);
                forumCardItem.label = getString(R.string.statistics);
                forumCardItem.key = "STATISTICS";
                forumCardItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
                items.add(forumCardItem);
            }

            return items;
        }

        @Override
        public View setupChildView(ListObject cardItem, View view) {
            TextView txtLabel1 = (TextView) view.findViewById(R.id.row_label);
            TextView txtLabel2 = (TextView) view.findViewById(R.id.row_value);
            ImageView imageView = (ImageView) view.findViewById(R.id.icon);

            ForumCard.ForumCardItem forumCardItem = (ForumCard.ForumCardItem) cardItem;
            txtLabel1.setText(forumCardItem.label);
            txtLabel2.setText(forumCardItem.value);
            imageView.setImageResource(forumCardItem.iconRes);
            imageView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public int getChildLayoutId() {
            // The choice between dark and light row layouts is the same as in the account card.
            if (context.preferences.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        /**
         * A row of the forum card. Its listener dispatches on key the same way as the account
         * card's items.
         */
        public final class ForumCardItem extends DefaultListObject {
            public String label, value, key;
            public int iconRes;

            public ForumCardItem(Card card) {
                super(card);

                OnItemClickListener listener = new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject object) {
                        ForumCard.ForumCardItem item = (ForumCard.ForumCardItem) object;
                        // Only the keys "STATISTICS" and "PEOPLE" do anything here. Both open
                        // their screen with the module id.
                        if (item.key.equals("STATISTICS")) {
                            Intent t = new Intent(context, ForumStatisticsActivity.class);
                            t.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(t);
                        } else if (item.key.equals("PEOPLE")) {
                            Intent t = new Intent(context, ForumPeopleActivity.class);
                            t.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(t);
                        }
                    }
                };

                this.setOnItemClickListener(listener);
            }
        }

        /**
         * A forum card header. Unlike the account header, it hides the icon instead of showing a
         * default when no image URL is set.
         */
        public final class ForumCardHeader extends CardHeader {
            public String imageUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView imageView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);

                    if (imageView != null) {
                        // An empty URL hides the icon view entirely. With the ForumCard as built
                        // here, this is the path always taken.
                        if (TextUtils.isEmpty(imageUrl)) {
                            imageView.setVisibility(View.GONE);
                        } else {
                            try {
                                imageView
                                        .setController(Fresco
                                                .newDraweeControllerBuilder()
                                                .setImageRequest(
                                                        ImageRequestBuilder
                                                                .newBuilderWithSource(
                                                                        Uri.parse(imageUrl))
                                                                .build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(
                                                        imageView.getController())
                                                .build());
                            } catch (Exception ex) {
                                // An image load setup failure is logged, and the title is still
                                // set below.
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    // The title and its theme-dependent colour are set the same way as in
                    // AccountCardHeader.
                    TextView txtTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (txtTitle != null) {
                        txtTitle.setText(this.mTitle);

                        if (context.preferences.theme.PrimaryBgColor.equals("DARK")) {
                            txtTitle.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            txtTitle.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }
}
