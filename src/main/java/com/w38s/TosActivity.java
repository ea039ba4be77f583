/*
 * Shows the terms of service: the HTML content is fetched from the API and rendered in a WebView.
 * If the request fails or the content is empty, the page URL from appConfig is opened instead and
 * the screen closes. While the page loads, a progress layout covers the view; when loading
 * finishes, the layout slides away and the WebView is shown. Load errors hide the layout and show
 * an alert. Links tapped inside the page are handed to appConfig.openUrl instead of loading in the
 * view.
 */
package com.w38s;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.order.AlertHelper;

import com.signaltronik.R;

import java.util.Map;

import util.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class TosActivity extends BaseFontActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tos_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
		
		toolbar.setNavigationOnClickListener(view -> onNavigationClick(view));
		
		if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
		
		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(() -> refresh());	
		final RelativeLayout progressLayout = findViewById(R.id.progressLayout);

		final WebView webView = findViewById(R.id.webView);
		
		Map<String, String> requestData = appConfig.getRequestParams();
		requestData.put("requests[0]", "tos");
		
		new ApiClient(this).request(appConfig.getApiUrl("get"), requestData, new ApiClient.ApiCallback() {
            @Override
            public void onError(String error) {
                // A failed request falls back to the tos page URL and ends this screen.
                appConfig.openUrl(appConfig.getPageUrl("tos"));
				finish();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    if (root.getBoolean("success")) {
                        String html = root.getJSONObject("tos").getString("content");
						
						// The literal text null is treated the same as empty content.
						if(html.isEmpty() || html.equals("null")) {
                            appConfig.openUrl(appConfig.getPageUrl("tos"));
							finish();
                            return;
                        }
						
						// The client is set before the load so that its callbacks cover it.
						webView.setWebViewClient(new WebViewClient() {
									@Override
									public void onPageFinished(WebView view, String url) {
										// Slides the layout down by its own height over 600 ms.
										// Alpha stays at 1, so it moves without fading, and the
										// WebView is shown and the layout removed only when the
										// slide ends.
										progressLayout.animate()
											.translationY(progressLayout.getHeight())
											.alpha(1.0f)
											.setDuration(600)
											.setListener(new Animator.AnimatorListener() {
												@Override public void onAnimationCancel(Animator animator) {}
												@Override public void onAnimationEnd(Animator animator) {
													webView.setVisibility(View.VISIBLE);
													progressLayout.setVisibility(View.GONE);
												}
												@Override public void onAnimationRepeat(Animator animator) {}
												@Override public void onAnimationStart(Animator animator) {}
											});
									}
									
									@Override
									public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
										progressLayout.setVisibility(View.GONE);
										AlertHelper.show(hostContext, getString(R.string.error_connecting), false);
									}
									
									@Override
									public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
										progressLayout.setVisibility(View.GONE);
										AlertHelper.show(hostContext, getString(R.string.error_connecting), false);
									}
                            
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										appConfig.openUrl(url);
										return true;
									}
								});
		
						// Replaces the WebView's default user agent string for requests this page
						// makes.
						webView.getSettings().setUserAgentString("WebView");

						// The content is placed in the body of a full page, with a viewport that
						// fixes the scale at 1 and a linked external stylesheet for its styling.
						String htmlData = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/>"
                                + "<link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\">"
                                + "</head><body>" + html + "</body></html>";
                        // With no base URL given, relative links in the content have no site to
                        // resolve against.
                        webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
                    } else {
                        progressLayout.setVisibility(View.GONE);
						// A non-success reply hides the progress layout and shows the server's
						// message.
						AlertHelper.show(hostContext, root.getString("message"), true);
                    }
                } catch (JSONException e) {
                    progressLayout.setVisibility(View.GONE);
                    AlertHelper.show(hostContext, e.getMessage(), false);
                }
            }
        });
		
	}
	
	private void onNavigationClick(View v) 
	{
		onBackPressed();
	}

	private void refresh() 
	{
		// Restarts the screen with its own intent, so the content is fetched again from the start.
		startActivity(getIntent());
        finish();
	}
	
}
