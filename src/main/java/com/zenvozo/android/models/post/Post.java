/*
 * Maps Firestore "posts" documents onto a Post model and offers static methods that read posts,
 * page through feeds, listen for changes, delete posts and upload new ones. Each read maps the
 * documents and attaches Storage references for the content and cover files. It also keeps the
 * source snapshot as a paging cursor and starts user and like lookups that fill in the same
 * objects later. List methods run one query per requested content type and join the results. Live
 * variants first load once and then attach snapshot listeners that compare each modified post with
 * the stored copy through PostUpdateObject. Uploads write to "posts_pending" and send files to
 * Storage, with a latch waited on by a background thread.
 */
package com.zenvozo.android.models.post;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.fragment.AudioRecordFragment;
import com.zenvozo.android.models.like.Like;
import com.zenvozo.android.models.user.User;
import com.zenvozo.android.util.FileUtil;
import com.zenvozo.android.util.IdentityConverter;
import com.zenvozo.android.util.onSucFail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Document fields with no matching property on this class are ignored by toObject instead of
 * failing the mapping.
 */
@IgnoreExtraProperties
public class Post {
    private static final String TAG = "Post Model";

    /**
     * Read back from the document's own "id" field, which toMap writes on upload. The list methods
     * use it to build Storage paths and as the key of their result maps.
     */
    private String id;

    /**
     * Points at posts/<id>/public/content. It is attached after mapping by the read methods, so it
     * stays null on posts built any other way.
     */
    private StorageReference imageReference;
    /**
     * Points at posts/<id>/public/cover and is attached the same way as imageReference.
     */
    private StorageReference postCoverImage;
    private String testImage;
    private String title;
    private String content;

    /**
     * Compared as a plain int by PostUpdateObject.likesUpdated to detect like changes between
     * snapshots.
     */
    private int likes = 0;
    /**
     * The current user's like state, stored when Like.didUserLikePost succeeds. It is null until
     * then, and isUsersLike reads null as false.
     */
    private Boolean mLike;
    /**
     * Stored as int but exposed boxed by getNumComments, which is why the listeners compare it
     * with equals.
     */
    private int numComments = 0;
    /**
     * Filled asynchronously by User.getUser. Callers of the list methods may see null here until
     * that lookup returns.
     */
    private User user;
    private Date createdAt;
    private List<String> tagIds;
    /**
     * Compared with equals by PostUpdateObject.contentUpdated and passed to contentUpdated and
     * commentsUpdated in the list listeners.
     */
    private String contentMD5Hash;

    private PostType postType;
    /**
     * Null means no goal. toMap writes the key even when the value is null.
     */
    private @Nullable Integer likeGoal;
    private @Nullable Integer donationGoal;
    /**
     * Defaults to 0. getDonationAmount unboxes it, so donation comparisons work on int values.
     */
    private Integer donationAmount = 0;

//    Refs
    private DocumentSnapshot thisDocumentSnapshot;
    /**
     * Id of the author. It is the equality filter of the per-user queries and is set from
     * home_activity.cUser on upload.
     */
    private String userId;

    public String getTestImage() {
        return testImage;
    }

    public void setTestImage(String testImage) {
        this.testImage = testImage;
    }

    /**
     * Reads the post document once. The like lookup and the user lookup start together, but only
     * the user lookup calls Success, so the post can reach the caller before its like state is
     * set. If mapping yields null, neither callback runs.
     */
    public static void getPostOnce(final String postId, final onSucFail<Post, Exception> eventList) {

        FirebaseFirestore.getInstance()
                .collection("posts")
                .document(postId)
                .get()
                .addOnCompleteListener(task -> {
                    // getResult is read only for a successful task, so a failed read leaves
                    // snapshot null and falls to the existence check below.
                    DocumentSnapshot snapshot = task.isSuccessful() ? task.getResult() : null;
                    Exception e = task.getException();
                    // There is no return here. A failed read also reaches the else branch and
                    // reports Post Deleted after the task exception.
                    if (e != null) {
                        Log.w(TAG, "Failed to get retrieve post", e);
                        eventList.Failure(e);
                    }

                    // exists() is false for a missing document, so a deleted or wrong id ends in
                    // the Post Deleted failure.
                    if (snapshot != null && snapshot.exists()) {
                        Post post = snapshot.toObject(Post.class);
                        if (post != null) {
                            // Storage references come from the postId argument, not from the
                            // mapped id field.
                            post.setImageReference(getPostImageRef(postId));
                            // Keeping the snapshot lets the caller pass this post as startSnapshot
                            // or endSnapshot to the paging methods.
                            post.setThisDocumentSnapshot(snapshot);
                            post.setPostCoverImage(getPostCoverImageRef(postId));

                            // The like result is only stored on the post and does not hold back
                            // Success below.
                            Like.didUserLikePost(postId, new onSucFail<Boolean, Exception>() {
                                @Override
                                public void Failure(Exception e) {
                                    eventList.Failure(e);
                                }

                                @Override
                                public void Success(Boolean value) {
                                    post.setUsersLike(value);
                                }
                            });

                            // The user lookup is the step that completes the post. Success fires
                            // only from its success branch.
                            User.getUser(post.getUserId(), new onSucFail<User, Exception>() {
                                @Override
                                public void Failure(Exception e) {
                                    eventList.Failure(e);
                                }

                                @Override
                                public void Success(User res) {
                                    post.setUser(res);
                                    eventList.Success(post);
                                }
                            });
                        }
                    } else {
                        // Also reached after a read failure, because snapshot is null then.
                        eventList.Failure(new Exception("Post Deleted"));
                    }
                });

    }

    /**
     * Removes only the Firestore document and issues no Storage deletes. The success callback
     * receives the Void result of the delete task.
     */
    public static void deletePost(String postId, onSucFail<Void, Exception> callback) {
        FirebaseFirestore.getInstance()
                .collection("posts")
                .document(postId)
                .delete().addOnSuccessListener(callback::Success)
                .addOnFailureListener(callback::Failure);

    }

    /**
     * Listens to one post until the returned registration is removed. The first snapshot is sent
     * whole through postUpdated. Every later snapshot is compared with the previous one and
     * reported only through the per-field callbacks.
     */
    public static ListenerRegistration getPost(final String postId, final PostUpdateListener<Post> eventList) {
        // A single Firestore instance is shared by the query and every later snapshot event of
        // this listener.
        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        // Created once per call and captured by the listener, so it holds the last post delivered
        // on this registration across events.
        final PostUpdateObject updateObject = new PostUpdateObject();
        // MetadataChanges.INCLUDE also fires events when only snapshot metadata changes. Each
        // event re-runs both lookups, and the field checks then report only fields whose values
        // differ.
        return firestore.collection("posts")
                .document(postId)
                .addSnapshotListener(MetadataChanges.INCLUDE, (snapshot, e) -> {

                    // A listen error usually comes with a null snapshot, so the Post Deleted
                    // failure below follows this one.
                    if (e != null) {
                        Log.w(TAG, "Failed to get retrieve post", e);
                        eventList.Failure(e);
                    }

                    // Each event for a missing document reports Post Deleted. The listener stays
                    // attached until the returned registration is removed.
                    if (snapshot != null && snapshot.exists()) {
                        Post post = snapshot.toObject(Post.class);

                        if (post != null) {
                            post.setImageReference(getPostImageRef(postId));
                            post.setThisDocumentSnapshot(snapshot);
                            post.setPostCoverImage(getPostCoverImageRef(postId));

                            Like.didUserLikePost(postId, new onSucFail<Boolean, Exception>() {
                                @Override
                                public void Failure(Exception e) {
                                    eventList.Failure(e);
                                }

                                @Override
                                public void Success(Boolean value) {
                                    post.setUsersLike(value);
                                }
                            });

                            User.getUser(post.getUserId(), new onSucFail<User, Exception>() {
                                @Override
                                public void Failure(Exception e) {
                                    eventList.Failure(e);
                                }

                                @Override
                                public void Success(User res) {
                                    post.setUser(res);

                                    // The first completed user lookup finds no stored post, so the
                                    // whole post goes to postUpdated. Later ones trigger only the
                                    // per-field callbacks whose values changed.
                                    if (updateObject.previousPostExzist()) {
                                        // The stored post is the receiver and the fresh one the
                                        // argument. For example, 4 likes stored and 5 now reports
                                        // likeUpdated.
                                        if (updateObject.likesUpdated(post)) {
                                            eventList.likeUpdated();
                                        }

                                        if (updateObject.contentUpdated(post)) {
                                            eventList.contentUpdated();
                                        }

                                        if (updateObject.donationAmountUpdated(post)) {
                                            eventList.donaitonAmountUpdated();
                                        }

                                        // getNumComments returns Integer, so the comparison uses
                                        // equals rather than reference identity.
                                        if (!updateObject.getPost().getNumComments().equals(post.getNumComments())) {
                                            eventList.commentsUpdated();
                                        }
                                    } else {
                                        eventList.postUpdated(post);
                                    }

                                    // The post is stored after the checks, so the next event is
                                    // compared with this version.
                                    updateObject.setPost(post);
                                }
                            });
                        }


                    } else {
                        eventList.Failure(new Exception("Post Deleted"));
                    }

                });

    }


    /**
     * Listen to a post and report it on every change
     *
     * @param postId      post id to listen on
     * @param eventList   listener receiving the post or a failure
     */
    public static void getPost(String postId, final onSucFail<Post, Exception> eventList) {
        // Fires Success with a freshly mapped post for every snapshot event, once that event's
        // user lookup returns. No registration is returned to the caller.
        FirebaseFirestore.getInstance()
                .collection("posts")
                .document(postId)
                .addSnapshotListener((snapshot, e) -> {
                    if (e != null) {
                        Log.w(TAG, "Failed to get retrieve post", e);
                        eventList.Failure(e);
                    }

                    if (snapshot != null && snapshot.exists()) {
                        Post post = snapshot.toObject(Post.class);
                        if (post != null) {
                            // The order of these three setters does not matter. They only attach
                            // values derived from postId and the snapshot.
                            post.setImageReference(getPostImageRef(postId));
                            post.setPostCoverImage(getPostCoverImageRef(postId));
                            post.setThisDocumentSnapshot(snapshot);

                            Like.didUserLikePost(postId, new onSucFail<Boolean, Exception>() {
                                @Override
                                public void Failure(Exception e) {
                                    eventList.Failure(e);
                                }

                                @Override
                                public void Success(Boolean value) {
                                    post.setUsersLike(value);
                                }
                            });


                            User.getUser(post.getUserId(), new onSucFail<User, Exception>() {
                                @Override
                                public void Failure(Exception e) {
                                    eventList.Failure(e);
                                }

                                @Override
                                public void Success(User res) {
                                    post.setUser(res);
                                    eventList.Success(post);
                                }
                            });
                        }

                    } else {
                        // Sent on every event where the document is missing, including after a
                        // listen error.
                        eventList.Failure(new Exception("Post Deleted"));
                    }
                });
    }

//    getPostContent
    public StorageReference getPostContentRef() {
        // Path of the first content file. It uses getId, so it needs a post whose id is set.
        // Upload names files content, content2, content3 and so on.
        return FirebaseStorage.getInstance().getReference()
                .child("posts/" + getId() + "/public/content");
    }

    /**
     * Second content file, matching the "content2" name given to the second upload.
     */
    public StorageReference getPost2ndContentRef() {
        return FirebaseStorage.getInstance().getReference()
                .child("posts/" + getId() + "/public/content2");
    }

    /**
     * Third content file, matching the "content3" name given to the third upload.
     */
    public StorageReference getPost3ndContentRef() {
        return FirebaseStorage.getInstance().getReference()
                .child("posts/" + getId() + "/public/content3");
    }

    /**
     * Same path as getPostContentRef, but built from an id argument so it can be used before or
     * apart from the mapped id.
     */
    private static StorageReference getPostImageRef(String postId) {
        return FirebaseStorage.getInstance().getReference()
                .child("posts/" + postId + "/public/content");
    }

    /**
     * Cover file path. uploadCoverImage writes the cover under private/cover, while this reads
     * public/cover.
     */
    private static StorageReference getPostCoverImageRef(String postId) {
        return FirebaseStorage.getInstance().getReference()
                .child("posts/" + postId + "/public/cover");
    }

    /**
     * Loads one page of a user's posts, then listens for edits to those posts. The limit applies
     * to each type query separately. With limit 10 and types AUDIO and TEXT, up to 20 posts can be
     * returned, grouped by type rather than merged by date.
     */
    static public ListenerRegistration getUsersPosts(final String userId, final @Nullable DocumentSnapshot startSnapshot,
                                     final @Nullable DocumentSnapshot endSnapshot, final int limit,
                                     final List<PostType.PostContentType> postContentTypes,
                                     final PostQueryUpdateListener<List<Post>> eventList) {

        // Firestore leaves out documents that lack createdAt when ordering on it. Combining the
        // userId and postType.type equality filters with this ordering needs a composite index.
        Query baseQuery = FirebaseFirestore.getInstance()
                .collection("posts")
                .whereEqualTo("userId", userId)
                .limit(limit)
                .orderBy("createdAt", Query.Direction.DESCENDING);

        // Keyed by id in insertion order. The list follows the type query order AUDIO, VIDEO,
        // IMAGE, TEXT, newest first within each type. A repeated id keeps its first position but
        // takes the later value.
        final LinkedHashMap<String, Post> returnPosts = new LinkedHashMap<>();
        // The live listeners below, added once the first load has arrived. The returned
        // registration removes them.
        final List<ListenerRegistration> registrations = new ArrayList<>();
        // Iterates the list at the time remove is called. Calling it before the initial load
        // completes removes nothing, and the listeners added afterwards stay attached.
        final ListenerRegistration registration = () -> {
            for (ListenerRegistration each : registrations) each.remove();
        };

        List<Task<QuerySnapshot>> postTasks = new ArrayList<>();

        // The cursor must be a snapshot from this same ordering, such as getThisDocumentSnapshot
        // of the last post of the previous page.
        if(startSnapshot != null) {
            baseQuery = baseQuery.startAfter(startSnapshot);
        }

        // endBefore stops the window before the given document, which lets a caller bound a page
        // from both ends.
        if(endSnapshot != null) {
            baseQuery = baseQuery.endBefore(endSnapshot);
        }

        // Each type gets its own equality query on postType.type using the enum name. Every
        // failing query reports through Failure on its own.
        if(postContentTypes.contains(PostType.PostContentType.AUDIO))  {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.AUDIO.name())
                            .get().addOnFailureListener(eventList::Failure)
            );

        }

        if(postContentTypes.contains(PostType.PostContentType.VIDEO))  {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.VIDEO.name())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        if(postContentTypes.contains(PostType.PostContentType.IMAGE))   {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.IMAGE.name())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        if(postContentTypes.contains(PostType.PostContentType.TEXT)) {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.TEXT.name())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }


        // There is no return here. whenAllSuccess of an empty list still succeeds with an empty
        // result, so postsAdded receives an empty list again and no listeners are registered.
        if(postTasks.isEmpty())
            eventList.postsAdded(Collections.emptyList());

        // A final copy is needed because baseQuery was reassigned above and the anonymous class
        // below can only capture effectively final locals.
        Query finalBaseQuery = baseQuery;
        // The success listener runs only when every type query succeeded. Its results arrive in
        // the same order the tasks were added.
        Tasks.whenAllSuccess(postTasks).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
            @Override
            public void onSuccess(List<Object> objects) {

                for(Object object : objects) {
                    QuerySnapshot snapshot = (QuerySnapshot) object;
                    // toObjects and getDocuments list the documents in the same order, so
                    // postIndex pairs each post with its own snapshot.
                    List<Post> posts = snapshot.toObjects(Post.class);
                    int postIndex = 0;
                    for(Post post : posts) {
                        post.setThisDocumentSnapshot(snapshot.getDocuments().get(postIndex));
                        // post.id comes from the document's "id" field, so the Storage paths
                        // depend on that field having been written, as toMap does on upload.
                        post.setImageReference(getPostImageRef(post.id));
                        post.setPostCoverImage(getPostCoverImageRef(post.id));

                        // These lookups are not awaited. postsAdded below hands out the same
                        // objects, whose user and like state are filled in when the lookups
                        // return.
                        User.getUser(post.getUserId(), new onSucFail<User, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                eventList.Failure(e);
                            }

                            @Override
                            public void Success(User res) {
                                post.setUser(res);
                            }
                        });

                        Like.didUserLikePost(post.id, new onSucFail<Boolean, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                eventList.Failure(e);
                            }

                            @Override
                            public void Success(Boolean value) {
                                post.setUsersLike(value);
                            }
                        });

                        postIndex++;
                        // Putting the post after its lookups have started is harmless, since they
                        // fill in the same object whenever they finish.
                        returnPosts.put(post.getId(), post);
                    }

                }

                // A copy of the map values, so later replacements in returnPosts do not change the
                // list the caller already holds.
                eventList.postsAdded(new ArrayList<>(returnPosts.values()));

                // One listener instance is shared by every type query. All of them read and update
                // the same returnPosts map.
                final EventListener<QuerySnapshot> postListener = new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {

                        // Reported without a return; the loop below is skipped when value is null.
                        if (e != null) {
                            eventList.Failure(e);
                        }

                        if(value != null) {
                            // The first event of each new listener lists every document in the
                            // window as ADDED, and the MODIFIED check below skips all of them.
                            for (DocumentChange change : value.getDocumentChanges()) {
                                Post post = change.getDocument().toObject(Post.class);
                                // Only MODIFIED is handled, and only for posts already loaded.
                                // New or removed posts in the window, and later edits of posts
                                // that entered it after the load, do not reach the caller through
                                // this listener.
                                if (change.getType() == DocumentChange.Type.MODIFIED
                                        && returnPosts.containsKey(post.getId())) {
                                    // The fresh post is held as the reference and the stored copy
                                    // is passed as the argument. The checks are inequality tests,
                                    // so the direction does not change their results.
                                    PostUpdateObject updateObject = new PostUpdateObject();
                                    updateObject.setPost(post);

                                    if (updateObject.likesUpdated(returnPosts.get(post.getId()))) {
                                        eventList.likeUpdated(post.getId(), post.getLikes(), post);
                                    }

                                    if (updateObject.donationAmountUpdated(returnPosts.get(post.getId()))) {
                                        eventList.donaitonAmountUpdated(post.getId(), post.getDonationAmount(), post);
                                    }

                                    if (updateObject.contentUpdated(returnPosts.get(post.getId()))) {
                                        eventList.contentUpdated(post.getId(), post.getContentMD5Hash(), post);
                                    }

                                    // The second argument passed to commentsUpdated is the content
                                    // hash, the same value contentUpdated receives, not the
                                    // comment count.
                                    if (!updateObject.getPost().getNumComments().equals(returnPosts.get(post.getId()).getNumComments())) {
                                        eventList.commentsUpdated(post.getId(), post.getContentMD5Hash(), post);
                                    }

                                    // The modified copy replaces the loaded one, so the next
                                    // change is compared with this version, and it is sent.
                                    returnPosts.put(post.getId(), post);
                                    // Sent for every modified loaded post, even when none of the
                                    // four checks matched. This copy comes straight from the
                                    // change, so its user, like state, Storage references and
                                    // snapshot are unset.
                                    eventList.postUpdated(post);
                                }
                            }
                        }

                    }
                };

                // Registers one listener per type, using the same bounds as the initial load. The
                // returned registration removes them.
                if(postContentTypes.contains(PostType.PostContentType.AUDIO))  {
                    // Uses finalBaseQuery with the same cursors and limit as the initial load, so
                    // each listener watches the same window per type.
                    registrations.add(finalBaseQuery.whereEqualTo("postType.type", PostType.PostContentType.AUDIO.name())
                            .addSnapshotListener(postListener));

                }

                if(postContentTypes.contains(PostType.PostContentType.VIDEO))  {
                    registrations.add(finalBaseQuery.whereEqualTo("postType.type", PostType.PostContentType.VIDEO.name())
                            .addSnapshotListener(postListener));

                }

                if(postContentTypes.contains(PostType.PostContentType.IMAGE))   {
                    registrations.add(finalBaseQuery.whereEqualTo("postType.type", PostType.PostContentType.IMAGE.name())
                            .addSnapshotListener(postListener));
                }

                if(postContentTypes.contains(PostType.PostContentType.TEXT)) {
                    registrations.add(finalBaseQuery.whereEqualTo("postType.type", PostType.PostContentType.TEXT.name())
                            .addSnapshotListener(postListener));
                }

            }
        });

        // Returned at once, before the load completes.
        return registration;
    }

    /**
     * Get paginated posts from firestore
     *
     * @param startSnapshot    start snapshot reference after which to query
     * @param endSnapshot      end snapshot reference  before which to query
     * @param limit            max number of posts to return
     * @param postContentTypes types of posts to return
     * @param eventList        listener for added and updated posts and failures
     */
    static public ListenerRegistration getPostsMainFeed(final @Nullable DocumentSnapshot startSnapshot,
                                        final @Nullable DocumentSnapshot endSnapshot, final int limit,
                                        final List<PostType.PostContentType> postContentTypes,
                                        final PostQueryUpdateListener<List<Post>> eventList) {

        // Same flow as the live per-user method, without the userId filter, over the whole posts
        // collection.
        Query baseQuery = FirebaseFirestore.getInstance()
                .collection("posts")
                .limit(limit)
                .orderBy("createdAt", Query.Direction.DESCENDING);

        if(startSnapshot != null) {
            baseQuery = baseQuery.startAfter(startSnapshot);
        }

        if(endSnapshot != null) {
            baseQuery = baseQuery.endBefore(endSnapshot);
        }

        // Insertion-ordered and keyed by id, as in the per-user variant. The listener replaces
        // entries here so later changes compare with the newest copy.
        final LinkedHashMap<String, Post> returnPosts = new LinkedHashMap<>();
        // The live listeners below, added once the first load has arrived. The returned
        // registration removes them.
        final List<ListenerRegistration> registrations = new ArrayList<>();
        final ListenerRegistration registration = () -> {
            for (ListenerRegistration each : registrations) each.remove();
        };
        // One get task per requested type, awaited together below.
        final List<Task<QuerySnapshot>> postTasks = new ArrayList<>();

        // The initial queries match on toString() while the listeners below match on name(). They
        // select the same posts only while those two strings agree.
        if(postContentTypes.contains(PostType.PostContentType.AUDIO))  {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.AUDIO.toString())
                            .get().addOnFailureListener(eventList::Failure)
            );

        }

        if(postContentTypes.contains(PostType.PostContentType.VIDEO))  {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.VIDEO.toString())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        if(postContentTypes.contains(PostType.PostContentType.IMAGE))   {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.IMAGE.toString())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        if(postContentTypes.contains(PostType.PostContentType.TEXT)) {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.TEXT.toString())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        // Returns early, so no load runs and no listeners are added. The returned registration
        // then removes nothing.
        if(postTasks.isEmpty()) {
            eventList.postsAdded(Collections.<Post>emptyList());
            return registration;
        }
        // Effectively final copy of the reassigned query, captured by the listeners registered
        // inside the success callback.
        Query finalBaseQuery = baseQuery;
        // Runs only if every type query succeeds. A single failing query leaves the caller with
        // Failure and no postsAdded.
        Tasks.whenAllSuccess(postTasks).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
            @Override
            public void onSuccess(List<Object> objects) {

                for(Object object : objects) {
                    QuerySnapshot snapshot = (QuerySnapshot) object;
                    List<Post> posts = snapshot.toObjects(Post.class);
                    int postIndex = 0;
                    for(Post post : posts) {
                        // postIndex keeps each post paired with the document it was mapped from,
                        // so it can serve as a later paging cursor.
                        post.setThisDocumentSnapshot(snapshot.getDocuments().get(postIndex));
                        post.setImageReference(getPostImageRef(post.id));
                        post.setPostCoverImage(getPostCoverImageRef(post.id));

                        User.getUser(post.getUserId(), new onSucFail<User, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                eventList.Failure(e);
                            }

                            @Override
                            public void Success(User res) {
                                post.setUser(res);
                            }
                        });

                        Like.didUserLikePost(post.id, new onSucFail<Boolean, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                eventList.Failure(e);
                            }

                            @Override
                            public void Success(Boolean value) {
                                post.setUsersLike(value);
                            }
                        });

                        postIndex++;
                        // post.id and getId() read the same field. The map key matches the change
                        // document ids used by the listener check below.
                        returnPosts.put(post.id, post);
                    }

                }

                // Called before the user and like lookups above have returned.
                eventList.postsAdded(new ArrayList<>(returnPosts.values()));

                // Shared by all type listeners. Each event may hold changes for several posts.
                final EventListener<QuerySnapshot> postListener = new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {

                        if (e != null) {
                            eventList.Failure(e);
                        }

                        if(value != null) {
                            for (DocumentChange change : value.getDocumentChanges()) {
                                // The document is mapped only for MODIFIED changes of loaded
                                // posts. ADDED and REMOVED entries, and posts that entered the
                                // window after the load, are skipped without parsing.
                                if (change.getType() == DocumentChange.Type.MODIFIED
                                        && returnPosts.containsKey(change.getDocument().getId())) {
                                    // Mapped only after the id check, so the stored copy is
                                    // guaranteed to exist for the comparisons below.
                                    Post post = change.getDocument().toObject(Post.class);
                                    PostUpdateObject updateObject = new PostUpdateObject();
                                    updateObject.setPost(post);

                                    if (updateObject.likesUpdated(returnPosts.get(post.getId()))) {
                                        eventList.likeUpdated(post.getId(), post.getLikes(), post);
                                    }

                                    if (updateObject.donationAmountUpdated(returnPosts.get(post.getId()))) {
                                        eventList.donaitonAmountUpdated(post.getId(), post.getDonationAmount(), post);
                                    }

                                    if (updateObject.contentUpdated(returnPosts.get(post.getId()))) {
                                        eventList.contentUpdated(post.getId(), post.getContentMD5Hash(), post);
                                    }

                                    // Integer values are compared with equals. For example, 2
                                    // comments stored and 3 now reports commentsUpdated.
                                    if (
                                            !updateObject.getPost().getNumComments().equals(
                                                    returnPosts.get(post.getId()).getNumComments())) {
                                        eventList.commentsUpdated(post.getId(), post.getContentMD5Hash(), post);
                                    }

                                    // Replaces the stored copy so the next change to this post is
                                    // compared with this version.
                                    returnPosts.put(post.getId(), post);
                                    eventList.postUpdated(post);
                                }
                            }
                        }

                    }
                };

                // Listeners are added only after a successful load, which keeps returnPosts filled
                // before any MODIFIED change is checked against it.
                if(postContentTypes.contains(PostType.PostContentType.AUDIO))  {
                    registrations.add(finalBaseQuery.whereEqualTo("postType.type", PostType.PostContentType.AUDIO.name())
                            .addSnapshotListener(postListener));

                }

                if(postContentTypes.contains(PostType.PostContentType.VIDEO))  {
                    registrations.add(finalBaseQuery.whereEqualTo("postType.type", PostType.PostContentType.VIDEO.name())
                            .addSnapshotListener(postListener));

                }

                if(postContentTypes.contains(PostType.PostContentType.IMAGE))   {
                    registrations.add(finalBaseQuery.whereEqualTo("postType.type", PostType.PostContentType.IMAGE.name())
                            .addSnapshotListener(postListener));
                }

                if(postContentTypes.contains(PostType.PostContentType.TEXT)) {
                    registrations.add(finalBaseQuery.whereEqualTo("postType.type", PostType.PostContentType.TEXT.name())
                            .addSnapshotListener(postListener));
                }

            }
        });
        return registration;
    }

    /**
     * Get paginated posts from firestore by user id
     *
     * @param userId        id of user to return posts` for
     * @param startSnapshot snapshot reference to query after
     * @param limit         max number of posts to return
     * @param type          type of posts to return
     * @param callback      on failure exception listener
     */
    static public void getUsersPosts(String userId, DocumentSnapshot startSnapshot, int limit,
                                     PostType.PostContentType type, onSucFail<List<Post>, Exception> callback) {
        // Delegates to the one-shot list overload with a single type. The list gets one query, so
        // up to limit posts return.
        getUsersPosts(userId, startSnapshot, limit, Collections.singletonList(type), callback);
    }

    /**
     * Listens to the newest posts of one user and sends the whole mapped list on every snapshot.
     * The posts carry no document snapshot, so they cannot be used as paging cursors.
     */
    static public void getLatestUserPosts(String userId, String id, int limit,
                                          final onSucFail<List<Post>, Exception> eventList) {

        // No cursor is applied, so every event covers the latest limit posts, newest first.
        Query baseQuery = FirebaseFirestore.getInstance()
                .collection("posts")
                .whereEqualTo("userId", userId)
                .limit(limit)
                .orderBy("createdAt", Query.Direction.DESCENDING);

        // The listener registration is not returned to the caller.
        baseQuery.addSnapshotListener((snapshots, e) -> {

            // On a listen error, snapshots is null, so Success with an empty list follows this
            // Failure.
            if (e != null) {
                Log.w(TAG, "Failed to get retrieve post", e);
                eventList.Failure(e);
            }

            if (snapshots != null) {
                List<Post> posts = snapshots.toObjects(Post.class);
                for (Post post : posts) {
                    // Post does not override equals, so indexOf finds this same object at its loop
                    // position. The set below puts it back where it already is.
                    int indexof = posts.indexOf(post);
                    post.setImageReference(getPostImageRef(post.id));
                    post.setPostCoverImage(getPostCoverImageRef(post.id));

                    // Not awaited; the list below is sent while the like and user lookups may
                    // still be pending.
                    Like.didUserLikePost(post.id, new onSucFail<Boolean, Exception>() {
                        @Override
                        public void Failure(Exception e) {
                            eventList.Failure(e);
                        }

                        @Override
                        public void Success(Boolean value) {
                            post.setUsersLike(value);
                        }
                    });


                    User.getUser(post.getUserId(), new onSucFail<User, Exception>() {
                        @Override
                        public void Failure(Exception e) {
                            eventList.Failure(e);
                        }

                        @Override
                        public void Success(User res) {
                            post.setUser(res);
                        }
                    });

                    posts.set(indexof, post);
                }
                // The list is sent immediately, with user and like state filled in on these
                // objects later.
                eventList.Success(posts);

            } else {
                eventList.Success(Collections.emptyList());
            }
        });
    }


    /**
     * Get paginated posts from firestore
     *
     * @param startSnapshot start snapshot reference after  which o query
     * @param limit         max number of posts to return
     * @param type          type of posts to return
     * @param callback      on failure exception listener
     */
    static public void getPostsMainFeed(DocumentSnapshot startSnapshot, int limit,
                                        PostType.PostContentType type, onSucFail<List<Post>, Exception> callback) {
        // Delegates to the list overload with one type, so the result holds at most limit posts.
        getPostsMainFeed(startSnapshot, limit, Collections.singletonList(type), callback);
    }

    /**
     * Get paginated posts from firestore
     *
     * @param startSnapshot start snapshot reference after  which o query
     * @param limit         max number of posts to return
     * @param types         types of posts to return
     * @param eventList     on success posts and on failure exception listener
     */
    static public void getPostsMainFeed(final @Nullable DocumentSnapshot startSnapshot,
                                        final int limit, final List<PostType.PostContentType> types,
                                        final onSucFail<List<Post>, Exception> eventList) {

        // One-shot feed page. It supports only a start cursor, so a page runs from after
        // startSnapshot for up to limit posts per type.
        Query baseQuery = FirebaseFirestore.getInstance()
                .collection("posts")
                .limit(limit)
                .orderBy("createdAt", Query.Direction.DESCENDING);

        if(startSnapshot != null) {
            baseQuery = baseQuery.startAfter(startSnapshot);
        }

        // A plain list with no de-duplication. Results of each type query are appended in type
        // order.
        final List<Post> returnPosts = new ArrayList<>();
        List<Task<QuerySnapshot>> postTasks = new ArrayList<>();

        // Type values are matched with toString(), as in the live feed's initial load.
        if(types.contains(PostType.PostContentType.AUDIO))  {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.AUDIO.toString())
                            .get().addOnFailureListener(eventList::Failure)
            );

        }

        if(types.contains(PostType.PostContentType.VIDEO))  {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.VIDEO.toString())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        if(types.contains(PostType.PostContentType.IMAGE))   {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.IMAGE.toString())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        if(types.contains(PostType.PostContentType.TEXT)) {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.TEXT.toString())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        // Returns early so the caller gets exactly one empty Success when no type was requested.
        if(postTasks.isEmpty()) {
            eventList.Success(Collections.<Post>emptyList());
            return;
        }


        // If any type query fails, the caller gets Failure from that task and no Success.
        Tasks.whenAllSuccess(postTasks).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
            @Override
            public void onSuccess(List<Object> objects) {

                for(Object object : objects) {
                    QuerySnapshot snapshot = (QuerySnapshot) object;
                    List<Post> posts = snapshot.toObjects(Post.class);

                    int postIndex = 0;
                    for(Post post : posts) {
                        // Pairs each post with its document snapshot by position, so the last post
                        // can start the next page.
                        post.setThisDocumentSnapshot(snapshot.getDocuments().get(postIndex));
                        post.setImageReference(getPostImageRef(post.id));
                        post.setPostCoverImage(getPostCoverImageRef(post.id));

                        // The user lookup is not awaited before Success below.
                        User.getUser(post.getUserId(), new onSucFail<User, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                eventList.Failure(e);
                            }

                            @Override
                            public void Success(User res) {
                                post.setUser(res);
                            }
                        });

                        Like.didUserLikePost(post.id, new onSucFail<Boolean, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                eventList.Failure(e);
                            }

                            @Override
                            public void Success(Boolean value) {
                                post.setUsersLike(value);
                            }
                        });

                        postIndex++;
                    }
                    // The whole type's results are appended after its posts have been prepared.
                    returnPosts.addAll(posts);
                }

                // Sent once with all types joined, possibly before the user and like lookups
                // finish.
                eventList.Success(returnPosts);

            }
        });
    }

    /**
     * One-shot page of one user's posts for the given types, with the same per-type query shape as
     * the live per-user method.
     */
    static public void getUsersPosts(String userId, @Nullable DocumentSnapshot startSnapshot, int limit,
                                     List<PostType.PostContentType> types, final onSucFail<List<Post>, Exception> eventList) {

        Query baseQuery = FirebaseFirestore.getInstance()
                .collection("posts")
                .whereEqualTo("userId", userId)
                .limit(limit)
                .orderBy("createdAt", Query.Direction.DESCENDING);

        final List<Post> returnPosts = new ArrayList<>();
        List<Task<QuerySnapshot>> postTasks = new ArrayList<>();

        // Only a start cursor is supported here.
        if(startSnapshot != null) {
            baseQuery = baseQuery.startAfter(startSnapshot);
        }

        if(types.contains(PostType.PostContentType.AUDIO))  {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.AUDIO.name())
                            .get().addOnFailureListener(eventList::Failure)
            );

        }

        if(types.contains(PostType.PostContentType.VIDEO))  {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.VIDEO.name())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        if(types.contains(PostType.PostContentType.IMAGE))   {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.IMAGE.name())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        if(types.contains(PostType.PostContentType.TEXT)) {
            postTasks.add(
                    baseQuery.whereEqualTo("postType.type", PostType.PostContentType.TEXT.name())
                            .get().addOnFailureListener(eventList::Failure)
            );
        }

        // There is no return here. whenAllSuccess on the empty list also succeeds, so Success is
        // sent a second time with an empty list.
        if(postTasks.isEmpty()) {
            eventList.Success(Collections.<Post>emptyList());
        }


        Tasks.whenAllSuccess(postTasks).addOnSuccessListener(new OnSuccessListener<List<Object>>() {
            @Override
            public void onSuccess(List<Object> objects) {

                for(Object object : objects) {
                    QuerySnapshot snapshot = (QuerySnapshot) object;
                    // Each type's results are mapped and prepared the same way as in the feed
                    // overload.
                    List<Post> posts = snapshot.toObjects(Post.class);

                    int postIndex = 0;
                    for(Post post : posts) {
                        post.setThisDocumentSnapshot(snapshot.getDocuments().get(postIndex));
                        post.setImageReference(getPostImageRef(post.id));
                        post.setPostCoverImage(getPostCoverImageRef(post.id));

                        User.getUser(post.getUserId(), new onSucFail<User, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                eventList.Failure(e);
                            }

                            @Override
                            public void Success(User res) {
                                post.setUser(res);
                            }
                        });

                        Like.didUserLikePost(post.id, new onSucFail<Boolean, Exception>() {
                            @Override
                            public void Failure(Exception e) {
                                eventList.Failure(e);
                            }

                            @Override
                            public void Success(Boolean value) {
                                post.setUsersLike(value);
                            }
                        });

                        postIndex++;
                    }
                    // Appended in type order AUDIO, VIDEO, IMAGE, TEXT; results are not re-sorted
                    // by createdAt.
                    returnPosts.addAll(posts);
                }

                // Sent once all type queries succeed, before the user and like lookups finish.
                eventList.Success(returnPosts);

            }
        });
    }

    //    Post upload
    public static void uploadCoverImage(Context context, Uri imagePath, String postId,
                                        final onSucFail<String, Exception> eventList) {
        // Uploads a cover file to posts/<postId>/private/cover. Success receives the upload
        // snapshot's toString text, not a download link.
        final FirebaseStorage storage = FirebaseStorage.getInstance();

        StorageReference storageRef = storage.getReference();

        // Create file metadata including the content type
        String contentType = IdentityConverter.getMimeType(imagePath, context);
        // The owner metadata is read from home_activity.cUser, so a current user must be set
        // before this call.
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType(contentType)
                .setCustomMetadata("owner", home_activity.cUser.getId())
                .build();

        storageRef.child("posts").child(postId).child("private").child("cover").putFile(imagePath, metadata)
                .addOnFailureListener(eventList::Failure)
                .addOnSuccessListener(s -> eventList.Success(s.toString()));
    }

    /**
     * Creates a post id and writes the post fields to "posts_pending". Once that write succeeds,
     * it uploads each URI as a content file and starts the cover upload. Success or Failure comes
     * from the waiting thread or the failure listeners.
     */
    public static void uploadPost(final Context context, final String title, final String content,
                                  final Integer likeGoal,
                                  final Integer donationGoal, final PostType type, final List<Uri> uriList,
                                  final onSucFail<String, Exception> eventList) {

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // document() with no path only generates a new random id locally and writes nothing.
        final String postId = firestore.collection("posts").document().getId(); // get a new empty post reference

        Post mPost = new Post();

//       Set params
        mPost.setId(postId);
        // Requires home_activity.cUser to be set, as the metadata below does.
        mPost.setUserId(home_activity.cUser.getId());
        mPost.setContent(content);
        mPost.setLikeGoal(likeGoal);
        mPost.setTitle(title);
        mPost.setDonationGoal(donationGoal);
        // postType must be non-null, since toMap calls postType.toMap().
        mPost.setPostType(type);

        // Counts down once for the pending write and once per successful upload. A failure never
        // counts down; it is reported at once and the waiting thread then sends nothing.
        final CountDownLatch countDownLatch = new CountDownLatch(1 + (uriList == null ? 0 : uriList.size()));
        // Set by the first failure listener that fires, so later failure listeners and the timeout
        // path skip their own reports.
        final AtomicBoolean failed = new AtomicBoolean();

        // The document goes to "posts_pending", not "posts". Example: two URIs give a latch count
        // of 3, one for this write and one per upload.
        firestore.collection("posts_pending")
                .document(postId).set(mPost.toMap())
                .addOnSuccessListener(aVoid -> {
                    // Counting down for the write first means the latch reaches zero only after
                    // both the write and every upload have succeeded.
                    countDownLatch.countDown();
                    // Uploads begin only after the pending write has succeeded.
                    if (uriList != null && !uriList.isEmpty()) {
                        final FirebaseStorage storage = FirebaseStorage.getInstance();
                        StorageReference storageRef = storage.getReference();
                        // Names files by position: with three URIs they become content, content2
                        // and content3, matching the three content getters.
                        int iter = 1;
                        for (Uri imagePath : uriList) {
                            String contentType = IdentityConverter.getMimeType(imagePath, context);
                            Uri mImagePath = imagePath;
                            // For images, the upload source is swapped for the resized and
                            // compressed copy produced by FileUtil. Other types upload the
                            // original URI.
                            if(contentType.startsWith("image")) {
                                try {
                                    mImagePath = Uri.fromFile(new File(FileUtil.resizeAndCompressImageBeforeSend(
                                            context, imagePath, new File(imagePath.toString()).getName())));

                                } catch (IOException e) {
                                    // Failure is reported, but the loop continues and uploads the
                                    // original URI, because mImagePath keeps its first value. The
                                    // failed flag is not set here.
                                    eventList.Failure(e);
                                    e.printStackTrace();
                                }
                            }

                            StorageMetadata metadata = new StorageMetadata.Builder()
                                    .setContentType(contentType)
                                    .setCustomMetadata("owner", home_activity.cUser.getId())
                                    .build();

                            // The first file has no number suffix: iter 1 gives "content" and iter
                            // 2 gives "content2".
                            String fileName = "content" + (iter > 1 ? iter:"");
                            storageRef.child("posts").child(postId).child("private").child(fileName)
                                    .putFile(mImagePath, metadata)
                                    .addOnFailureListener(e -> {

                                        Log.d(TAG, "Unable to upload post image", e);
                                        // getAndSet ensures that only the first upload or write
                                        // failure seen by these listeners reaches the caller.
                                        if (!failed.getAndSet(true)) eventList.Failure(e);
                                    }).addOnSuccessListener(taskSnapshot -> countDownLatch.countDown());


                            iter++;
                        }
                    }

                    // The cover comes from AudioRecordFragment's static imagePath. It is not
                    // counted in the latch and its callbacks are empty, so Success does not wait
                    // for it and its failures are not reported.
                    if(AudioRecordFragment.imagePath != null) {
                        uploadCoverImage(context, AudioRecordFragment.imagePath, postId,
                                new onSucFail<String, Exception>() {
                                    @Override
                                    public void Failure(Exception e) {

                                    }

                                    @Override
                                    public void Success(String res) {

                                    }
                                });
                    }

                }).addOnFailureListener(e -> {
                    // A failed pending write never counts down, so no uploads run and the waiting
                    // thread reports nothing more.
                    if (!failed.getAndSet(true)) eventList.Failure(e);
                });

        // Waits off the main thread so the latch can block. Success is sent once the pending write
        // and every upload have succeeded; after one minute without that, Failure is sent instead,
        // unless a failure was already reported.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean stored = false;
                try {
                    // await returns true when the count reaches zero and false after one minute.
                    stored = countDownLatch.await(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    // Setting failed first keeps the timeout branch below from sending a second
                    // Failure.
                    failed.set(true);
                    eventList.Failure(e);
                }
                // Prepares a Looper on this background thread so callback code that needs one,
                // such as creating a Handler, can run. Looper.loop is not called.
                Looper.prepare();
                // Both callbacks here run on this background thread, not on the main thread.
                if (stored) {
                    eventList.Success(postId);
                } else if (!failed.getAndSet(true)) {
                    eventList.Failure(new TimeoutException("Post upload timed out"));
                }

            }
        }).start();

    }

    /**
     * Same as the full overload with no like goal; null is passed for likeGoal.
     */
    public static void uploadPost(final Context context, final String title, final String content,
                                  final Integer donationGoal, final PostType type,
                                  final List<Uri> uriList,
                                  final onSucFail<String, Exception> eventList) {
        uploadPost(context, title, content, null, donationGoal, type, uriList, eventList);
    }

    @Exclude
    public Map<String, Object> toMap() {
        // Only these eight keys are written on upload. likes, numComments, createdAt,
        // contentMD5Hash and donationAmount are left for other code to set.
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("content", content);
        result.put("title", title);
        result.put("tagIds", tagIds);
        // The queries filter on the nested field postType.type inside this map.
        result.put("postType", postType.toMap());
        result.put("donationGoal", donationGoal);
        result.put("likeGoal", likeGoal);
        result.put("userId", userId);

        return result;
    }

    public void setPostCoverImage(StorageReference postCoverImageRef) {
        this.postCoverImage = postCoverImageRef;
    }

    public StorageReference getPostCoverImage() {
        return this.postCoverImage;
    }

    public void setUsersLike(Boolean like) {
        this.mLike = like;
    }

    /**
     * A post whose like lookup has not returned, or failed, reads as not liked.
     */
    public boolean isUsersLike() {
        return mLike == null ? false : mLike;
    }


    /**
     * Null on posts built by uploadPost or mapped inside the list listeners, since only the read
     * methods attach it.
     */
    public StorageReference getImageReference() {
        return imageReference;
    }

    /**
     * Built from getId on each call, so the post's id must be set.
     */
    public StorageReference getSmallThumbImageReference() {
        return FirebaseStorage.getInstance().getReference()
                .child("posts/" + getId() + "/public/thumb:small@content");
    }

    public StorageReference getLargeThumbImageReference() {
        return FirebaseStorage.getInstance().getReference()
                .child("posts/" + getId() + "/public/thumb:large@content");
    }

    public void setImageReference(StorageReference imageReference) {
        this.imageReference = imageReference;
    }

    /**
     * Null until User.getUser succeeds for this post.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getLikes(){
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    /**
     * Boxes the int so callers can compare values with equals.
     */
    public Integer getNumComments() {
        return numComments;
    }

    /**
     * Example: 0 gives "No Comments", 3 gives "View all 3 comments...", and 1 gives "View all 1
     * comments...".
     */
    public String getCommentString() {
        if (numComments == 0) {
            return "No Comments";
        } else {
            return "View all " + numComments + " comments...";
        }
    }

    /**
     * Set only through document mapping. toMap does not write it, so a new upload has no createdAt
     * from this class.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    // donate function

    public int getDonationAmount(){
        // Unboxes donationAmount, which starts at 0 for posts built in code.
        return donationAmount;
    }

    public void setDonationAmount(int donationAmount) {
        this.donationAmount = donationAmount;
    }

    public @Nullable Integer getDonationGoal() {
        return donationGoal;
    }

    public @Nullable
    Integer getLikeGoal() {
        return likeGoal;
    }

    public void setLikeGoal(@Nullable Integer likeGoal) {
        this.likeGoal = likeGoal;
    }

//    Ids and content
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Used by uploadPost before toMap.
     */
    private void setUserId(String userId) {
        this.userId = userId;
    }

    private void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void setContent(String content) {
        this.content = content;
    }


    private void setDonationGoal(Integer donationGoal) {
        this.donationGoal = donationGoal;
    }


    private void setPostType(PostType type) {
        this.postType = type;
    }

    /**
     * Read by toMap, which needs a non-null value.
     */
    public PostType getPostType() {
        return this.postType;
    }


    /**
     * Decodes the image, crops it to a centred square and writes it as PNG to a new file in the
     * app cache. It returns null on any exception.
     */
    private static File saveTempImage(Context context, Uri imagePath, Integer MOBILE_IMAGE_QUALITY) {
        File cacheDir = context.getCacheDir();
        File newImage;
        try {
            // createTempFile adds a unique middle part between the "post" prefix and the "_item"
            // suffix, so repeated calls do not overwrite each other.
            newImage = File.createTempFile("post", "_" + "item", cacheDir);
            OutputStream fOut = new FileOutputStream(newImage);
            Bitmap bitmap = MediaStore.Images.Media
                    .getBitmap(context.getContentResolver(), imagePath);
            // For PNG, Bitmap.compress ignores the quality value, so 85 has no effect on the
            // output.
            cropBitmap(bitmap).compress(Bitmap.CompressFormat.PNG, 85, fOut);
            fOut.close();
            return newImage;

        } catch (Exception e) {
            Log.e(TAG, "Unable to save temp file", e.getCause());
            e.printStackTrace();

        }

        return null;
    }



    /**
     * extractThumbnail scales and centre-crops to the requested size. A 1200x800 bitmap gives an
     * 800x800 result, with 200 px cut from each side of the width.
     */
    private static Bitmap cropBitmap(Bitmap bitmap) {
        int dimension = getSquareCropDimensionForBitmap(bitmap);
        return ThumbnailUtils
                .extractThumbnail(bitmap, dimension, dimension);
    }

    /**
     * The shorter side, so the square fits inside the bitmap without scaling up.
     */
    private static int getSquareCropDimensionForBitmap(Bitmap bitmap) {
        return Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    public String getContentMD5Hash() {
        return contentMD5Hash;
    }

    public void setContentMD5Hash(String contentMD5Hash) {
        this.contentMD5Hash = contentMD5Hash;
    }

    /**
     * Used by callers as the startSnapshot or endSnapshot cursor for the next page.
     */
    public DocumentSnapshot getThisDocumentSnapshot() {
        return thisDocumentSnapshot;
    }

    public void setThisDocumentSnapshot(DocumentSnapshot thisDocumentSnapshot) {
        this.thisDocumentSnapshot = thisDocumentSnapshot;
    }

    /**
     * Holds one Post as the reference for the field checks. The single-post listener keeps the
     * last delivered post here. The list listeners hold the fresh post and pass the stored copy as
     * the argument.
     */
    private static class PostUpdateObject {
        Post post;

        /**
         * False until the first post is stored, which marks the first event of a single-post
         * listener.
         */
        public boolean previousPostExzist() {
            return post != null;
        }

        /**
         * Both getters return int, so != compares values.
         */
        public boolean likesUpdated(Post post) {
            return this.post.getLikes() != post.getLikes();
        }


        /**
         * getDonationAmount returns int, so this compares values even though the field is an
         * Integer.
         */
        public boolean donationAmountUpdated(Post post) {
            return this.post.getDonationAmount() != post.getDonationAmount();
        }

        /**
         * equals is called on the held post's hash and given the argument's hash.
         */
        public boolean contentUpdated(Post post) {
            return !this.post.getContentMD5Hash().equals(post.getContentMD5Hash());
        }

        public Post getPost() {
            return post;
        }

        public void setPost(Post post) {
            this.post = post;
        }
    }


}
