/*
 * Loads one forum account's statistics in a BackgroundTask and shows them as a list card, or shows
 * an empty view when the load fails or yields no rows. onActivityCreated reads the module id,
 * fetches the account from the shared forum session, hides both result views and starts the first
 * load. Later loads come from the refresh menu item or from onActivityResult with request code
 * 111. On completion the task turns the non-null counters into ProfileItem rows, wraps them in a
 * StatisticsCard and fades out the progress bar. Layouts, row layouts and the header title colour
 * all follow the same "DARK" theme check.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.api.ApiResult;
import com.wellaren.model.ProfileItem;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.ForumStatistics;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /**
     * Read from the "ARG_MODULE_ID" argument. It keys both the account lookup and every statistics
     * fetch.
     */
    protected long moduleId;
    /**
     * The session's account for moduleId. Its statistics field decides whether fetchStatistics
     * calls loadAccount before getStatistics.
     */
    private ForumAccount forumData;

    private CardViewNative statisticsCard;
    private TextView emptyView;

    protected ApplicationContext appContext;

    /**
     * The most recently started load. The refresh handler checks its status so a tap while a load
     * runs starts nothing new.
     */
    private StatisticsLoadTask loadTask;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, so the refresh item would not appear.
        setHasOptionsMenu(true);
        // Every theme check and forum-session call goes through this, so it must be set before
        // onCreateView, which reads the theme.
        appContext = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view;
        // Only the exact string "DARK" picks the dark layout. getChildLayoutId() and the header
        // title apply the same rule.
        if (appContext.preferences.theme.PrimaryBgColor.equals("DARK")) {
            view = inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            view = inflater.inflate(R.layout.forum_statistics_light, null);
        }
        return view;
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a missing argument looks up module 0
        // instead of failing here.
        moduleId = this.getArguments().getLong("ARG_MODULE_ID");
        forumData = appContext.forumSession.getAccount(moduleId);

        // The views are found through the activity, not the fragment's view, so these ids must be
        // unique in the whole activity layout. Both start hidden, so neither shows until the first
        // load finishes.
        statisticsCard = (CardViewNative) this.getActivity().findViewById(R.id.card_statistics_stats);
        statisticsCard.setVisibility(View.GONE);
        emptyView = (TextView) this.getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        loadTask = new StatisticsLoadTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // The icon tint below is wrapped in try because Color.parseColor throws on a malformed
        // theme colour string.
        menuInflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem menuItem = menu.findItem(R.id.menu_refresh);
            // A white contrast colour gets the white icon, anything else the black one. An
            // unparsable colour string is logged, and the icon from the menu resource stays.
            if (ColorUtils.getContrastColor(Color.parseColor(appContext.preferences.theme.ActionBarBgColor)) == Color.WHITE) {
                menuItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                menuItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // A task that is still running or pending is left alone, so repeated taps don't
                // start parallel loads that would race to update the card.
                if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new StatisticsLoadTask();
                    loadTask.execute();
                }
                break;
            }
        }

        // The refresh case still falls through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request 111 reloads, whatever the resultCode. Unlike refresh, this path
        // doesn't check whether a load is already running.
        if (requestCode == 111) {
            loadTask = new StatisticsLoadTask();
            loadTask.execute();
        }
    }

    private final class StatisticsLoadTask extends BackgroundTask {

        @Override
        protected final void onPreExecute() {
            try {
                // getView() or the progress lookup can fail if the view is gone. The exception is
                // only logged and the load continues.
                ProgressBar progress = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final Object doInBackground() {
            return fetchStatistics();
        }

        /**
         * If the account has no statistics yet, loadAccount runs first, then getStatistics. Any
         * exception is logged and null is returned, which onPostExecute shows as the empty view
         * with no toast.
         */
        private ApiResult<ForumStatistics> fetchStatistics() {
            ApiResult<ForumStatistics> result = null;
            try {
                if (forumData.statistics == null) {
                    appContext.forumSession.loadAccount(moduleId);
                }
                result = appContext.forumSession.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }

            return result;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The cast holds because doInBackground only returns fetchStatistics' result, an
            // ApiResult or null.
            ApiResult<ForumStatistics> apiResult = (ApiResult<ForumStatistics>) result;
            // A detached fragment can't resolve strings or touch its views, so the result is
            // dropped, progress fade included.
            if (!ForumStatisticsFragment.this.isAdded()) {
                return;
            }

            if (apiResult != null && apiResult.success && apiResult.data != null) {
                // Uses the default locale's pattern with digit grouping. For example, 1234567
                // becomes "1,234,567" under an English locale.
                DecimalFormat df = new DecimalFormat();
                // Rows keep this fixed order, and each null counter is skipped. If only totalPosts
                // and totalOnline are set, the card has exactly those two rows.
                List<ProfileItem> items = new ArrayList<>();
                if (apiResult.data.totalThreads != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.total_threads);
                    item.value = df.format(apiResult.data.totalThreads);
                    items.add(item);
                }

                if (apiResult.data.totalPosts != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.total_posts);
                    item.value = df.format(apiResult.data.totalPosts);
                    items.add(item);
                }

                if (apiResult.data.totalMembers != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.total_members);
                    item.value = df.format(apiResult.data.totalMembers);
                    items.add(item);
                }

                if (apiResult.data.activeMembers != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.active_members);
                    item.value = df.format(apiResult.data.activeMembers);
                    items.add(item);
                }

                if (apiResult.data.totalOnline != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.total_online);
                    item.value = df.format(apiResult.data.totalOnline);
                    items.add(item);
                }

                if (apiResult.data.guestOnline != null) {
                    ProfileItem item = new ProfileItem();
                    item.label = getString(R.string.guest_online);
                    item.value = df.format(apiResult.data.guestOnline);
                    items.add(item);
                }

                // All six counters null gives the same screen as a failed load, but without a
                // toast.
                if (items.size() <= 0) {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    StatisticsCard card = new StatisticsCard(appContext);
                    card.rows = items;
                    // rows must be assigned before init(), since initChildren() iterates rows
                    // without a null check.
                    card.init();

                    // On the first load the view has no card. Refreshes and reloads from
                    // onActivityResult take the replaceCard() path with the new card.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.replaceCard(card);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                // A failed refresh also hides a card shown by an earlier successful load.
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // Error
                if (apiResult != null) {
                    // The toast appears only for a non-null result with a non-empty message. A
                    // null result, from an exception, shows nothing.
                    if (apiResult.message != null && apiResult.message.length() > 0) {
                        Toast.makeText(getActivity(), apiResult.message, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Fade out progress
            try {
                // The view can be null even while the fragment is added, for example after its
                // view was destroyed. The fade is skipped then.
                if (ForumStatisticsFragment.this.getView() != null) {
                    ProgressBar progress = (ProgressBar) ForumStatisticsFragment.this.getView().findViewById(R.id.progress);
                    Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    // The fade alone leaves the bar laid out. The listener sets it GONE once the
                    // animation ends.
                    fadeOutAnimation.setAnimationListener(new ProgressAnimationListener(progress));
                    progress.startAnimation(fadeOutAnimation);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Cancellation changes no views, so the progress bar keeps whatever state onPreExecute
         * gave it.
         */
        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Holds the one progress bar to hide. A new listener is made for each fade.
     */
    final class ProgressAnimationListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressAnimationListener(final ProgressBar pb) {
            this.progressBar = pb;
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            // Set its visibility to GONE after animation's end
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The caller must assign rows before init(). Each init() builds the child list afresh from
     * rows.
     */
    public final class StatisticsCard extends CardWithList {

        private List<ListObject> cardItems;
        List<ProfileItem> rows;

        public StatisticsCard(final Context context) {
            super(context);
        }

        @Override
        protected final void initCard() {
            // The card's own empty view is switched off because the fragment shows its separate
            // empty view when there are no rows.
            setUseEmptyView(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            cardItems = new ArrayList<>();
            // One child per ProfileItem, in rows order, each with the same list icon.
            for (ProfileItem profileItem : rows) {
                StatisticsRowItem item = new StatisticsRowItem(this);
                item.label = profileItem.label;
                item.value = profileItem.value;
                item.iconRes = R.drawable.ic_view_list_grey600_18dp;
                cardItems.add(item);
            }

            return cardItems;
        }

        @Override
        public final int getChildLayoutId() {
            // Same theme rule as the fragment layout. Any value other than exactly "DARK" gets the
            // light row layout.
            if (appContext.preferences.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }


        @Override
        public final View setupChildView(final ListObject item, final View convertView) {
            TextView label = (TextView)convertView.findViewById(R.id.row_label);
            TextView value = (TextView)convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView)convertView.findViewById(R.id.icon);
            StatisticsRowItem statisticsRowItem=(StatisticsRowItem)item;
            label.setText(statisticsRowItem.label);
            // Values longer than 20 characters keep the first 19 plus "...". A 25-character value
            // shows as 22 characters, while a value of exactly 20 shows unchanged.
            if (statisticsRowItem.value.length() > 20) {
                value.setText(statisticsRowItem.value.substring(0, 19) + "...");
            } else {
                value.setText(statisticsRowItem.value);
            }
            icon.setImageResource(statisticsRowItem.iconRes);
            // The same translucent colour (alpha 200 of 255) tints every row icon, whatever the
            // theme.
            icon.setColorFilter(Color.argb(200, 60,178, 239));

            return convertView;
        }

        @Override
        protected final CardHeader initCardHeader() {
            // imageUrl is left unset here, so setupInnerViewElements hides the header icon and
            // only the title shows.
            StatisticsHeaderCard header = new StatisticsHeaderCard(mContext);
            header.mTitle = ForumStatisticsFragment.this.getString(R.string.statistics);
            return header;
        }

        public final class StatisticsHeaderCard extends CardHeader {

            public String imageUrl;

            public StatisticsHeaderCard(final Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(final View view) {
                if (view != null) {
                    // Reference to icon header
                    SimpleDraweeView headerIcon = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (headerIcon != null) {
                        // TextUtils.isEmpty covers both null and "", so either hides the icon
                        // rather than requesting an image.
                        if (TextUtils.isEmpty(imageUrl)) {
                            headerIcon.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it when the header
                                // view is set up again. Animated images don't start playing on
                                // their own.
                                headerIcon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build()).setAutoPlayAnimations(false)
                                        .setOldController(headerIcon.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView headerTitle = (TextView) view.findViewById(R.id.card_header_title);
                    if (headerTitle != null) {
                        headerTitle.setText(mTitle);
                        // The title colour follows the same theme rule as the layouts, read from
                        // resources of the application context.
                        if (appContext.preferences.theme.PrimaryBgColor.equals("DARK")) {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            headerTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * A single statistic row. label and value are copied from the ProfileItem, and iconRes is
         * set in initChildren.
         */
        public final class StatisticsRowItem extends DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            public StatisticsRowItem(final Card parentCard) {
                super(parentCard);
                // Tapping a row shows its full value, which the row itself may truncate. The cast
                // holds because initChildren() only ever builds StatisticsRowItem entries.
                this.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(final ListObject card) {
                        StatisticsRowItem item = (StatisticsRowItem) card;
                        // The toast uses the application context, so it doesn't need the activity
                        // to still be attached.
                        Toast.makeText(appContext, item.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

    }
}
