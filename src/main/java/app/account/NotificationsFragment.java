/*
 * Lists notifications for one status in a RecyclerView inside a NestedScrollView, paging through
 * the session's "get" endpoint. Tapping a row opens a dialog with its text and a link, and marks
 * an unread row as read through "notifications-mark-as-read". The constructor creates the adapter
 * and layout manager and calls resetPaging, which leaves loading true until onCreateView's first
 * request answers. page, totalPages and loading are shared by the two scroll listeners, the
 * refresh handler and the request callbacks.
 */
package app.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.signaltronik.R;

import app.adapter.NotificationsAdapter;

import app.order.AlertHelper;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import data.AppSession;
import app.model.NotificationItem;

import java.util.Map;

import util.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment {
    private NestedScrollView scrollView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private AppSession session;
    /**
     * Created once per instance. A refresh clears it rather than replacing it.
     */
    private final NotificationsAdapter adapter;
    private final LinearLayoutManager layoutManager;
    private View rootView;
    /**
     * prefetchOffset is how many positions past the last visible one still count as the end of the
     * list. With 1, the last row itself must be visible.
     */
    private int page, totalPages, prefetchOffset, totalItemCount, lastVisible;
    private boolean loading;

    /**
     * resetPaging leaves loading true, so no scroll event can start a page load until the first
     * request from onCreateView has completed. The framework re-creates the fragment through this
     * constructor; the status is kept in the arguments.
     */
    public NotificationsFragment() {
        adapter = new NotificationsAdapter();
        layoutManager = new LinearLayoutManager(getContext());
        resetPaging();
    }

    /**
     * The status is kept in the arguments, where loadNotifications reads it on each request.
     */
    public NotificationsFragment(Activity activity, int status) {
        this();
        Bundle arguments = new Bundle();
        arguments.putInt("status", status);
        setArguments(arguments);
    }

    /**
     * Takes a fresh parameter map from the session for each call and appends the rows of the
     * requested page to the adapter.
     */
    private void loadNotifications() {
        Map<String, String> params = session.getBaseParams();
        params.put("requests[notifications][status]", String.valueOf(requireArguments().getInt("status")));
        params.put("requests[notifications][page]", String.valueOf(page));

        new ApiClient(getActivity()).request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                if(swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                // A failed first page hides the full-screen progress. A failed later page steps
                // page back, so the next scroll asks for it again.
                if(page == 1)
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                else
                    --page;
                AlertHelper.show(getContext(), response, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                if(swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                // Only the first page uses the full-screen progress layout; later pages use
                // progressBar.
                if(page == 1)
                    rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    if(object.getBoolean("success")) {
                        // Re-read on each answer, so the scroll checks compare page against the
                        // server's latest count.
                        totalPages = object.getJSONObject("notifications").getInt("pages");
                        JSONArray results = object.getJSONObject("notifications").getJSONArray("results");
                        for(int i = 0; i < results.length(); i++) {
                            JSONObject row = results.getJSONObject(i);
                            NotificationItem notificationItem = new NotificationItem();
                            notificationItem.setId(row.getInt("id"));
                            notificationItem.setTitle(row.getString("title"));
                            notificationItem.setMessage(row.getString("message"));
                            notificationItem.setLink(row.getString("link"));
                            notificationItem.setRead(row.getBoolean("is_already_read"));
                            notificationItem.setFeedback(row.getBoolean("is_feedback"));
                            notificationItem.setForAdmin(row.getBoolean("is_for_admin"));
                            notificationItem.setDate(row.getString("date"));
                            adapter.addItem(notificationItem);
                        }
                        // The info layout is shown only when the first page is empty. onRefresh
                        // hides it again.
                        if(page == 1 && results.length() == 0)
                            rootView.findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                    } else
                        AlertHelper.show(getContext(), object.getString("message"), false);
                } catch(JSONException e) {
                    AlertHelper.show(getContext(), e.getMessage(), false);
                }
                // Cleared after a success, a server refusal and a parse failure alike, so paging
                // can go on.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private static void onDialogClose(DialogInterface dialog, int which) {}

    /**
     * Opens the notification's link through the session.
     */
    private void onGoToPage(NotificationItem item, DialogInterface dialog, int which) {
        session.openLink(item.getLink());
    }

    /**
     * position is the adapter index passed by the click listener. The row's icon is copied through
     * its constant state, so the dialog gets its own drawable instance rather than the row's.
     */
    private void showNotificationDialog(View view, int position) {
        NotificationItem item = adapter.getItem(position);
        ImageView icon = layoutManager.findViewByPosition(position).findViewById(R.id.icon);
        View dialogView = View.inflate(getContext(), R.layout.dialog_text, null);

        ((ImageView)dialogView.findViewById(R.id.icon)).setImageDrawable(icon.getDrawable().getConstantState().newDrawable());
        ((TextView)dialogView.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView)dialogView.findViewById(R.id.subtitle)).setText(item.getDate());
        ((TextView)dialogView.findViewById(R.id.message)).setText(item.getMessage());

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(view.getContext());
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.close, NotificationsFragment::onDialogClose);
        builder.setNegativeButton(R.string.goto_page, (dialog, which) -> onGoToPage(item, dialog, which));
        builder.create().show();
        // Only an unread item triggers a request. The dialog is already showing and does not wait
        // for the answer.
        if(!item.isRead())
            markAsRead(position, item.getId());
    }

    /**
     * Run through progressBar.post after it has been made visible. The view is scrolled to the
     * bottom so the progress bar is in sight, then the next page is requested.
     */
    private void loadNextPage() {
        scrollView.fullScroll(View.FOCUS_DOWN);
        ++page;
        loadNotifications();
    }

    // Loads the next page once the scroll view has reached its bottom
    private void onScrolled(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // The scroll range ends at the child's height minus the viewport's height. For example,
        // content 2400 tall in an 1600 tall view is at the bottom when scrollY is 800.
        if(scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
            totalItemCount = layoutManager.getItemCount();
            lastVisible = layoutManager.findLastVisibleItemPosition();
            // With 10 items, the last visible position at 9 and prefetchOffset 1, 10 <= 10 holds,
            // so page 2 of 3 is requested.
            if(page < totalPages && !loading && totalItemCount <= lastVisible + prefetchOffset) {
                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                progressBar.post(this::loadNextPage);
            }
        }
    }

    /**
     * A refresh is refused while a page is loading; only the spinner is stopped. Otherwise paging
     * resets with loading true, so no scroll can request more until the first page returns.
     */
    private void onRefresh() {
        if(!loading) {
            resetPaging();
            adapter.clear();
            rootView.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
            loadNotifications();
        } else
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Errors are ignored, so the row stays unread and the next opening tries again.
     */
    private void markAsRead(int position, int id) {
        if(getActivity() == null)
            return;

        AppSession appSession = AppSession.getInstance(getContext());
        Map<String, String> params = appSession.getBaseParams();
        params.put("id", String.valueOf(id));
        new ApiClient(getActivity()).request(appSession.getUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {}

            @Override
            public void onSuccess(String response) {
                JSONObject object;

                try {
                    object = new JSONObject(response);
                    // The row is found by the position captured when it was clicked. A refresh
                    // meanwhile may have cleared or reloaded the list, so it is marked only if
                    // that position still holds the same notification.
                    if(object.getBoolean("success") && position < adapter.getItemCount() && adapter.getItem(position).getId() == id) {
                        NotificationItem notificationItem = adapter.getItem(position);
                        notificationItem.setRead(true);
                        adapter.updateItem(notificationItem, position);
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * loading starts true so the first request's callback is what enables scrolling for more.
     */
    private void resetPaging() {
        page = 1;
        totalPages = 0;
        loading = true;
        prefetchOffset = 1;
        totalItemCount = lastVisible = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the kept view means listeners are set and the first load runs once per
        // instance.
        if(rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.notifications_fragment, container, false);
        session = AppSession.getInstance(getContext());
        scrollView = rootView.findViewById(R.id.nestedScrollView);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        progressBar = rootView.findViewById(R.id.progressBar);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::showNotificationDialog);
        // Fires when the outer scroll view reaches its bottom.
        scrollView.setOnScrollChangeListener(this::onScrolled);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private void scrollDownAndLoad() {
                scrollView.fullScroll(View.FOCUS_DOWN);
                ++page;
                loadNotifications();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Covers the case where the list is no taller than the scroll view, where reaching
                // the bottom may not produce a scroll change in the outer view.
                if(page < totalPages && !loading  && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(this::scrollDownAndLoad);
                }
            }
        });
        swipeRefresh.setOnRefreshListener(this::onRefresh);

        // loading is already true from resetPaging, so neither listener can request page 2 until
        // this answers.
        loadNotifications();

        return rootView;
    }
}
