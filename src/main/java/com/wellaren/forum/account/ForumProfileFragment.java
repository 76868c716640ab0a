/*
 * Shows a forum user's profile as a themed card of label and value rows, with an action-bar search
 * and a refresh item. Once the activity exists, the fragment reads the module id and optional user
 * name or id, hides the card and empty view, and starts ProfileLoadTask. The task fetches either
 * the named user's profile or, after logging in if needed, the signed-in account's own profile,
 * and turns the non-null fields and non-empty custom fields into rows. It then shows either the
 * card or the empty view, and fades out the progress bar. The fields module, userName, userId and
 * profile are shared between the fragment, the task and the card header.
 */
package com.wellaren.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import com.wellaren.model.ProfileItem;
import com.wellaren.model.forum.ForumAccount;
import com.wellaren.model.forum.UserProfile;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.forum.BaseFragment;
import com.wellaren.context.ApplicationContext;
import com.wellaren.manager.api.ApiResult;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.DateUtils;
import com.wellaren.util.ErrorLogger;
import com.wellaren.task.BackgroundTask;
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
import java.util.TimeZone;

/**
 * Acts as the listener for its own SearchView, so a submitted query reaches onQueryTextSubmit.
 */
public final class ForumProfileFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
   
   /**
    * Sets the progress bar to GONE only when the fade-out ends, so the bar stays in the layout
    * while it fades.
    */
   final class ProgressHideListener implements Animation.AnimationListener
   {
      private ProgressBar progressBar;

      public ProgressHideListener(ProgressBar progress)
      {
         this.progressBar = progress;
      }

      public void onAnimationStart(Animation animation)
      {
      }   

      public void onAnimationRepeat(Animation animation)
      {
      }

      public void onAnimationEnd(Animation animation)
      {
         progressBar.setVisibility(View.GONE);
      }   
   }
   
   /**
    * Builds its header from the fragment's profile field and its rows from items, so items must be
    * assigned before init(), which iterates over it in initChildren.
    */
   public final class ProfileStatsCardList extends CardWithList
   {
      public final class ProfileHeaderCard extends CardHeader
      {
         /**
          * Null or empty means the header shows the theme's default avatar instead of a downloaded
          * one.
          */
         public String imageUrl;

         public ProfileHeaderCard(Context context)
         {
            super(context, R.layout.forum_profile_cardwithlist_header_info);
         }

         @Override
         public void setupInnerViewElements(View view)
         {
            if (view == null)
            {
               return;
            }

            SimpleDraweeView img = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
            if (img != null)
            {
               // Image setup errors are only logged, so the title below is still filled in even
               // when the avatar fails.
               try
               {   
                  if (TextUtils.isEmpty(imageUrl) == false)
                  {
                     // Passing the old controller lets the drawee view reuse it, and animated
                     // avatars are not auto-played.
                     img.setController(Fresco.newDraweeControllerBuilder()
                           .setUri(Uri.parse(imageUrl))
                           .setAutoPlayAnimations(false)
                           .setOldController(img.getController())
                           .build());
                  }
                  else        
                  {
                     if (appContext.preferences.theme.PrimaryBgColor.equals("DARK"))
                     {
                        img.setController(Fresco.newDraweeControllerBuilder()
                              .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                              .setAutoPlayAnimations(false)
                              .setOldController(img.getController())
                              .build());
                     }
                     else
                     {
                        img.setController(Fresco.newDraweeControllerBuilder()
                              .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                              .setAutoPlayAnimations(false)
                              .setOldController(img.getController())
                              .build());
                     }
                  }
               }
               catch (Exception ex)
               {
                  ErrorLogger.log(ex);
               }               
            }

            TextView title = (TextView) view.findViewById(R.id.card_header_title);
            if (title != null)
            {
               // mTitle was set in initCardHeader to the user name or the fallback string.
               title.setText(mTitle);
               if (appContext.preferences.theme.PrimaryBgColor.equals("DARK"))
               {
                  title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
               }
               else
               {
                  title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
               }
            }            
         }
      }

      /**
       * One label and value row. Tapping a row shows its full value in a toast, which matters
       * because setupChildView shortens long values.
       */
      public final class ProfileRow extends DefaultListObject
      {         
         public String label;
         public String value;
         public int iconRes;
       
         public ProfileRow(Card parentCard)
         {
           super(parentCard);

           OnItemClickListener rowClick = new OnItemClickListener()
           {
             @Override
             public void onItemClick(ListObject card)
             {
               ProfileRow profileRow = (ProfileRow)card;
               Toast.makeText(appContext, profileRow.value, Toast.LENGTH_LONG).show();
             }
           };
           this.setOnItemClickListener(rowClick);       
         }      
       }

      /**
       * Rebuilt as a new list on every initChildren call.
       */
      private List<ListObject> rows;

      /**
       * Assigned by onPostExecute just before init().
       */
      List<ProfileItem> items;

      public ProfileStatsCardList(Context context)
      {
         super(context);
      }

      @Override
      protected CardHeader initCardHeader()
      {
         // Example: a profile with userName "sam" gives the title "sam", and a missing profile or
         // an empty name gives the info string.
         ProfileHeaderCard card = new ProfileHeaderCard(mContext);
         if (profile != null && TextUtils.isEmpty(profile.userName) == false)
         {
            card.mTitle = profile.userName;
         }
         else
         {
            card.mTitle = getString(R.string.info);
         }
         
         // An empty avatar URL becomes null, so setupInnerViewElements takes the default-avatar
         // branch.
         if (profile != null && TextUtils.isEmpty(profile.avatarUrl) == false)
         {
            card.imageUrl = profile.avatarUrl;
         }
         else
         {
            card.imageUrl = null;
         }
         return card;  
      }

      @Override
      protected void initCard()
      {
         // The card has no empty view of its own. The fragment shows its emptyView instead,
         // because the card is only built when there is at least one row.
         setUseEmptyView(false);
      }

      @Override
      protected List<ListObject> initChildren()
      {
         rows = new ArrayList<ListObject>();
         for (ProfileItem moduleItem : items)
         {
            ProfileRow row = new ProfileRow(this);
            row.label = moduleItem.label;
            row.value = moduleItem.value;
            // Every row gets the same list icon, whatever its label.
            row.iconRes = R.drawable.ic_view_list_grey600_18dp;
            rows.add(row);
         }   
         return rows;
      }

      @Override
      public int getChildLayoutId()
      {
         if (appContext.preferences.theme.PrimaryBgColor.equals("DARK"))
         {         
            return R.layout.forum_profile_cardwithlist_item_dark;
         }
         else
         {
            return R.layout.forum_profile_cardwithlist_item_light;
         }
      }

      @Override
      public View setupChildView(ListObject row, View view)
      {
         TextView labelTextView = (TextView) view.findViewById(R.id.row_label);
         TextView valueTextView = (TextView) view.findViewById(R.id.row_value);
         ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);

         ProfileRow profileRow = (ProfileRow)row;
         labelTextView.setText(profileRow.label);
         // Example: a 25-character value is shown as its first 19 characters plus "...", and a
         // 20-character value is shown whole.
         if (profileRow.value.length() > 20)
         {
            valueTextView.setText(profileRow.value.substring(0, 19) + "...");
         }
         else
         {
            valueTextView.setText(profileRow.value);
         }
         
         iconImageView.setImageResource(profileRow.iconRes);
         // Tints the icon with alpha 200 of 255, so it is slightly transparent.
         iconImageView.setColorFilter(Color.argb(200, 60, 178, 239));

         return view;
      }
   }


   
   
   @Override
   public boolean onClose()
   {
     // Returning false keeps the SearchView's default close behaviour of clearing and collapsing.
     return false;
   }

   @Override
   public boolean onQueryTextSubmit(String query)
   {       
      // Hands the query to the search activity with the same module id key used by this fragment's
      // own arguments.
      Intent intent = new Intent(appContext, ForumSearchActivity.class);
      intent.putExtra("ARG_MODULE_ID", moduleId);
      intent.putExtra("ARG_SEARCH_QUERY", query);
      getActivity().startActivity(intent);
      // True marks the query as handled, so the SearchView does not run its default submit action.
      return true;  
   }

   @Override
   public boolean onQueryTextChange(String newText)
   {
     // Text changes are ignored; only a submitted query starts a search.
     return false;
   }   
   
    
   protected long moduleId;
   protected ApplicationContext appContext;
   
   /**
    * Both views are looked up in the activity's hierarchy and stay hidden until the first load
    * finishes.
    */
   private CardViewNative statsCard;
   private TextView emptyView;
   
   private ForumAccount module;
   /**
    * When both userName and userId stay null, fetchProfile loads the signed-in account's own
    * profile.
    */
   private String userName;
   private String userId;
   /**
    * The last profile that loaded; initCardHeader reads it for the title and avatar.
    */
   private UserProfile profile;
 
   /**
    * Refresh starts a new task only when this is null or finished, so two refresh loads never
    * overlap.
    */
   private ProfileLoadTask loadTask;
   
   
   public ForumProfileFragment()
   {

   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Without this call onCreateOptionsMenu is never called, and the search and refresh items
      // would not appear.
      setHasOptionsMenu(true);
      // Captured here because onCreateView and every later step read the theme and session through
      // it.
      appContext = (ApplicationContext) getActivity().getApplicationContext();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View v = null;
      if (appContext.preferences.theme.PrimaryBgColor.equals("DARK"))
      {  
         v = inflater.inflate(R.layout.forum_profile_dark, null);         
      }
      else
      {
         v = inflater.inflate(R.layout.forum_profile_light, null);
      }      
      return v;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   { 
      super.onActivityCreated(savedInstanceState);
      
      Bundle args = getArguments();
      // Expects the arguments bundle to be set; getLong gives 0 when the key is missing.
      moduleId = args.getLong("ARG_MODULE_ID");
      // Keys that are absent leave userName and userId null, which selects the own-profile path.
      if (args.containsKey("ARG_USER_NAME"))
       userName = args.getString("ARG_USER_NAME");
      if (args.containsKey("ARG_USER_ID"))
       userId = args.getString("ARG_USER_ID");
      module = appContext.forumSession.getAccount(moduleId);
      
      statsCard = (CardViewNative) getActivity().findViewById(R.id.card_profile_stats);
      statsCard.setVisibility(View.GONE);
      emptyView = (TextView) getActivity().findViewById(R.id.empty);
      emptyView.setVisibility(View.GONE);

      // Starts the first load. It runs after the views above are found, because onPostExecute
      // shows or hides them.
      loadTask = new ProfileLoadTask();
      loadTask.execute();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      inflater.inflate(R.menu.forum_profile_option_menu, menu);
      
      try
      {
         // The whole block is guarded, so a missing menu item or an unparsable theme colour is
         // only logged.
         SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
         searchView.setOnQueryTextListener(this);
         searchView.setOnCloseListener(this);

         MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
      
         int actionBarColor = Color.parseColor(appContext.preferences.theme.ActionBarBgColor);            
         // Picks the refresh icon that contrasts with the action bar's colour, white or black.
         if (ColorUtils.getContrastColor(actionBarColor) == Color.WHITE)
         {
            refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
         }
         else
         {
            refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
         }
      }
      catch (Exception ex)
      {
         ErrorLogger.log(ex);
      }      
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      switch (item.getItemId())
      {
         case R.id.menu_refresh:
            // A refresh pressed while a load is still running is ignored.
            if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED)
            {
               loadTask = new ProfileLoadTask();
               loadTask.execute();
            }
            break;  
            
      }
      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

      // Result code 111 reloads the profile at once, without the running-task check used by
      // refresh.
      if (requestCode == 111)
      {
         // refresh profile
         loadTask = new ProfileLoadTask();
         loadTask.execute();
      }
   }
   
   /**
    * Runs fetchProfile in doInBackground and applies its ApiResult to the views in onPostExecute.
    */
   private final class ProfileLoadTask extends BackgroundTask
   {
      @Override
      protected void onPreExecute()
      {
         try
         {
            // getView can be null here; the exception is caught and logged.
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
         }
         catch (Exception ex)
         {
           ErrorLogger.log(ex);
         }
      }

      @Override
      protected Object doInBackground()
      {
         return fetchProfile();
      }

      @Override
      protected void onCancelled()
      {
         
      }

      @Override
      protected void onPostExecute(Object result)
      {
         // Null when fetchProfile threw, or when no signed-in user could be found.
         ApiResult userProfileResult = (ApiResult) result;
            
         if (isAdded() == false)
         {
            // Fragment is no longer attach to activity
            return;
         }
         

         // A null result, a failed call or missing data all show the empty view. A toast appears
         // only when the server gave a non-empty message.
         if (userProfileResult == null || userProfileResult.success == false || userProfileResult.data == null)
         {
            statsCard.setVisibility (View.GONE);
            emptyView.setVisibility (View.VISIBLE);
            if (userProfileResult != null && userProfileResult.message != null && userProfileResult.message.length() > 0)
            {
               Toast.makeText(getActivity(), userProfileResult.message, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            // Stored in the field so that the card's header, built during init(), can read the
            // name and avatar.
            profile = (UserProfile) userProfileResult.data;             
                      
            // Rows come in a fixed order: online, last activity, registration date, post count,
            // following, followers, then custom fields. Each is added only when its value is
            // non-null.
            List<ProfileItem> items = new ArrayList<ProfileItem>();

            if (profile.isOnline != null)
            {
               ProfileItem item = new ProfileItem();
               item.label = getString(R.string.online);
               item.value = (profile.isOnline ? getString(R.string.yes) : getString(R.string.no));
               items.add(item);
            }

            if (profile.lastActivity != null)
            {
               ProfileItem item = new ProfileItem();
               item.label = getString(R.string.last_activity);
               // Dates are formatted in the device's default time zone.
               item.value = DateUtils.formatDateTime(appContext, profile.lastActivity, TimeZone.getDefault());
               items.add(item);
            }

            if (profile.registerDate != null)
            {
               ProfileItem item = new ProfileItem();
               item.label = getString(R.string.register_on);
               item.value = DateUtils.formatDateTime(appContext, profile.registerDate, TimeZone.getDefault());
               items.add(item);
            }

            if (profile.postCount != null)
            {
               ProfileItem item = new ProfileItem();
               item.label = getString(R.string.post_count);
               item.value = profile.postCount.toString();
               items.add(item);
            }

            if (profile.followingCount != null)
            {
               ProfileItem item = new ProfileItem();
               item.label = getString(R.string.following_count);
               item.value = profile.followingCount.toString();
               items.add(item);
            }

            if (profile.followerCount != null)
            {
               ProfileItem item = new ProfileItem();
               item.label = getString(R.string.follower_count);
               item.value = profile.followerCount.toString();
               items.add(item);
            }

            if (profile.customFields != null)
            {
               for (ProfileItem moduleItem : profile.customFields)
               {
                  // Custom fields with an empty label or value are skipped, and the rest are
                  // copied into new items.
                  if (TextUtils.isEmpty(moduleItem.label) == false && TextUtils.isEmpty(moduleItem.value) == false)
                  {
                     ProfileItem item = new ProfileItem();
                     item.label = moduleItem.label;
                     item.value = moduleItem.value;
                     items.add(item);
                  }
               }
            }

            // Example: a profile with every field null and no custom fields gives an empty list,
            // so the empty view is shown instead of the card.
            if (items.size() > 0)
            {
               ProfileStatsCardList cardList = new ProfileStatsCardList(appContext);
               cardList.items = items;
               cardList.init();

               // The first load sets the card; later loads swap in a freshly built one.
               if (statsCard.getCard() == null)
               {
                  statsCard.setCard(cardList);
               }
               else
               {
                  statsCard.replaceCard(cardList);
               }
               statsCard.setVisibility (View.VISIBLE);
               emptyView.setVisibility (View.GONE);
            }
            else
            {
               statsCard.setVisibility (View.GONE);
               emptyView.setVisibility (View.VISIBLE);
            }           
         }
         
         // Runs after both branches, so the progress bar fades out whether the load succeeded or
         // not.
         try
         {
            if (getView() != null)
            {
               ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
               Animation alphaDown = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
               alphaDown.setAnimationListener(new ProgressHideListener(progress));
               progress.startAnimation(alphaDown);
            }
         }
         catch (Exception ex)
         {
            ErrorLogger.log(ex);
         }              
      }
      
      /**
       * Returns null when any step throws or no user is signed in, and onPostExecute treats that
       * as a failure.
       */
      private ApiResult<UserProfile> fetchProfile()
      {
         ApiResult<UserProfile> profileResult = null;
         try
         {
            // Loads the forum settings if missing, before any profile request is made.
            if (module.settings == null)
            {
               appContext.forumSession.initSettings(moduleId);
             }
            
            // Either a name or an id is enough to ask for another user's profile.
            if (userName != null || userId != null)
            {
               profileResult = appContext.forumSession.getUserProfile(moduleId, userName, userId);               
            }
            else
            {
               // No user given: log in if needed and load the account's own profile
               if (module.user == null)
               {
                  // Logs in with the stored credentials for this module only when there is no
                  // session yet.
                  if (appContext.forumSession.hasSession() == false)
                  {
                     // This local userName shadows the field, which keeps its value.
                     String userName = appContext.credentialStore.getUserName(module);
                     String password = appContext.credentialStore.getPassword(module);
                     appContext.forumSession.login(userName, password);   
                  }
                
                  // Loads the account's user after the login so that module.user can be filled in.
                  appContext.forumSession.loadUser(moduleId);
               }
               
               // Login or loading the current user may not succeed, so check again before using
               // the user.
               if (module.isSignedIn())
               {
                  // Uses the signed-in user's own name and id for the request.
                  profileResult = appContext.forumSession.getUserProfile(moduleId, module.user.userName, module.user.userId);
               }                  
            }
         }
         catch (Exception ex)
         {
            // Exceptions are logged, and the method returns whatever profileResult held at that
            // point.
            ErrorLogger.log(ex);
         }

         return profileResult;
      }
   }
}
