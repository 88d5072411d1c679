/*
 * Runs text searches against Algolia indexes for users, posts and tags and returns the matching
 * object ids through success/failure callbacks. Each single-index query first points the one
 * shared static client at the hosts listed in the app resources. It then opens an index named from
 * the build prefix string joined with a suffix, so each build can read its own indexes. Ids come
 * from the response's hits array, and both search errors and parse errors reach the caller's
 * Failure. queryAll chains the three queries and collects their lists in one map.
 */
package com.zenvozo.android.models.search;

import android.content.Context;
import android.util.Log;

import com.algolia.search.saas.Client;
import com.algolia.search.saas.CompletionHandler;
import com.algolia.search.saas.Index;
import com.algolia.search.saas.Query;
import com.zenvozo.android.R;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search {

    public enum ResultType {
        USER, POST, TAG
    }

    private static final String TAG = "Search Middleware";

    /**
     * Shared by every query, and useSearchHosts changes its hosts, so each search runs against
     * whatever hosts were set last.
     */
    private static Client client = new Client("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY");

    /**
     * Opens the index named dev_users directly, without the build prefix and without calling
     * useSearchHosts first.
     */
    public static Index getSuggestedResultsIndex(){
        return client.getIndex("dev_users");
    }


    /**
     * Points the shared client at the search hosts the app's settings name.
     */
    private static void useSearchHosts(Context context) {
        client.setHosts(context.getResources().getStringArray(R.array.search_hosts));
    }

    /**
     * Runs the user, tag and post searches in sequence. The TreeMap orders keys by enum order,
     * USER, POST, TAG. The first failure ends the chain, so the caller gets exactly one callback.
     */
    public static void queryAll(Context context, String query, onSucFail<SortedMap<ResultType, List<String>>, Exception> eventList){
        SortedMap<ResultType, List<String>> returnlist = new TreeMap<>();
        queryUsers(context, query, new onSucFail<List<String>, Exception>() {
            @Override
            public void Success(List<String> value) {
                // Stored before the tag query starts, so the final map holds all lists only when
                // all searches succeed.
                returnlist.put(ResultType.USER,value);
                // The tag search starts only after user results are stored, and posts wait for
                // tags, so the total wait is the sum of the three searches.
                queryTags(context, query,new onSucFail<List<String>, Exception>() {
                    @Override
                    public void Success(List<String> value) {
                        returnlist.put(ResultType.TAG,value);
                        queryPosts(context, query, new onSucFail<List<String>, Exception>() {
                            @Override
                            public void Success(List<String> value) {
                                returnlist.put(ResultType.POST, value);
                                eventList.Success(returnlist);
                            }

                            @Override
                            public void Failure(Exception exception) {
                                eventList.Failure(exception);
                            }
                        });
                    }

                    @Override
                    public void Failure(Exception exception) {
                        eventList.Failure(exception);
                    }
                });
            }

            @Override
            public void Failure(Exception exception) {
                eventList.Failure(exception);
            }
        });

    }

    /**
     * Searches the build-prefixed users index and reports the matched user ids. The callback fires
     * once, with Failure for either a search error or a malformed response.
     */
    public static void queryUsers(Context context, String query, onSucFail<List<String>, Exception> eventList){
        //TODO figure out appropirate use of consts
        useSearchHosts(context);
        // With a build_prefix of "dev" this opens dev_users. The prefix comes from string
        // resources, so it can differ between builds.
        Index index = client.getIndex(context.getString(R.string.build_prefix) + "_users");
        // An error returns before any parsing. Otherwise a JSONException from parsing becomes a
        // Failure instead of escaping the handler.
        CompletionHandler completionHandler = (jsonObject, e) -> {
            if (e != null) {
                Log.e(TAG, "Unable to preform Search", e);
                eventList.Failure(e);
                return;
            }
            try {
                eventList.Success(returnUsersIdsFound(jsonObject));
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e(TAG, "Unable to preform Search", e1);
                eventList.Failure(e1);
            }
        };
        // Returns at once, and the result arrives later through completionHandler.
        index.searchAsync(new Query(query), completionHandler);
    }

    /**
     * Collects each hit's objectID in response order, so hits [{objectID:"u1"},{objectID:"u2"}]
     * give [u1, u2] and no hits give an empty list. A missing hits array, or a hit without
     * objectID, throws JSONException.
     */
    private static List<String> returnUsersIdsFound(JSONObject json) throws JSONException {
        JSONArray hits = json.getJSONArray("hits");
        List<String> returnIds = new ArrayList<>();

        for (int i = 0; i < hits.length(); i++) {
            //TODO for images wwe may need to use a more complicated return object
            String id = hits.getJSONObject(i).getString("objectID");
            returnIds.add(id);
        }
        return returnIds;
    }

    /**
     * Same flow as queryUsers, against the build-prefixed posts index.
     */
    public static void queryPosts(Context context, String query, onSucFail<List<String>, Exception> eventList){
        //TODO figure out appropirate use of consts
        useSearchHosts(context);
        Index index = client.getIndex(context.getString(R.string.build_prefix) + "_posts");
        CompletionHandler completionHandler = (jsonObject, e) -> {
            if (e != null) {
                Log.e(TAG, "Unable to preform Search", e);
                eventList.Failure(e);
                return;
            }
            try {
                eventList.Success(returnPostsIdsFound(jsonObject));
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e(TAG, "Unable to preform Search", e1);
                eventList.Failure(e1);
            }
        };
        index.searchAsync(new Query(query), completionHandler);
    }

    /**
     * Same extraction as returnUsersIdsFound: the objectID of each hit, in order, and an empty
     * list for zero hits.
     */
    private static List<String> returnPostsIdsFound(JSONObject json) throws JSONException {
        JSONArray hits = json.getJSONArray("hits");
        List<String> returnIds = new ArrayList<>();

        for (int i = 0; i < hits.length(); i++) {
            //TODO for images wwe may need to use a more complicated return object
            String id = hits.getJSONObject(i).getString("objectID");
            returnIds.add(id);
        }

        return returnIds;
    }

    /**
     * Same flow as queryUsers, against the build-prefixed tags index, so the ids returned are tag
     * object ids.
     */
    public static void queryTags(Context context, String query, onSucFail<List<String>, Exception> eventList){
        //TODO figure out appropirate use of consts
        useSearchHosts(context);
        Index index = client.getIndex(context.getString(R.string.build_prefix) + "_tags");
        CompletionHandler completionHandler = (jsonObject, e) -> {
            if (e != null) {
                Log.e(TAG, "Unable to preform Search", e);
                eventList.Failure(e);
                return;
            }
            try {
                eventList.Success(returnTagsIdsFound(jsonObject));
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e(TAG, "Unable to preform Search", e1);
                eventList.Failure(e1);
            }
        };
        index.searchAsync(new Query(query), completionHandler);
    }

    /**
     * Returns each hit's objectID in order. A single hit without one discards the whole list with
     * a JSONException.
     */
    private static List<String> returnTagsIdsFound(JSONObject json) throws JSONException {
        JSONArray hits = json.getJSONArray("hits");
        List<String> returnIds = new ArrayList<>();

        for (int i = 0; i < hits.length(); i++) {
            //TODO for images wwe may need to use a more complicated return object
            String id = hits.getJSONObject(i).getString("objectID");
            returnIds.add(id);
        }
        return returnIds;
    }
}
