/*
 * Shows testimonials in a paged list that grows as the user scrolls. loadPage asks the API for
 * currentPage and appends each result to the adapter. Two scroll listeners call scheduleNextPage:
 * one when the scroll view reaches its bottom, and one when the list fits on screen without
 * scrolling. The loading flag is set before a page is scheduled and cleared when any reply or
 * error arrives, so one request is open at a time. totalPages, taken from each reply, stops paging
 * after the last page.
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

import app.order.AlertHelper;

import com.signaltronik.R;

import adapter.TestimonialAdapter;

import models.Testimonial;

import java.util.Map;

import util.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestimonialActivity extends BaseFontActivity
{
	RecyclerView recyclerView;
	TestimonialAdapter adapter;
	LinearLayoutManager layoutManager;
	NestedScrollView scrollView;
	ProgressBar progressBar;
	
	int currentPage = 1;
    /**
     * Stays 0 until the first reply, so no further page is requested before it arrives.
     */
    int totalPages = 0;
	
	/**
	 * Added to the last visible index in the end-of-list check in onScrollChanged.
	 */
	int prefetchDistance = 1;
    boolean loading = false;

	// Pagination
    int totalItemCount = 0, lastVisible = 0;
	
	ApiClient apiClient;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.testimonial_activity);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		
		toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
		
		if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		
		apiClient = new ApiClient(this);
		
		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(() -> refresh());
		
		progressBar = findViewById(R.id.progressBar);
		scrollView = findViewById(R.id.nestedScrollView);
		recyclerView = findViewById(R.id.recyclerView);
		
		// Layout Manager
        layoutManager = new LinearLayoutManager(hostContext);
        recyclerView.setLayoutManager(layoutManager);

        // Animator
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        // Adapter
        adapter = new TestimonialAdapter();
        recyclerView.setAdapter(adapter);
		
		// Scroll listener
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY);
        });
		
        // RecyclerView scroll listener to detect when all content is visible
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
				
                if (currentPage < totalPages && !loading) {
                    // If all content is visible, load next page
                    if (recyclerView.getHeight() <= scrollView.getHeight()) {
                        loading = true;
                        scheduleNextPage();
                    }
                }
            }
        });
		

		// First page; its reply sets totalPages, which both scroll checks need.
		loadPage();
    }
	
	// Load page data
    private void loadPage() {
        Map<String, String> requestData = appConfig.getRequestParams();
        requestData.put("requests[testimonial][page]", String.valueOf(currentPage));
        apiClient.request(appConfig.getApiUrl("get"), requestData, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                // The full-screen progress layout covers the first load only; later pages use the
                // small progress bar. On a later page the number is stepped back, so the same page
                // is requested again next time.
                if(currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    currentPage--;
                }
                AlertHelper.show(hostContext, error, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(String response) {
                if(currentPage == 1) {
                    findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject root = new JSONObject(response);
                    // A reply that lacks any of these keys throws JSONException and is handled
                    // below like a failure.
                    if (root.getBoolean("success")) {
                        totalPages = root.getJSONObject("testimonial").getInt("pages");
                        JSONArray results = root.getJSONObject("testimonial").getJSONArray("results");
						
						for(int i = 0; i < results.length(); i++) {
							JSONObject result = results.getJSONObject(i);
							Testimonial testimonial = new Testimonial();
							
							testimonial.setIsUser(result.getBoolean("is_user"));
							testimonial.setName(result.getString("name"));
							testimonial.setPhone(result.getString("phone"));
							testimonial.setMessage(result.getString("message"));
							testimonial.setDate(result.getString("date"));
							
							adapter.addItem(testimonial);
						}
						
                    } else {
                        if (currentPage > 1) currentPage--;
                        AlertHelper.show(hostContext, root.getString("message"), false);
                    }
                } catch (JSONException e) {
                    if (currentPage > 1) currentPage--;
                    AlertHelper.show(hostContext, e.getMessage(), false);
                }
                // Cleared on every outcome, success or not, so that scrolling can request pages
                // again.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }
	
	private void loadNextPage() 
	{
        // Scroll to bottom before loading next page
        scrollView.fullScroll(View.FOCUS_DOWN);

        // Load more data
        currentPage++;
        // currentPage is raised before loadPage reads it; a failed reply undoes this.
        loadPage();
    }

	private void onNavigationClick(View v) 
	{
		onBackPressed();
	}
	
	private void refresh() 
	{
		// Restarts the screen with its own intent, which resets the page counter and the list to a
		// first load.
		startActivity(getIntent());
        finish();
	}
	
	private void scheduleNextPage() 
	{
        progressBar.setVisibility(View.VISIBLE);
        // Posting queues loadNextPage on the UI thread behind the current scroll callback, after
        // the progress bar has been made visible.
        progressBar.post(() -> loadNextPage());
    }
	
	private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) 
	{
        // Check if user has scrolled to bottom
        if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) { 
				// The bottom is where scrollY equals the content height minus the viewport height:
				// content of 2400 px in an 1800 px view is at the bottom at scrollY 600.
				totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
				
				// With prefetchDistance 1 and 20 items, last visible index 19 gives 20 <= 20 and
				// loads, while index 18 gives 20 <= 19 and waits. So a page loads only once the
				// last item shows.
				if (currentPage < totalPages && !loading && (totalItemCount <= (lastVisible + prefetchDistance))) {
					loading = true;
					scheduleNextPage();
				}
        }
    }
	
}
