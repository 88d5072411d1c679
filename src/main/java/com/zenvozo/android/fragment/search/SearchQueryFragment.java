package com.zenvozo.android.fragment.search;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvozo.android.R;
import com.zenvozo.android.adapters.SearchViewAdapter;
import com.zenvozo.android.adapters.SearchViewItem;
import com.zenvozo.android.fragment.OtherProfileFragment;
import com.zenvozo.android.models.search.Search;
import com.zenvozo.android.util.FeedImageClickListener;
import com.zenvozo.android.util.onSucFail;

import java.util.List;
import java.util.SortedMap;

/**
 * Results of the home toolbar search: users first, then tags, in one list. The query it was opened
 * with runs at once (an empty query lists everything the search returns), and the box at the top
 * runs a new search on submit. Tapping a user opens that user's profile.
 */
public class SearchQueryFragment extends Fragment {
    private static final String TAG = "Search Query Fragment";
    /**
     * doMySearch rewrites this argument with every search.
     */
    private static final String ARG_QUERY = "query";

    private String query;
    private OnFragmentInteractionListener mListener;
    private SearchViewAdapter searchViewAdapter;
    private SearchView searchView;
    private TextView noResultsDisplay;
    /**
     * Counts the searches started, so an answer that arrives after a newer search began is
     * dropped instead of overwriting the newer results.
     */
    private int searchNumber;

    public SearchQueryFragment() {
    }

    /**
     * Opens the results for the given query; null is treated as an empty query.
     */
    public static SearchQueryFragment query(String query) {
        SearchQueryFragment fragment = new SearchQueryFragment();
        Bundle args = new Bundle();
        // Stored as "" so the argument is never null.
        args.putString(ARG_QUERY, query == null ? "" : query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query is never null from here on, even without arguments.
        query = "";
        if (getArguments() != null && getArguments().getString(ARG_QUERY) != null) {
            query = getArguments().getString(ARG_QUERY);
        }
        // The adapter is made here, not with the view, so it lives as long as the fragment and
        // keeps its rows when the view is rebuilt.
        searchViewAdapter = new SearchViewAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_query, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noResultsDisplay = view.findViewById(R.id.tv_search_no_results);

        searchView = view.findViewById(R.id.search_query_box);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("Search people and tags");
        // false fills the box without submitting; the opening search runs at the end of this
        // method.
        searchView.setQuery(query, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                searchView.clearFocus();
                doMySearch(text);
                // true marks the submit as handled, so SearchView does not also run its default
                // search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Typing alone never searches; only a submit does.
                return false;
            }
        });

        RecyclerView resultsView = view.findViewById(R.id.search_results_recycle_view);
        resultsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        resultsView.setAdapter(searchViewAdapter);
        resultsView.addOnItemTouchListener(new FeedImageClickListener(getContext(), resultsView,
                new FeedImageClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View childView, int position) {
                        openResult(position);
                    }

                    @Override
                    public void onLongItemClick(View childView, int position) {

                    }

                    @Override
                    public void onDoubleTap(View childView, int position) {

                    }
                }));

        // This runs each time the view is created, including on returning from a profile, so the
        // list is refreshed.
        doMySearch(query);
    }

    /**
     * Only user rows lead anywhere: the profile replaces this fragment and Back returns to the
     * results.
     */
    private void openResult(int position) {
        // The data can change between the touch and this call, so the position is checked against
        // the current list.
        if (position < 0 || position >= searchViewAdapter.searchData.size()) return;
        SearchViewItem item = searchViewAdapter.searchData.get(position);
        if (item.getType() == Search.ResultType.USER) {
            // R.id.fragmentContainer has to be in the host's layout.
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, OtherProfileFragment.newInstance(item.getContentId()))
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The query is also written back to the arguments, so a recreated fragment shows the last
     * search rather than the first one.
     */
    private void doMySearch(String text) {
        query = text == null ? "" : text;
        if (getArguments() != null) getArguments().putString(ARG_QUERY, query);
        // The number is taken before the request starts, so each callback compares against the
        // newest search.
        final int thisSearch = ++searchNumber;
        Search.queryAll(getContext(), query, new onSucFail<SortedMap<Search.ResultType, List<String>>, Exception>() {
            @Override
            public void Failure(Exception e) {
                Log.e(TAG, "Unable to return search", e);
                // The failure is always logged. The toast appears only while attached and only for
                // the newest search.
                if (!isAdded() || thisSearch != searchNumber) return;
                Toast.makeText(getContext(), "Unable to search please try again", Toast.LENGTH_LONG).show();
            }

            @Override
            public void Success(SortedMap<Search.ResultType, List<String>> result) {
                // A fragment no longer added has no context or list to fill. Answers to older
                // searches are dropped.
                if (!isAdded() || thisSearch != searchNumber) return;
                // This list holds people and tags; found posts are SearchActivity's.
                result.remove(Search.ResultType.POST);
                searchViewAdapter.updateData(result);
                // "No results" counts only what is left once posts are removed, so a query
                // matching only posts shows it.
                noResultsDisplay.setVisibility(searchViewAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity has to implement the listener, or attaching fails immediately.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * It has no methods, but the host still has to implement it for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
    }
}
