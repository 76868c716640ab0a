/*
 * Hosts three swipeable tabs for one forum user: the profile, the discussions the user started,
 * and the user's replies. In onViewCreated it reads the module id, user name and user id from its
 * arguments, styles a tab strip from the theme's action bar colour, and connects it to a
 * ViewPager. ProfilePagerAdapter then passes the same three values to each child fragment it
 * creates.
 */
package com.wellaren.forum.account;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellaren.model.forum.ForumAccount;
import com.wellaren.forum.BaseFragment;
import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumConstants;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.astuetz.PagerSlidingTabStrip;
import com.correct.score.fixed.matches.R;

public final class ForumProfileTabFragment extends BaseFragment 
{   
   /**
    * Set in onCreate; onViewCreated reads the theme and session through it.
    */
   protected ApplicationContext appContext;
   private ForumAccount module;

   /**
    * These three values are read in onViewCreated and copied into every page's arguments by
    * getItem.
    */
   private long moduleId;
   private String userName;
   private String userId;
   
   private ProfilePagerAdapter pagerAdapter;
   private ViewPager viewPager;
   private PagerSlidingTabStrip tabStrip;
 
   public ForumProfileTabFragment()
   {

   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);    
           
      appContext = (ApplicationContext) getActivity().getApplicationContext();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return inflater.inflate(R.layout.forum_profile_tab, null);
   }

   @Override
   public void onViewCreated(View v, Bundle savedInstanceState)
   { 
      super.onViewCreated(v, savedInstanceState);
      try
      {
         // A missing bundle throws here and is only logged, leaving moduleId at 0 and the user
         // fields null.
         Bundle args = getArguments();
         moduleId = args.getLong("ARG_MODULE_ID");
         userName = args.getString("ARG_USER_NAME");
         userId = args.getString("ARG_USER_ID");
         module = appContext.forumSession.getAccount(moduleId);
      } catch (Exception ex) {
         ErrorLogger.log(ex);
      }

      tabStrip = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
      // The strip uses the action bar's background colour, and its text colour contrasts with it.
      tabStrip.setBackgroundColor(Color.parseColor(appContext.preferences.theme.ActionBarBgColor));
      tabStrip.setIndicatorColor(0xff96aa39);
      tabStrip.setIndicatorHeight(8);
      tabStrip.setTextColor(ColorUtils.getContrastColor(Color.parseColor(appContext.preferences.theme.ActionBarBgColor)));
      // Zero colours and heights remove the underline and the dividers between tabs.
      tabStrip.setUnderlineColor (0);
      tabStrip.setUnderlineHeight (0);
      tabStrip.setDividerColor (0);
      tabStrip.setDividerPadding (0);
      tabStrip.setAllCaps(true);

      viewPager = (ViewPager) v.findViewById(R.id.pager);
      viewPager.setOffscreenPageLimit(0);
      // Uses the child fragment manager because the pages are nested inside this fragment.
      pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());
      viewPager.setAdapter(pagerAdapter);
      
      // 4 dp converted to pixels; for example, on a screen with density 2.0 this gives 8 pixels
      // between pages.
      final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
      viewPager.setPageMargin(padding);
      // The strip reads its tab titles from the pager's adapter, so the adapter is set before this
      // call.
      tabStrip.setViewPager(viewPager);
      tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
         @Override
         public void onPageScrollStateChanged(int state)
         {
         }

         @Override
         public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
         {
         }

         @Override
         public void onPageSelected(int position)
         {
         }
      });
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
   }

   /**
    * Three titles fix the page count at three, at positions 0 to 2. Each page gets a new fragment
    * with the same module and user arguments.
    */
   public final class ProfilePagerAdapter extends FragmentPagerAdapter
   {
      private final String[] titles;

      public ProfilePagerAdapter(FragmentManager fm)
      {
         super(fm);
         titles = new String[] { getString(R.string.profile), getString(R.string.started_by), getString(R.string.replies) };
      }

      @Override
      public CharSequence getPageTitle(int position)
      {
         return titles[position];
      }

      @Override
      public int getCount()
      {
         return titles.length;
      }

      @Override
      public Fragment getItem(int position)
      {
         BaseFragment fragment;
         // Positions 1 and 2 build the same discussion fragment and differ only in the display
         // mode they pass.
         if (position == 1)
         {
            // Started By
            Bundle args = new Bundle();
            ForumDiscussionFragment forumDiscussionFragment = new ForumDiscussionFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_USER_NAME", userName);
            args.putString("ARG_USER_ID", userId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumConstants.DisplayMode.StartedBy);
            forumDiscussionFragment.setArguments(args);
            // Kept across configuration changes, so the loaded list is not discarded when the
            // screen rotates.
            forumDiscussionFragment.setRetainInstance(true);
            fragment = forumDiscussionFragment;
         }
         else if (position == 2)
         {
            // Replies
            Bundle args = new Bundle();
            ForumDiscussionFragment forumDiscussionFragment = new ForumDiscussionFragment();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_USER_NAME", userName);
            args.putString("ARG_USER_ID", userId);
            args.putSerializable("ARG_DISPLAY_MODE", ForumConstants.DisplayMode.RepliedBy);
            forumDiscussionFragment.setArguments(args);
            forumDiscussionFragment.setRetainInstance(true);
            fragment = forumDiscussionFragment;
         }
         else
         {
            // profile
            ForumProfileFragment profileFragment = new ForumProfileFragment();
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putString("ARG_USER_NAME", userName);
            args.putString("ARG_USER_ID", userId);
            profileFragment.setArguments(args);
            profileFragment.setRetainInstance(true);
            fragment = profileFragment;
         }

         return fragment;
      }
   }
}
