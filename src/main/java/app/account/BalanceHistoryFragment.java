/*
 * Shows one type of balance history as a paged list, loaded from the session's "get" endpoint
 * together with the current balance. The first page shows a shimmer placeholder, and later pages
 * are added as the list is scrolled to its end. onCreateView must set type, filter, session and
 * views before loadBalanceHistory runs. page, totalPages and loading are shared by the scroll
 * listener and the request callbacks, and a swipe or the refresh button starts over through
 * resetAndLoad. A new adapter per reset lets callbacks tell whether their answer is still current.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.signaltronik.R;

import app.adapter.BalanceHistoryAdapter;

import com.w38s.BalanceActivity;

import app.order.AlertHelper;

import models.BalanceFilter;
import data.AppSession;
import app.model.BalanceItem;

import java.util.Map;

import util.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceHistoryFragment extends Fragment {
    private BalanceHistoryAdapter adapter;
    private LinearLayout infoLayout;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ShimmerFrameLayout shimmerLayout;
    private AppSession session;
    /**
     * Taken once from the session's base parameters. Every load writes its keys into this same
     * map, so a key stays set until a later load overwrites it.
     */
    private Map<String, String> requestParams;
    private View rootView;
    private TextView balanceText;

    /**
     * page is the 1-based page last requested. totalPages comes from the server's "pages" value
     * and stays 0 until a first success, so the scroll listener cannot ask for page 2 before then.
     */
    private int page, totalPages;
    /**
     * Set by the scroll listener when it asks for another page and cleared by both callbacks, so
     * only one extra page is requested at a time.
     */
    private boolean loading;
    private int totalItemCount, lastVisible;
    /**
     * The value "all" sends no type parameter.
     */
    private String type;
    private BalanceFilter filter;

    /**
     * The framework re-creates the fragment through this constructor; onCreateView then takes the
     * type from the arguments and the filter from the balance screen.
     */
    public BalanceHistoryFragment() {}

    /**
     * Only the type goes into the arguments. When the framework re-creates the fragment, filter is
     * null and onCreateView fetches it from the hosting BalanceActivity.
     */
    public BalanceHistoryFragment(String type, BalanceFilter filter) {
        this.type = type;
        this.filter = filter;
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        setArguments(arguments);
    }

    /**
     * Builds the request from the filter, type and page, and adds each result row to the adapter
     * current at call time. Only page 1 swaps the list and info views for the shimmer.
     */
    private void loadBalanceHistory() {
        if(getActivity() == null)
            return;
        if(page == 1) {
            if(!shimmerLayout.isShimmerStarted())
                shimmerLayout.startShimmer();
            recyclerView.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }
        // An empty date leaves its key out of this call.
        if(!filter.getDateFrom().isEmpty())
            requestParams.put("requests[balance_history][dari_tanggal]", filter.getDateFrom());
        if(!filter.getDateTo().isEmpty())
            requestParams.put("requests[balance_history][ke_tanggal]", filter.getDateTo());
        if(!type.equals("all"))
            requestParams.put("requests[balance_history][jenis]", type);
        requestParams.put("requests[balance_history][page]", String.valueOf(page));
        // Asks for the balance in the same call, which onSuccess reads from the "balance" object.
        requestParams.put("requests[0]", "balance");

        // A refresh replaces the adapter; an answer to a request made before it is dropped.
        BalanceHistoryAdapter requestAdapter = adapter;
        new ApiClient(getActivity()).request(session.getUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(String response) {
                if(requestAdapter != adapter)
                    return;
                // The refresh spinner and loading flag are reset before the getActivity() check, so they are
                // cleared even when the callback returns early.
                if(swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                loading = false;
                if(getActivity() == null)
                    return;
                // On page 1 nothing is listed yet, so the info layout replaces the shimmer.
                if(page == 1 && getContext() != null) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    infoLayout.setVisibility(View.VISIBLE);
                }
                AlertHelper.show(getContext(), response, false);
                // Reverses what the scroll listener did for pages after the first: the bottom
                // navigation comes back, the progress bar is hidden and the page steps back, so
                // the next scroll asks for the failed page again.
                if(page > 1) {
                    getActivity().findViewById(R.id.navigation_bottom).animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                    page -= 1;
                }
            }

            @Override
            public void onSuccess(String response) {
                if(requestAdapter != adapter)
                    return;
                if(swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                loading = false;
                if(getActivity() == null)
                    return;
                // The shimmer is stopped for every page, not only the first.
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    if(object.getBoolean("success")) {
                        JSONObject balanceHistoryObject = object.getJSONObject("balance_history");
                        // The balance label is refreshed by each successful answer, later pages
                        // included.
                        balanceText.setText(object.getJSONObject("balance").getJSONObject("results").getString("balance_str"));
                        // Re-read on each answer. For example, pages = 3 lets the scroll listener
                        // go on to request pages 2 and 3.
                        totalPages = balanceHistoryObject.getInt("pages");
                        JSONArray results = balanceHistoryObject.getJSONArray("results");
                        // An empty later page leaves the rows already shown in place.
                        if(results.length() > 0) {
                            for(int i = 0; i < results.length(); i++) {
                                JSONObject row = results.getJSONObject(i);
                                BalanceItem balanceItem = new BalanceItem();
                                balanceItem.setId(row.getInt("id"));
                                balanceItem.setDebit(row.getString("debet"));
                                balanceItem.setCredit(row.getString("kredit"));
                                balanceItem.setFinalBalance(row.getString("saldo_akhir"));
                                balanceItem.setDescription(row.getString("keterangan"));
                                balanceItem.setDate(row.getString("tanggal"));
                                adapter.addItem(balanceItem);
                            }
                            // Later pages are appended to a list that is already visible, so only
                            // page 1 switches views.
                            if(page == 1) {
                                infoLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else if(page == 1) {
                            recyclerView.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(page == 1 && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            infoLayout.setVisibility(View.VISIBLE);
                        }
                        // The server's own message is shown when success is false.
                        AlertHelper.show(getContext(), object.getString("message"), true);
                    }
                } catch(JSONException e) {
                    if(page == 1 && getContext() != null) {
                        recyclerView.setVisibility(View.GONE);
                        infoLayout.setVisibility(View.VISIBLE);
                    }
                    AlertHelper.show(getContext(), e.getMessage(), false);
                }
                // Gives back the bottom navigation and hides the progress bar shown by the scroll
                // listener. Unlike onError, page is kept, because that page arrived.
                if(page > 1) {
                    getActivity().findViewById(R.id.navigation_bottom).animate().translationY(0).alpha(1.0f).setListener(null);
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }
        });
    }

    private void onRefreshClick(View v) {
        swipeRefresh.setRefreshing(true);
        resetAndLoad();
    }

    /**
     * Starts over from page 1 with a fresh adapter, so answers to earlier requests fail their
     * adapter check and are ignored. The list is then attached to the new, empty adapter.
     */
    private void resetAndLoad() {
        page = 1;
        loading = false;
        totalPages = 0;
        totalItemCount = lastVisible = 0;
        infoLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();
        adapter = new BalanceHistoryAdapter();
        loadBalanceHistory();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so a returning view reuses its rows and state, and the first
        // load runs once per instance.
        if(rootView != null)
            return rootView;
        // filter is null only after the no-argument constructor.
        if(filter == null) {
            type = requireArguments().getString("type");
            filter = ((BalanceActivity) requireActivity()).getFilter();
        }
        page = 1;
        totalPages = totalItemCount = lastVisible = 0;
        loading = false;
        rootView = inflater.inflate(R.layout.balance_fragment, container, false);
        session = AppSession.getInstance(getContext());
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        requestParams = session.getBaseParams();
        // balanceText is looked up through getActivity(), not inside this fragment's own layout.
        if(getActivity() != null)
            balanceText = getActivity().findViewById(R.id.accountBalance);
        shimmerLayout = rootView.findViewById(R.id.shimmer);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        infoLayout = rootView.findViewById(R.id.layoutInfo);
        adapter = new BalanceHistoryAdapter();
        // page is 1, so this first load shows the shimmer.
        loadBalanceHistory();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(getActivity() == null)
                    return;
                totalItemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();
                // With 20 items, the last visible position at 19, page 1 and 3 pages in all, 20 <=
                // 20 holds and page 2 is requested. A running swipe refresh blocks this.
                if(!swipeRefresh.isRefreshing() && page < totalPages && !loading && totalItemCount <= lastVisible + 1) {
                    loading = true;
                    page += 1;
                    getActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    BottomNavigationView navigation = getActivity().findViewById(R.id.navigation_bottom);
                    // Slides the bottom navigation down by its own height. Both callbacks slide it
                    // back to 0.
                    navigation.animate().translationY(navigation.getHeight()).alpha(1.0f).setListener(null);
                    loadBalanceHistory();
                }
            }
        });
        // The swipe layout already shows its spinner; the button sets it first in onRefreshClick.
        swipeRefresh.setOnRefreshListener(this::resetAndLoad);
        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(this::onRefreshClick);
        return rootView;
    }
}
