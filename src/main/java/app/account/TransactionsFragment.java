/*
 * Loads and shows one status tab of the user's transactions, page by page, from the API's get
 * endpoint. onCreateView builds the list once and starts the first load. A scroll listener asks
 * for the next page when the last row is visible, and pull-to-refresh or the refresh button resets
 * to page one. load sends the status, the page and any non-empty filter fields; onSuccess then
 * appends the results to rows, which the inner RowAdapter reads directly. The loading flag, page
 * and totalPages tie these paths together, so scrolling does not start a second request while one
 * runs, and paging stops at the server's page count.
 */
package app.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.signaltronik.R;
import com.squareup.picasso.Picasso;
import com.w38s.TransactionDetailsActivity;

import java.util.ArrayList;
import java.util.Map;

import app.order.AlertHelper;
import data.AppSession;
import model.SearchFilter;
import util.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's transactions with one status ("all", "ok" success, "ip" in process,
 * "wp" waiting for payment, "cl" failed or cancelled), narrowed by the search filter. Pages load
 * as the list is scrolled to its end; a row opens the transaction's details.
 */
public class TransactionsFragment extends Fragment {
    /**
     * Sent unchanged as the request's status value.
     */
    private final String status;
    private final SearchFilter filter;
    /**
     * Raw result objects from every loaded page, in order; RowAdapter binds straight from this
     * list.
     */
    private final ArrayList<JSONObject> rows = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    private AppSession session;
    private View rootView, progressLayout, infoLayout;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * page is the last page asked for. totalPages stays 0 until a response gives the count, which
     * blocks scroll paging before the first page arrives.
     */
    private int page = 1, totalPages;
    /**
     * Set by load and cleared by done; it keeps the scroll listener from firing a second request.
     */
    private boolean loading;

    public TransactionsFragment(String status, SearchFilter filter) {
        this.status = status;
        this.filter = filter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment may outlive its view. Returning the saved view keeps the loaded rows and
        // skips another first-page load.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.transactions_fragment, container, false);
        session = AppSession.getInstance(getContext());
        progressLayout = rootView.findViewById(R.id.progressLayout);
        infoLayout = rootView.findViewById(R.id.layoutInfo);
        swipeRefresh = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(this::reload);
        rootView.findViewById(R.id.buttonRefresh).setOnClickListener(v -> reload());
        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Example: with 20 rows on page 1 of 3, showing row index 19 raises page to 2 and
                // loads it. On page 3 nothing more is asked for.
                if (!loading && page < totalPages
                        && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
                    // page is raised before the request; failed lowers it again if that page
                    // fails.
                    page++;
                    load();
                }
            }
        });
        load();
        return rootView;
    }

    private void reload() {
        // Resetting totalPages to 0 stops scroll paging until the new first page reports its
        // count.
        page = 1;
        totalPages = 0;
        rows.clear();
        // Empties the list on screen before the request, so stale rows do not remain while it
        // runs.
        adapter.notifyDataSetChanged();
        load();
    }

    private void load() {
        loading = true;
        // The full-screen progress shows only for a first page that the swipe spinner is not
        // already showing. Later pages use the activity's progress bar.
        if (page == 1 && !swipeRefresh.isRefreshing()) progressLayout.setVisibility(View.VISIBLE);
        if (page > 1) setPageProgress(View.VISIBLE);
        infoLayout.setVisibility(View.GONE);
        // Starts from the session's base parameters; the transaction request goes under the
        // requests[transactions] block.
        Map<String, String> params = session.getBaseParams();
        String block = "requests[transactions]";
        params.put(block + "[status]", status);
        params.put(block + "[page]", String.valueOf(page));
        // Each filter field is sent only when non-empty, so an empty filter leaves the status as
        // the only narrowing. The date range goes under the server's own key names.
        if (!filter.getKey().isEmpty()) params.put(block + "[product]", filter.getKey());
        if (!filter.getSid().isEmpty()) params.put(block + "[customer_id]", filter.getSid());
        if (!filter.getFromDate().isEmpty()) params.put(block + "[dari_tanggal]", filter.getFromDate());
        if (!filter.getToDate().isEmpty()) params.put(block + "[ke_tanggal]", filter.getToDate());
        new ApiClient(getActivity()).request(session.getUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Success is checked at two levels, first the whole request and then the
                    // transactions block; a false at either level goes to failed with that level's
                    // message.
                    if (!object.getBoolean("success")) {
                        failed(object.getString("message"));
                        return;
                    }
                    JSONObject transactions = object.getJSONObject("transactions");
                    if (!transactions.getBoolean("success")) {
                        failed(transactions.getString("message"));
                        return;
                    }
                    // The page count is taken from every response, so it can change between pages.
                    totalPages = transactions.getInt("pages");
                    JSONArray results = transactions.getJSONArray("results");
                    // Results are appended, not swapped in; only reload empties rows.
                    for (int i = 0; i < results.length(); i++) rows.add(results.getJSONObject(i));
                    adapter.notifyDataSetChanged();
                    done();
                    // The info view shows only when nothing at all has loaded, not when a later
                    // page comes back empty.
                    if (rows.isEmpty()) infoLayout.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    // A missing or mistyped key in the response lands here with the parser's
                    // message.
                    failed(e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                failed(message);
            }
        });
    }

    private void done() {
        // Hides every progress indicator, whichever one load showed.
        loading = false;
        swipeRefresh.setRefreshing(false);
        progressLayout.setVisibility(View.GONE);
        setPageProgress(View.GONE);
    }

    /** A failed later page can be asked for again by scrolling; a failed first page offers refresh. */
    private void failed(String message) {
        done();
        // Once the fragment is detached there is no context, so page is left as it is and no alert
        // is shown.
        if (getContext() == null) return;
        // Example: a failed page 3 sets page back to 2, so the next scroll to the end asks for
        // page 3 again.
        if (page > 1) page--;
        else infoLayout.setVisibility(View.VISIBLE);
        AlertHelper.show(getContext(), message, false);
    }

    private void setPageProgress(int visibility) {
        // The page progress bar belongs to the hosting activity's layout; a host without one is
        // skipped.
        if (getActivity() != null && getActivity().findViewById(R.id.progressBar) != null) {
            getActivity().findViewById(R.id.progressBar).setVisibility(visibility);
        }
    }

    private void open(JSONObject row) {
        // optInt passes 0 when the row has no id.
        startActivity(new Intent(getContext(), TransactionDetailsActivity.class).putExtra("id", row.optInt("id")));
    }

    private class RowAdapter extends RecyclerView.Adapter<RowHolder> {
        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RowHolder holder, int position) {
            JSONObject row = rows.get(position);
            JSONObject product = row.optJSONObject("product");
            JSONObject voucher = row.optJSONObject("voucher");
            // The voucher name is preferred over the product name; with neither present, the title
            // is blank.
            holder.product.setText(voucher != null ? voucher.optString("name") : product != null ? product.optString("name") : "");
            holder.customer.setText(row.optString("customer_id"));
            holder.price.setText(row.optString("price_str"));
            holder.date.setText(row.optString("date"));
            holder.status.setText(row.optString("status"));
            // The first true flag wins, in the order success, in process, waiting for payment; a
            // row with none of them gets the danger colour.
            int color = row.optBoolean("is_success") ? R.color.success : row.optBoolean("is_in_process") ? R.color.info
                    : row.optBoolean("is_waiting_payment") ? R.color.warning : R.color.danger;
            holder.status.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), color));
            String image = row.optString("image");
            // With no image path given, one is built from the product id under /assets/; the
            // session makes the path absolute before Picasso loads it.
            if (image.isEmpty() && product != null) image = "/assets/" + product.optString("id") + ".png";
            // The setting is read from the session on every bind, so a change to it shows on the
            // next rebind.
            holder.image.setVisibility(session.isShowImages() ? View.VISIBLE : View.GONE);
            if (session.isShowImages()) {
                Picasso.get().load(session.getAbsoluteUrl(image)).error(R.drawable.image_broken).into(holder.image);
            }
            // Opens the row object captured at bind time.
            holder.itemView.setOnClickListener(v -> open(row));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView product, customer, price, date, status;
        final ImageView image;

        RowHolder(View itemView) {
            super(itemView);
            product = itemView.findViewById(R.id.product);
            customer = itemView.findViewById(R.id.customerId);
            price = itemView.findViewById(R.id.price);
            date = itemView.findViewById(R.id.date);
            status = itemView.findViewById(R.id.status);
            image = itemView.findViewById(R.id.image);
        }
    }
}
