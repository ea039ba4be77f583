/*
 * Shows one level of a category tree as a list and handles taps on it. The title and a serialized
 * category list arrive through the intent. A category with children opens another instance of this
 * activity for that level, with a left slide. A leaf without a category id opens OrderActivity
 * with its key, and any other leaf is passed to appConfig.openCategory.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.signaltronik.R;

import adapter.CategoryAdapter;

import models.Category;

import java.util.ArrayList;

public class SubcategoryActivity extends BaseFontActivity {

    ArrayList<Category> categories;
    boolean circleIcon;
    String animation;

    private void onBackNavigation(View view) {
        onBackPressed();
    }

    private void onBackNavigationAlt(View view) {
        onBackPressed();
    }

    /**
     * Plays the right slide after super, the reverse of the left slide used when a deeper level
     * opens.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getStringExtra("title") == null || getIntent().getSerializableExtra("categories") == null) {
            onBackPressed();
        }

        categories = (ArrayList<Category>) getIntent().getSerializableExtra("categories");
        // Icons are circular unless the caller passes false; the value is forwarded to deeper
        // levels.
        circleIcon = getIntent().getBooleanExtra("circle_icon", true);

        animation = getIntent().getStringExtra("animation");
        if (animation == null) {
            animation = "none";
        }

        // Only "left" plays an entry animation; a missing value becomes "none", which plays none.
        if (animation.equals("left")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }

        setContentView(R.layout.subcategory_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));

        toolbar.setNavigationOnClickListener(this::onBackNavigation);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Replaces the listener set above once the toolbar has become the support action bar.
            toolbar.setNavigationOnClickListener(this::onBackNavigationAlt);
        }

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        CategoryAdapter adapter = new CategoryAdapter(categories, 0, circleIcon, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(hostContext));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Category category = categories.get(position);

                // Children take priority: a category with a non-empty subcategory list always
                // opens a deeper level, even if it also has a key or an id.
                if (category.getSubcategories() != null && category.getSubcategories().size() > 0) {
                    Intent intent = new Intent(hostContext, SubcategoryActivity.class);
                    intent.putExtra("title", category.getTitle());
                    intent.putExtra("categories", category.getSubcategories());
                    intent.putExtra("circle_icon", circleIcon);
                    intent.putExtra("animation", "left");

                    startActivity(intent);
                } else if (category.getCategoryId().isEmpty()) {
                    Intent intent = new Intent(hostContext, OrderActivity.class);

                    // A key of the form "key/providerId" also selects the provider
                    if (category.getKey().contains("/")) {
                        // e.g. key "abc/7" sends key "abc" and provider_id 7; only the first two
                        // parts are used.
                        String[] keyParts = category.getKey().split("/");

                        intent.putExtra("key", keyParts[0]);
                        intent.putExtra("provider_id", Integer.parseInt(keyParts[1]));
                    } else {
                        intent.putExtra("key", category.getKey());
                    }

                    hostContext.startActivity(intent);
                } else {
                    // Categories with an id are looked up again in appConfig's own category data
                    // before being opened.
                    appConfig.openCategory(appConfig.findCategoryById(category.getCategoryId()));
                }
            }

            @Override
            public void onItemLongClick(int position) { }
        });
    }
}
