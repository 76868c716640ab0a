/*
 * Inflates a list with an empty view, then starts a background load that asks the shared
 * ForumSessionStore for discussion titles. Back on the main thread, the load shows the titles one
 * per row. Any failure is logged and leaves the list without an adapter, so the empty view stays.
 */
package com.wellaren.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wellaren.context.ApplicationContext;
import com.wellaren.context.ForumConstants;
import com.wellaren.forum.BaseFragment;
import com.wellaren.manager.api.ApiResult;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ErrorLogger;
import com.correct.score.fixed.matches.R;

import java.util.List;

/**
 * Lists the titles of the discussions that a member started or replied to, as ARG_DISPLAY_MODE
 * says, for the module, user name and user id in the arguments.
 */
public final class ForumDiscussionFragment extends BaseFragment {
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_discussion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(android.R.id.list);
        // This is set before the load starts, so the empty view shows while the load runs and
        // after a failed load, since a list with no adapter counts as empty.
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        new DiscussionLoadTask().execute();
    }

    private final class DiscussionLoadTask extends BackgroundTask {
        /**
         * Read when the task is built in onViewCreated, on the main thread while the fragment is
         * attached, not later in doInBackground.
         */
        private final ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
        private final Bundle args = getArguments();

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground() {
            try {
                // A missing ARG_MODULE_ID reads as 0. A missing ARG_DISPLAY_MODE gives null, which
                // makes getDiscussions throw, so the call lands in the catch below.
                return appContext.forumSession.getDiscussions(args.getLong("ARG_MODULE_ID"), args.getString("ARG_USER_NAME"),
                        args.getString("ARG_USER_ID"), (ForumConstants.DisplayMode) args.getSerializable("ARG_DISPLAY_MODE"));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            ApiResult<List<String>> discussions = (ApiResult<List<String>>) result;
            // isAdded() covers a fragment that was detached while the request ran, when
            // getActivity() would be null.
            if (isAdded() && discussions != null && discussions.data != null) {
                listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, discussions.data));
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
