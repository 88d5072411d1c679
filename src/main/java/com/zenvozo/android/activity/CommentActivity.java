package com.zenvozo.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.zenvozo.android.R;
import com.zenvozo.android.adapters.CommentsAdapter;
import com.zenvozo.android.models.comment.Comment;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.util.onSucFail;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * This class is used to display individual comments for each post.
 */
public class CommentActivity extends AppCompatActivity
{
  /**
   * The key of the post id
   */
  public static final String ARG_POST_ID = "post_id";
  /**
   * The variable used for debugging.
   */
  public static final String TAG = "Comment activity";

  /**
   * The post id that is being used.
   */
  private String postId;

  /**
   * The comments adapter for all of the comments.
   */
  private CommentsAdapter commentsAdapter;

  /**
   * The component that is used to display the comment text box.
   */
  private EditText commentEditText;

  /**
   * The image view that is used to hold the send image.
   */
  private ImageView sendImageView;

  /**
   * Creates the intent that opens the comments of a post.
   */
  public static Intent openPostsComments(Context context, String postId)
  {
    Intent intent = new Intent(context, CommentActivity.class);
    Bundle bundle = new Bundle();
    bundle.putString(ARG_POST_ID, postId);
    intent.putExtras(bundle);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_comment);

    //get the post id
    postId = getIntent().getStringExtra(ARG_POST_ID);

    //the components used in most of the class
    TextView timeView = findViewById(R.id.time_since_posted);
    TextView usernameDisplay = findViewById(R.id.username_display);
    TextView userContentUsername = findViewById(R.id.content_display);
    commentEditText = findViewById(R.id.edt_comment);
    sendImageView = findViewById(R.id.iv_send_comment);

    sendImageView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        postComment(postId);
      }
    });

    PorterShapeImageView userImageView = findViewById(R.id.profile_image);

    // Without a post id the screen closes before anything is loaded.
    if (postId == null || postId.equals(""))
    {
      Toast.makeText(this, "Must have a post Id to open comments", Toast.LENGTH_LONG).show();

      finish();
      return;
    }

    commentsAdapter = new CommentsAdapter(this);

    // Loads up to 100 comments; the list is reversed afterwards so the oldest appears first.
    Comment.getLatestComments(postId, null, 100, new onSucFail<List<Comment>, Exception>()
    {
      @Override
      public void Failure(Exception value)
      {
        Snackbar.make(findViewById(R.id.user_details), "Unable to load comments", Snackbar.LENGTH_SHORT).show();
      }

      @Override
      public void Success(List<Comment> value)
      {
        //reverse the list so it displays oldest to newest
        Collections.reverse(value);

        commentsAdapter.showComments(value);
      }
    });

    //set up the comments in a recycler view
    RecyclerView recyclerView = findViewById(R.id.user_comments_recylcer);

    // manager used for handling the comments in the list
    LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

    // set the manager and adapter to the comments recycler view
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(commentsAdapter);

    Post.getPost(postId, new onSucFail<Post, Exception>()
    {
      @Override
      public void Failure(Exception value)
      {
        Snackbar.make(findViewById(R.id.user_details), "Unable to load comments", Snackbar.LENGTH_SHORT).show();

        Log.d("Comment activity", "Unable to get post", value);

      }

      @Override
      public void Success(Post value)
      {
        // Glide throws if given a finishing activity, so the views are only filled while this
        // screen is still alive.
        if (value.getUser() != null && !CommentActivity.this.isFinishing()) {
          Glide.with(CommentActivity.this)
                  .load(value.getUser().getProfileImageRefrence())
                  .signature(new ObjectKey(value.getUser().getProfilePictureHash()))
                  .apply(new RequestOptions().placeholder(R.drawable.default_profile_image))
                  .into(userImageView);
          usernameDisplay.setText(value.getUser().getUsername());
          userContentUsername.setText(value.getContent());
          // Shows relative time, such as "5 min. ago", with a minimum resolution of one second
          // (1000 ms).
          timeView.setText(DateUtils.getRelativeTimeSpanString(value.getCreatedAt().getTime(), Calendar.getInstance().getTime().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
        }
      }
    });
  }

  /**
   * Used as back button
   *
   * @param view The view that was clicked
   */
  public void goBack(View view)
  {
    //call back
    super.onBackPressed();
  }

  /**
   * Posts the typed comment and adds it to the list once it is saved.
   */
  private void postComment(String postId)
  {

    // Logs the comment text at error level on every send.
    Log.e("Comment activity", "postComment: " + commentEditText.getText().toString());


    Comment comment = new Comment();


    // This local copy is built only for display; the server gets just the postId and the trimmed
    // text.
    comment.setCreatedAt(Calendar.getInstance().getTime());
    comment.setPostId(postId);
    comment.setUserId(home_activity.cUser.getId());
    comment.setUser(home_activity.cUser);


    // The untrimmed text is displayed, while the trimmed text is what gets sent.
    comment.setContent(commentEditText.getText().toString());


      // Nothing stops an empty comment from being sent here.
      Comment.commentOnPost(postId, commentEditText.getText().toString().trim(), new onSucFail<Void, Exception>()
      {
        @Override
        public void Failure(Exception value)
        {

          Log.d(TAG, "Failed to post comment.");
        }

        @Override
        public void Success(Void value)
        {
          //reset the comment text box
          commentEditText.setText(null);

          // The comment is appended only after the server confirms it, so a failed post never
          // appears in the list.
          commentsAdapter.addComment(comment);

        }
      });

  }

  /**
   * Shows the username in bold followed by the content.
   */
  public static void setTextUsername(TextView textView, String username, String content)
  {
    SpannableStringBuilder styledText = new SpannableStringBuilder(username + " " + content);
    // The bold span covers exactly the username characters; the space and the content stay normal.
    styledText.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    textView.setText(styledText);
  }
}
