/*
 * Shows a paged blog list inside a NestedScrollView and loads further pages as the user reaches
 * the end. loadBlogs requests the page in currentPage, plus the category list while the adapter
 * has none, and appends the parsed posts to BlogAdapter. Two scroll listeners start the next load
 * through startLoadMore, which sets loading so that a second scroll event does not start another
 * load while one is pending. The page number goes up before each request and back down when it
 * fails. Every callback path clears loading and hides the indicator.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.BlogAdapter;

import app.order.AlertHelper;

import com.signaltronik.R;

import util.ApiClient;

import java.util.ArrayList;
import java.util.Map;

import models.BlogCategory;
import models.BlogPost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlogActivity extends BaseFontActivity {
    RecyclerView recyclerView;
    BlogAdapter blogAdapter;
    NestedScrollView scrollView;
    ProgressBar loadingIndicator;
    /**
     * currentPage is the page last requested, starting at 1. totalPages comes from each response
     * and stays 0 until the first one arrives, which blocks loading more before then.
     */
    int currentPage = 1, totalPages = 0;
    /**
     * True from startLoadMore until the request's callback finishes. Both scroll listeners check
     * it so the same page is not requested twice in parallel.
     */
    boolean loading = false;
    /**
     * prefetchDistance is how many items before the end still count as reaching it.
     */
    int prefetchDistance = 1, totalItemCount = 0, lastVisibleItem = 0;
    ApiClient blogApi;

    /**
     * Scrolls down so the progress bar just made visible can be seen, then requests the next page.
     */
    private void loadNextPage() {
        this.scrollView.fullScroll(View.FOCUS_DOWN);
        this.currentPage += 1;
        loadBlogs();
    }

    private void onScrolled(LinearLayoutManager layoutManager, NestedScrollView nestedScrollView, int x, int y, int oldX, int oldY) {
        // The scroll offset equals the child's height minus the viewport height only when the view
        // is scrolled fully to the bottom.
        if (y == nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight()) {
            totalItemCount = layoutManager.getItemCount();
            lastVisibleItem = layoutManager.findLastVisibleItemPosition();

            // With 10 items and item 9 the last visible, 10 <= 9 + 1 holds, so the next page loads
            // if one remains and none is in flight.
            if ((this.currentPage < this.totalPages) && (!this.loading) && (totalItemCount <= (lastVisibleItem + this.prefetchDistance))) {
                startLoadMore();
            }
        }
    }

    private void startLoadMore() {
        loading = true;
        loadingIndicator.setVisibility(View.VISIBLE);
        // Posting defers the request until after the indicator change is handled. loading is
        // already set, so further scroll events in between are ignored.
        loadingIndicator.post(this::loadNextPage);
    }

    /**
     * Swipe-to-refresh restarts the activity, which starts the list and the page counter over from
     * page 1.
     */
    private void refresh() {
        startActivity(getIntent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        blogApi = new ApiClient(this);

        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this::refresh);

        scrollView = findViewById(R.id.nestedScrollView);
        loadingIndicator = findViewById(R.id.progressBar);

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        blogAdapter = new BlogAdapter();
        recyclerView.setAdapter(blogAdapter);

        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (nestedScrollView, x, y, oldX, oldY) -> onScrolled(layoutManager, nestedScrollView, x, y, oldX, oldY));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Covers a list no taller than the scroll view, which cannot scroll to the bottom,
                // so the NestedScrollView listener would never fire. The next page is then loaded
                // from here instead.
                if (currentPage < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    startLoadMore();
                }
            }
        });

        loadBlogs();
    }

    private void loadBlogs() {
        Map<String, String> defaultParams = appConfig.getDefaultParams();

        // Categories are asked for only while the adapter has none; a successful response carrying
        // them fills the adapter and stops further requests.
        if (blogAdapter.getCategories() == null) {
            defaultParams.put("requests[0]", "blog_category");
        }

        defaultParams.put("requests[blog][page]", String.valueOf(currentPage));

        blogApi.request(appConfig.getUrl("get"), defaultParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String message) {
                // On the first page the full-screen progress layout is removed. Later pages step
                // currentPage back, so the next attempt asks for the same page again.
                if (currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    currentPage -= 1;
                }

                AlertHelper.show(hostContext, message, false);

                loading = false;
                loadingIndicator.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String result) {
                if (currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }

                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getBoolean("success")) {

                        if (object.has("blog_category")) {
                            ArrayList<BlogCategory> categoryData = new ArrayList<>();
                            JSONArray categoryArray = object.getJSONObject("blog_category").getJSONArray("results");
                            for (int i = 0; i < categoryArray.length(); i++) {
                                JSONObject categoryObject = categoryArray.getJSONObject(i);
                                BlogCategory item = new BlogCategory();
                                item.setId(categoryObject.getInt("id"));
                                item.setName(categoryObject.getString("name"));
                                item.setSlug(categoryObject.getString("slug"));
                                item.setTotalPosts(categoryObject.getInt("total_posts"));

                                categoryData.add(item);
                            }

                            blogAdapter.setCategories(categoryData);
                        }

                        // Any missing key raises JSONException and goes to the catch below. Posts
                        // appended before the failure stay in the list.
                        totalPages = object.getJSONObject("blog").getInt("pages");
                        JSONArray posts = object.getJSONObject("blog").getJSONArray("results");
                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject blog = posts.getJSONObject(i);
                            BlogPost item = new BlogPost();
                            item.setId(blog.getInt("id"));
                            item.setTitle(blog.getString("title"));
                            item.setContent(blog.getString("content"));
                            item.setSlug(blog.getString("slug"));
                            item.setAuthor(blog.getString("author"));
                            item.setThumbnail(blog.getString("thumbnail"));

                            JSONArray postCategories = blog.getJSONArray("category");
                            ArrayList<String> categoryNames = new ArrayList<>();
                            for (int j = 0; j < postCategories.length(); j++) {
                                categoryNames.add(postCategories.getString(j));
                            }

                            item.setCategories(categoryNames);
                            item.setTotalComments(blog.getInt("total_comments"));
                            item.setDate(blog.getString("date"));

                            blogAdapter.addPost(item);
                        }

                    } else {
                        // A refused request or an unreadable body steps the page counter back, but
                        // never below 1.
                        if (currentPage > 1) currentPage -= 1;
                        AlertHelper.show(hostContext, object.getString("message"), false);
                    }
                } catch (JSONException e) {
                    if (currentPage > 1) currentPage -= 1;
                    AlertHelper.show(hostContext, e.getMessage(), false);
                }

                // Reached on every success path, including parse failures, so scrolling can start
                // another load.
                loading = false;
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }
}
