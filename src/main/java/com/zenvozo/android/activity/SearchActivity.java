/*
 * Runs a search and shows what it finds in three lists: users and tags in horizontal rows, and
 * posts in a four-column spanned grid. onCreate makes the SearchView run doMySearch only when a
 * query is submitted. It runs one search with an empty query, then builds the three adapters that
 * doMySearch's success callback fills, each from the id list for its result type. When the
 * activity is started with ACTION_SEARCH, the query from the intent is put in the box and
 * submitted, which starts another search.
 */
package com.zenvozo.android.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.arasthel.spannedgridlayoutmanager.SpanSize;
import com.arasthel.spannedgridlayoutmanager.SpannedGridLayoutManager;
import com.zenvozo.android.R;
import com.zenvozo.android.adapters.FeedViewExpanderAdapter;
import com.zenvozo.android.adapters.TagSearchAdapter;
import com.zenvozo.android.adapters.UserSearchAdapter;
import com.zenvozo.android.models.search.Search;
import com.zenvozo.android.util.onSucFail;

import java.util.List;
import java.util.SortedMap;

public class SearchActivity extends AppCompatActivity {

    private static final String TAG = "SearchActivity";
    /**
     * These three adapter fields are read inside the asynchronous success callback of doMySearch,
     * which hands each one the ids for its result type.
     */
    private UserSearchAdapter userSearchAdapter;
    private TagSearchAdapter tagSearchAdapter;
    private FeedViewExpanderAdapter feedSearchAdapter;

    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchView = findViewById(R.id.searchBox);
        setupSearchView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                doMySearch(query);
                // Returning true tells SearchView that the listener has handled the submit, so the
                // view does not carry out its own default search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves typing to SearchView's default handling, so no search
                // runs on each keystroke, only on submit.
                return false;
            }
        });

        // Runs a search with an empty query as soon as the screen opens, before the user has typed
        // anything.
        doMySearch("");

        RecyclerView userRecycleView = findViewById(R.id.users_recycle_view);
        userSearchAdapter = new UserSearchAdapter();
        userRecycleView.setAdapter(userSearchAdapter);

        LinearLayoutManager userLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        userRecycleView.setLayoutManager(userLayoutManager);

        RecyclerView tagRecycleView = findViewById(R.id.tags_recycle_view);
        tagSearchAdapter = new TagSearchAdapter();
        tagRecycleView.setAdapter(tagSearchAdapter);

        LinearLayoutManager tagLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        tagRecycleView.setLayoutManager(tagLayoutManager);

        RecyclerView postRecycleView = findViewById(R.id.posts_recycle_view);
        feedSearchAdapter = new FeedViewExpanderAdapter();
        // The grid is four columns wide, and the span lookup below sizes each tile inside those
        // four columns.
        SpannedGridLayoutManager feedSearchLayoutManager = new SpannedGridLayoutManager(
                SpannedGridLayoutManager.Orientation.VERTICAL, 4);

        postRecycleView.setAdapter(feedSearchAdapter);

        // The size comes from the adapter's view type. An EXPANDED_POST fills 3 of the 4 columns
        // and 3 rows, and every other item takes a single 1x1 cell, so single tiles can stack in
        // the spare column beside an expanded post.
        feedSearchLayoutManager.setSpanSizeLookup(new SpannedGridLayoutManager.SpanSizeLookup(position -> {
            switch (feedSearchAdapter.getItemViewType(position)) {
                case FeedViewExpanderAdapter.EXPANDED_POST:
                    return new SpanSize(3,3);
                default:
                    return new SpanSize(1,1);
            }
        }));

        postRecycleView.setLayoutManager(feedSearchLayoutManager);

        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        // setQuery with submit=true calls the listener's onQueryTextSubmit and so runs doMySearch.
        // It therefore has to come after the listener is registered above.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(query,true);
        }
    }

    /**
     * Styles SearchView's internal widgets, found through the appcompat ids for the search text
     * field and the collapsed search button: it tints the icon and sets the field's font, 14sp
     * size, and white text and hint colour.
     */
    private void setupSearchView(){
        EditText searchText = searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        ImageView searchIcon = searchView.findViewById(android.support.v7.appcompat.R.id.search_button);
        Drawable drawIcon= searchIcon.getDrawable();
        drawIcon.setTintMode(PorterDuff.Mode.MULTIPLY);
        drawIcon.setTint(Color.WHITE);
        searchIcon.setImageDrawable(drawIcon);

        searchText.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat_regular));
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchText.setTextColor(getResources().getColor(R.color.white));
        searchText.setHintTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Search.queryAll returns a map keyed by Search.ResultType. Each list goes to its own adapter.
     * A type that is missing from the map comes back from get as null, and that null is passed to
     * the adapter unchanged.
     */
    private void doMySearch(String query){
        Search.queryAll(this, query, new onSucFail<SortedMap<Search.ResultType, List<String>>, Exception>() {
            @Override
            public void Failure(Exception e) {
                // On failure the error is logged and a toast is shown. The adapters are not
                // touched, so they keep whatever they showed before.
                Log.e(TAG, "Unable to return search", e);
                Toast.makeText(getApplicationContext(),
                        "Unable to search please try again", Toast.LENGTH_LONG).show();
            }

            @Override
            public void Success(SortedMap<Search.ResultType, List<String>> result) {
                Log.d(TAG, result.toString());

                List<String> userIds = result.get(Search.ResultType.USER);
                userSearchAdapter.updateData(userIds);

                List<String> tagIds = result.get(Search.ResultType.TAG);
                tagSearchAdapter.updateTags(tagIds);

                List<String> postIds = result.get(Search.ResultType.POST);
                feedSearchAdapter.updateDataIds(postIds);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
