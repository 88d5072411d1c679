package com.zenvozo.android.models.user;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.IgnoreExtraProperties;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenvozo.android.util.IdentityConverter;
import com.zenvozo.android.util.onSucFail;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unknown stored fields are ignored when mapping a document to a User, so extra keys do not make
 * toObject fail.
 */
@IgnoreExtraProperties
public class User {

    private static final String TAG = "User Middleware";
    private String promoTitle;
    private String firstName;
    private String lastName;
    private String username;
    private String email;
    private Integer followers;
    private Integer donors;
    private Integer sponsors;
    private Date createdAt;
    private String id;
    private boolean isCertified;

    /**
     * The boolean field is autoboxed here, so this getter never returns null.
     */
    public Boolean isCertified(){
        return isCertified;
    }

    /// <summary>
    ///     First it creates a user authentication account with email and password
    /// </summary>
    /// <param name="user">User model includes (firstname lastname etc..).</param>
    /// <param name="pass">User Password sent to fire base to create user account</param>
    /// <param name="event">Event return interface</param>

    public static void createUser(User user, String pass, onSucFail<String, Exception> event) {
        // Steps run in a fixed order: create the auth account, store the profile document keyed by
        // the new uid, then sign in. If a later step fails, the auth account already exists and
        // only event.Failure is called.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(user.getEmail(), pass)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult authResult) {
                        // The uid must be set before setUserExtraData, because that call uses
                        // getId() as the document name.
                        user.setUid(authResult.getUser().getUid());
                        User.setUserExtraData(user, new onSucFail<String, Exception>() {
                            @Override
                            public void Failure(Exception err) {
                                event.Failure(err);
                            }

                            @Override
                            public void Success(String descriptor) {
                                // The sign-in is checked against the email pattern again, so an
                                // address accepted by account creation but rejected by
                                // Patterns.EMAIL_ADDRESS reaches Failure here.
                                User.loginUser(user.getEmail(), pass, new onSucFail<String, Exception>() {
                                    @Override
                                    public void Failure(Exception err) {
                                        event.Failure(err);
                                    }

                                    @Override
                                    public void Success(String desc) {
                                        event.Success("Successfully Created user");
                                    }
                                });
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception err) {
                event.Failure(err);
            }
        });
    }

    /// <summary>
    ///     Gets current user login providers that user is linked to
    /// </summary>
    /// <param name="callback">Returns list of providers currently linked to user account</param>

    public static void getCurrentUserLoginProviders(onSucFail<List<LoginProvider>, Exception> callback) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            List<LoginProvider> providers = new ArrayList<>();
            // Providers other than these three are skipped. The list can therefore be empty for a
            // signed-in user, and an empty list still goes to Success.
            for (final UserInfo provider : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                if ("twitter.com".equals(provider.getProviderId()))
                    providers.add(LoginProvider.TWITTER);
                else if ("facebook.com".equals(provider.getProviderId()))
                    providers.add(LoginProvider.FACEBOOK);
                else if ("password".equals(provider.getProviderId()))
                    providers.add(LoginProvider.EMAIL);
            }

            callback.Success(providers);
        } else {
            callback.Failure(new Exception("No Currently logged in user"));
        }
    }

    /// <summary>
    ///     Update user profile picture in fire base using URI to the file
    /// </summary>
    /// <param name="localContext">Current local Context</param>
    /// <param name="uid">User uid</param>
    /// <param name="fullImageUri">Uri url file location form local cache</param>
    /// <param name="eventListener">Returns data from server upload after successful upload</param>

    public static void uploadProfilePhoto(Context localContext, String uid, Uri fullImageUri,
                                          onSucFail<UploadTask.TaskSnapshot, Exception> eventListener) {
        // The path must match getUserImageRef, because readers rebuild the reference from the uid
        // alone. Uploading again to the same path replaces the previous picture.
        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("users/" + uid + "/profilePicture");
        // The content type is taken from the local file, so the stored object carries the MIME
        // type of what was picked.
        String contentType = IdentityConverter.getMimeType(fullImageUri, localContext);
        UploadTask uploadTask = storageRef.putFile(fullImageUri,new StorageMetadata.Builder()
                .setContentType(contentType).build());

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener(eventListener::Failure).addOnSuccessListener(eventListener::Success);
    }

    /// <summary>
    ///     Update user profile banner in fire base using URI to the file
    /// </summary>
    /// <param name="localContext">Current local Context</param>
    /// <param name="uid">User uid</param>
    /// <param name="fullImageUri">Uri url file location form local cache</param>
    /// <param name="eventListener">Returns data from server upload after successful upload</param>

    public static void uploadProfilePromo(Context localContext, String uid, Uri fullImageUri,
                                          onSucFail<UploadTask.TaskSnapshot, Exception> eventListener) {
        // The path must match getUserProfileBannerRef for the same reason.
        StorageReference storageRef = FirebaseStorage.getInstance().getReference().child("users/" + uid + "/profileBanner");
        String contentType = IdentityConverter.getMimeType(fullImageUri, localContext);
        UploadTask uploadTask = storageRef.putFile(fullImageUri, new StorageMetadata.Builder()
                .setContentType(contentType).build());

        // Register observers to listen for when the upload is done or if it fails
        uploadTask.addOnFailureListener(eventListener::Failure).addOnSuccessListener(eventListener::Success);
    }

    /// <summary>
    ///     Creates a document with user ID for fields associated with a user
    /// </summary>
    /// <param name="user">User model includes (firstname lastname etc..).</param>
    /// <param name="onEvent">Event return interface</param>

    public static void setUserExtraData(User user, onSucFail<String, Exception> onEvent) {
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        DocumentReference mDoc = database.collection("users").document(user.getId());
        // Merge writes only the keys in toMap, which are id, promoTitle, firstName, lastName and
        // username. Fields already stored under other keys, such as followers or createdAt, are
        // left as they are.
        mDoc.set(user.toMap(), SetOptions.merge()).addOnSuccessListener(aVoid ->
                onEvent.Success("User Updated")).addOnFailureListener(e -> {
            Log.d("User Middleware", "Unable to update user");
            onEvent.Failure(e);
        });
    }


    /// <summary>
    ///     Log in user with email and password
    /// </summary>
    /// <param name="emailOrUserName">String including users email address</param>
    /// <param name="password">String including users password</param>

    public static void loginUser(String emailOrUserName, String password, onSucFail<String,Exception> event){
        // Only email addresses are accepted even though the parameter allows a username. Anything
        // else fails immediately without contacting Firebase.
        final boolean regexEmails = Patterns.EMAIL_ADDRESS.matcher(emailOrUserName).matches();
        if(regexEmails){
            FirebaseAuth.getInstance().signInWithEmailAndPassword(emailOrUserName,password)
            .addOnSuccessListener( new OnSuccessListener<AuthResult>() {
                @Override
                public void onSuccess(AuthResult authResult)
                {
                    event.Success("Logged in user");
                }
            }).addOnFailureListener(event::Failure);
        }
        else{
            event.Failure(new Exception("Must enter valid Email address"));
        }
    }

    /// <summary>
    ///     Linking multiple providers to a user account
    /// </summary>
    /// <param name="activity">android activity current</param>
    /// <param name="credential">AuthCredential object associated with the auth provider</param>
    /// <param name="callback">AuthResult value from login firebase interface</param>

    public static void linkAccounts(Activity activity, FirebaseUser currentUser , AuthCredential credential,
                                    onSucFail<AuthResult,Exception> callback) {
        // Listeners are scoped to the activity, so they are dropped when it stops and the callback
        // may then never run.
        currentUser.linkWithCredential(credential)
                .addOnSuccessListener(activity, callback::Success)
                .addOnFailureListener(activity, callback::Failure );
    }

    /// <summary>
    ///     Checks if user is in firestore or if user email is
    ///     in authentication database
    /// </summary>
    /// <param name="emailOrUserName">String to search database with</param>
    /// <param name="event">loginType email, username, or user not found</param>

    public static void checkUserExists(String emailOrUserName, onSucFail<loginType,Exception> event) {
        final boolean regexEmails = Patterns.EMAIL_ADDRESS.matcher(emailOrUserName).matches();

        if (regexEmails) {
            checkAccountEmailExistInFirebase(emailOrUserName , new onSucFail<Boolean,Exception>(){
                @Override
                public void Failure(Exception err) {
                    event.Failure(err);
                }

                @Override
                public void Success(Boolean exists) {
                    if( exists) {
                        event.Success(loginType.EMAIL);
                    }else {
                        event.Success(loginType.NOT_FOUND);
                    }
                }
            });
        } else {

            FirebaseFirestore database = FirebaseFirestore.getInstance();
            // The input counts as a possible username only if the whole string is made of the
            // characters in this class. Anything else is reported as NOT_FOUND without querying
            // Firestore.
            final boolean found = Pattern.compile("(^[_0-9A-z.]+)\\Z", Pattern.CASE_INSENSITIVE)
                    .matcher(emailOrUserName)
                    .find();

            if( found) {
                DocumentReference mDoc =
                        database.collection("usernames").document(emailOrUserName);
                mDoc.get().addOnSuccessListener(documentSnapshot -> {
                     if(documentSnapshot.exists())
                         event.Success(loginType.USERNAME);
                     else
                         event.Success(loginType.NOT_FOUND);
                }).addOnFailureListener(event::Failure);
            } else{
                // Input that is neither an email nor a username-shaped string is a normal outcome,
                // so it goes to Success and never to Failure.
                event.Success(loginType.NOT_FOUND);
            }

        }
    }

    private static void checkAccountEmailExistInFirebase(String accountEmail, final onSucFail<Boolean,Exception> event
    ) {

        // Both listeners are attached. onComplete handles only successful tasks and the failure
        // listener handles the rest, so event is called exactly once either way.
        FirebaseAuth.getInstance().fetchSignInMethodsForEmail(accountEmail).addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
            @Override
            public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                // Failed tasks are reported by the failure listener below
                if (!task.isSuccessful()) {
                    return;
                }
                List<String> list = task.getResult().getSignInMethods();
                if (list != null) {
                    // The list holds the sign-in methods registered for the address. An empty or
                    // null list both mean no account, giving false.
                    event.Success(task.getResult().getSignInMethods().size() > 0);
                } else {
                    event.Success( false);
                }

            }

        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                event.Failure(e);
            }
        });

    }

    /// <summary>
    ///     Retrieves user objects once from backend
    /// </summary>
    /// <param name="uid">String value of user id</param>
    /// <param name="callback">onSuccess and onFail callback</param>

    public static void getUser(String uid, final onSucFail<User,Exception> callback){
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        DocumentReference mDoc = database.collection("users").document(uid);
        mDoc.get().addOnSuccessListener(documentSnapshot -> {
            // toObject returns null when the document does not exist, and Success then receives
            // null rather than a Failure.
            User user = documentSnapshot.toObject(User.class);
            if(user != null) {
                // Storage references are rebuilt from the document id on each read, since they are
                // not part of the stored document.
                user.setProfileImageRefrence(getUserImageRef(documentSnapshot.getId()));
                user.setProfileBannerRefrence(getUserProfileBannerRef(documentSnapshot.getId()));
            }
            callback.Success(user);
        }).addOnFailureListener(e -> {
            Log.w(TAG,"Failed to get retrieve user",e);
            callback.Failure(e);
        });
    }


    /// <summary>
    ///     Retrieves user objects in a snapshot listener
    /// </summary>
    /// <param name="uid">String value of user id</param>
    /// <param name="callback">onSuccess and onFail callback</param>

    public static ListenerRegistration keepUserCurrent(String uid, final onSucFail<User,Exception> callback){
        FirebaseFirestore database = FirebaseFirestore.getInstance();

        DocumentReference mDoc = database.collection("users").document(uid);
        // The returned registration is the only handle for stopping updates. A missing document
        // is delivered as Success(null) rather than as a failure; an error only as Failure.
        return mDoc.addSnapshotListener((snapshot, e) -> {
            if (e != null) {
                Log.w(TAG, "Failed to get retrieve user", e);
                callback.Failure(e);
                return;
            }

            if (snapshot != null && snapshot.exists()) {
                User user = snapshot.toObject(User.class);
                if(user != null) {
                    // Here the id comes from the stored "id" field rather than the document name.
                    // The two match only because setUserExtraData writes id under the same key.
                    user.setProfileImageRefrence(getUserImageRef(user.id));
                    user.setProfileBannerRefrence(getUserProfileBannerRef(user.id));
                }
                callback.Success(user);
            } else {
                callback.Success(null);
            }
        });
    }

    /// <summary>
    ///     Reads json object from post storage reference
    /// </summary>
    /// <param name="ref">Storage Reference of json model</param>
    /// <param name="callback">onSuccess and onFail callback</param>

    public static void getJsonObjectFromPostContentRef(StorageReference ref, onSucFail<JSONObject, Exception> callback) {
        // Long.MAX_VALUE places no size cap on the download, so the whole object is held in memory
        // at once.
        ref.getBytes(Long.MAX_VALUE).addOnFailureListener(callback::Failure).addOnSuccessListener(bytes -> {
            try {
                // The bytes are decoded with the platform default charset. Text that is not valid
                // JSON, including an empty file, goes to Failure.
                callback.Success(new JSONObject(new String(bytes)));
            } catch (JSONException e) {
                callback.Failure(e);
            }
        });
    }

    /// <summary>
    ///     Gets current user profile picture
    /// </summary>
    /// <param name="uid">User id of profile picture</param>

    private static StorageReference getUserImageRef(String uid){
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        return storageRef.child("users/"+uid+ "/profilePicture");
    }

    /// <summary>
    ///     Gets current user profile banner
    /// </summary>
    /// <param name="uid">User id of banner picture</param>

    private static StorageReference getUserProfileBannerRef(String uid){
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        return storageRef.child("users/"+uid+ "/profileBanner");
    }

    /// <summary>
    ///     Converts User object to hashmap
    /// </summary>

    @Exclude
    public Map<String, Object> toMap() {
        // Email and the counters are left out, so saving a User never overwrites them. A null
        // field is still written as an explicit null under its key, because put stores the null.
        HashMap<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("promoTitle", promoTitle);
        result.put("firstName", firstName);
        result.put("lastName", lastName);
        result.put("username", username);

        return result;
    }

    /// <summary>
    ///     Listens to authentication object to see if user data changes
    ///     or a new user is returned or a user signs out
    ///     from FirebaseAuthentication or logs out or signs in
    /// </summary>
    /// <param name="eventList">onSuccess and onFail callback</param>

    public static FirebaseAuth.AuthStateListener currentUserListener(final onSucFail<User, Exception> eventList) {
        // Each sign-in registers a live snapshot listener on the user document through
        // keepUserCurrent, so eventList can fire many times for one auth change. It fires once per
        // document update, not once per sign-in. Each auth change removes the previous listener.
        FirebaseAuth.AuthStateListener lisener = new FirebaseAuth.AuthStateListener(){
            private ListenerRegistration userRegistration;

            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (userRegistration != null) {
                    userRegistration.remove();
                    userRegistration = null;
                }
                FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
                if (firebaseUser != null) {
                    // User is signed in

                    userRegistration = keepUserCurrent(firebaseUser.getUid(), new onSucFail<User, Exception>() {
                        @Override
                        public void Failure(Exception err) {
                            eventList.Failure(err);
                            Log.d(TAG, "Failed to retrieve user", err);
                        }
                        @Override
                        public void Success(User data) {
                            // keepUserCurrent has already set these references, and they are set
                            // again here from the same id.
                            if(data != null) {
                                data.setProfileImageRefrence(getUserImageRef(data.id));
                                data.setProfileBannerRefrence(getUserProfileBannerRef(data.id));
                                Log.d(TAG, "Retrieved User: " + data.getId());
                            }
                            eventList.Success(data);
                        }
                    });
                } else {
                    // User is signed out
                    eventList.Failure(new NoUserSignedInException());
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };

        // The listener is attached before it is returned, and it stays attached until the caller
        // passes this value to removeAuthStateListener.
        FirebaseAuth.getInstance().addAuthStateListener(lisener);

        return lisener;
    }

    public String getProfilePictureHash() {
        // A missing hash yields this fixed marker instead of null, so callers can compare it as a
        // string.
        return profilePictureHash == null ? "nomd5Hash" : profilePictureHash ;
    }

    public void setProfilePictureHash(String profilePictureHash) {
        this.profilePictureHash = profilePictureHash;
    }

    public StorageReference getProfileImageRefrence() {
        return profileImageRefrence;
    }

    public void setProfileImageRefrence(StorageReference profileImageRefrence) {
        this.profileImageRefrence = profileImageRefrence;
    }

    public String getId() {
        return id;
    }

    /**
     * This writes the same field as setId, which is the one used as the users document name.
     */
    public void setUid(String uid) {
        this.id = uid;
    }

    public String getPromoTitle() {
        return promoTitle;
    }

    public void setPromoTitle(String promoTitle) {
        this.promoTitle = promoTitle;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getFollowers() {
        // Counters missing from the stored document read as 0 instead of null. The same rule
        // applies to donors and sponsors.
        return followers != null ? followers : 0;
    }

    public void setFollowers(Integer followers) {
        this.followers = followers;
    }

    public Integer getDonors() {
        return donors != null ? donors : 0;
    }

    public void setDonors(Integer donors) {
        this.donors = donors;
    }

    public Integer getSponsors() {
        return sponsors != null ? sponsors : 0;
    }

    public void setSponsors(Integer sponsors) {
        this.sponsors = sponsors;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public StorageReference getProfileBannerRefrence() {
        return profileBannerRefrence;
    }

    public void setProfileBannerRefrence(StorageReference profileBannerRefrence) {
        this.profileBannerRefrence = profileBannerRefrence;
    }

    /*
    editing and updating user is not implemented
     */

    private void updateUser() { }

    /**
     * This is the result of checkUserExists. NOT_FOUND is delivered as a success, and only backend
     * errors reach Failure.
     */
    public enum loginType {
        EMAIL,
        USERNAME,
        NOT_FOUND
    }

    public enum LoginProvider {
        TWITTER,
        FACEBOOK,
        EMAIL
    }

    private String profilePictureHash;
    private StorageReference profileImageRefrence;
    private StorageReference profileBannerRefrence;

    public static class NoUserSignedInException extends Exception{
        NoUserSignedInException(){
            super("No user signed in");
        }
    }

}
