/*
 * Shows a list of image posts with the chosen post expanded, keeps those posts updated live, and
 * plays a post's video or audio inside its row. The static factories put the post id, an open type
 * and sometimes a user id into the arguments. onCreate reads them, and onViewCreated loads the
 * chosen post, then the posts before it, then the posts after it: from that user's posts when a
 * user id is present, and from the main feed otherwise. Every listener registration goes into one
 * list, which onDestroyView removes. Taps arrive through itemClicked; a play tap resolves a
 * download URL, waits for the surface and prepares the shared MediaPlayer, and a one-second timer
 * drives the seek bar and time label through the two progress fields.
 */
package com.zenvozo.android.fragment;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.ListenerRegistration;
import com.zenvozo.android.R;
import com.zenvozo.android.activity.CommentActivity;
import com.zenvozo.android.activity.ReportAbuseActivity;
import com.zenvozo.android.activity.home_activity;
import com.zenvozo.android.adapters.CommentsAdapter;
import com.zenvozo.android.adapters.PostDetailViewAdapter;
import com.zenvozo.android.fragment.donation.DonationSelectFragment;
import com.zenvozo.android.models.comment.Comment;
import com.zenvozo.android.models.like.Like;
import com.zenvozo.android.models.post.Post;
import com.zenvozo.android.models.post.PostQueryUpdateListener;
import com.zenvozo.android.models.post.PostType;
import com.zenvozo.android.models.post.PostUpdateListener;
import com.zenvozo.android.models.report.Report;
import com.zenvozo.android.util.onSucFail;
import com.zenvozo.android.views.StartScrollLayoutManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.wasabeef.blurry.Blurry;

public class DetailPosts extends Fragment implements PostDetailViewAdapter.DetailViewItemClickListener {
	private static final String TAG = "DetailPosts Fragment";

	public static final String POST_ID = "post_id";
	public static final String COMMENT_ID = "comment_id";
	public static final String OPEN_TYPE = "open_type";
	public static final String USER_ID = "USER_ID";

	/**
	 * Static, so one list is shared by all instances of this fragment; the user-posts path hands
	 * it to the adapter as the starting list.
	 */
	private static List<Post> posts = new ArrayList<>();
	private RecyclerView postsView;
	private CommentsAdapter commentsAdapter;
	/**
	 * Created anew each time playback is prepared; cancelled on completion, in onStop, and when
	 * the donation check pauses playback.
	 */
	private ProgressCountDownTimer progressCountDownTimer;
	/**
	 * Surface that playVideoOrAudio attaches to the player; startVideoAudio sets it, and the
	 * surface callback replaces it with the surface that was created.
	 */
	private SurfaceHolder holder;
	/**
	 * One player per view, created in onViewCreated; once onStop releases it and sets it to null,
	 * no new playback starts until the view is created again.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Length of the current media in whole seconds plus one; the seek bar maximum and the timer
	 * length both come from it.
	 */
	private int TOTAL_PROGRESS = 0;
	/**
	 * Seconds played so far; the timer counts it up, and it is reset to 0 when playback is
	 * prepared or completes.
	 */
	private int CURRENT_PROGRESS = 0;
	private boolean isCommentsOpen = false;
	private PostDetailViewAdapter customAdapter;
	private View userClickable;
	private String postId;
	private String commentId;
	private OpenType openType;
	private String userId;
	private boolean hasAlreadyUpdated;
	/** The live post listeners the view started; removed when the view goes. */
	private final List<ListenerRegistration> registrations = new ArrayList<>();

	/**
	 * USER_ID stays unset here, so onViewCreated takes the main feed path.
	 */
	public static DetailPosts openFeedPost(@NonNull String postId) {
		DetailPosts detailPosts = new DetailPosts();

		Bundle args = new Bundle();
		args.putString(POST_ID, postId);
		args.putString(OPEN_TYPE, OpenType.FEED.toString());

		detailPosts.setArguments(args);

		return detailPosts;
	}

	/**
	 * The only factory that sets USER_ID, which makes onViewCreated load neighbours from this
	 * user's posts instead of the main feed.
	 */
	public static DetailPosts openUserPost(String u_id, @NonNull String postId) {
		DetailPosts detailPosts = new DetailPosts();

		Bundle args = new Bundle();
		args.putString(POST_ID, postId);
		args.putString(OPEN_TYPE, OpenType.USER.toString());
		args.putString(USER_ID, u_id);

		detailPosts.setArguments(args);

		return detailPosts;
	}

	/**
	 * Differs from openFeedPost only in the stored open type; both leave USER_ID unset, so
	 * onViewCreated loads neighbours from the main feed.
	 */
	public static DetailPosts openPost(@NonNull String postId) {
		DetailPosts detailPosts = new DetailPosts();

		Bundle args = new Bundle();
		args.putString(POST_ID, postId);
		args.putString(OPEN_TYPE, OpenType.SINGLE.toString());

		detailPosts.setArguments(args);

		return detailPosts;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null, which holds when the fragment comes from one of the
		// factories; none of them sets COMMENT_ID, so commentId is null for them.
		postId = getArguments().getString(POST_ID);
		commentId = getArguments().getString(COMMENT_ID);
		userId = getArguments().getString(USER_ID);

		String openTypeStr = getArguments().getString(OPEN_TYPE);
		// The stored name must match an OpenType constant exactly, since valueOf throws
		// IllegalArgumentException otherwise; a missing or empty value leaves openType null.
		if (openTypeStr != null && !openTypeStr.isEmpty())
			this.openType = OpenType.valueOf(openTypeStr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail_posts, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		postsView = view.findViewById(R.id.details_view);
		// Output goes to the music stream, set before any data source is given.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		commentsAdapter = new CommentsAdapter(getContext());
		customAdapter = new PostDetailViewAdapter(view.getContext(), getActivity().getSupportFragmentManager(), this);
		postsView.setAdapter(customAdapter);
		final StartScrollLayoutManager layoutManager = new StartScrollLayoutManager(getContext(), 1, false);
		postsView.setLayoutManager(layoutManager);
		hasAlreadyUpdated = false;
		// The first listener follows the opened post itself; its postUpdated starts the neighbour
		// queries, and each of those is also kept in registrations so it can be removed later.
		registrations.add(Post.getPost(postId, new PostUpdateListener<Post>() {
			@Override
			public void postUpdated(Post openedPost) {
				// Both paths pass the value 100 and a one-element list holding
				// PostContentType.IMAGE.
				if (userId != null) {
					// This query gets the opened post's snapshot in its second cursor slot. The
					// follow-up query gets it in its first slot, and its results are appended
					// after the opened post.
					registrations.add(Post.getUsersPosts(userId, null, openedPost.getThisDocumentSnapshot(), 100, new ArrayList<>(Collections.singletonList(PostType.PostContentType.IMAGE)), new PostQueryUpdateListener<List<Post>>() {
						@Override
						public void Failure(Exception e) {
							// Because of the empty-list check below, a failure that arrives after
							// posts are already showing leaves them in place.
							Log.d(TAG, "Failure Big one", e);
							// Without its neighbours the opened post is still shown, alone and
							// expanded.
							if (customAdapter.getItemCount() == 0) {
								customAdapter.addPost(openedPost);
								customAdapter.toggleShrinkExpand(0);
							}
						}

						@Override
						public void postsAdded(List<Post> earlierPosts) {
							customAdapter.setPostList(posts);
							customAdapter.addPost(openedPost);
							// The earlier posts are placed in front of the opened post, so the
							// opened post ends up at index earlierPosts.size(). The scroll target and
							// the expanded item both use that index.
							customAdapter.appendToBeggining(earlierPosts);
							layoutManager.setTargetStartPos(earlierPosts.size(), 1);
							customAdapter.toggleShrinkExpand(earlierPosts.size());
							// The later query starts only after the earlier posts are placed, so
							// the opened post's index is fixed before later posts arrive; those
							// are added with appendTotheEnd.
							registrations.add(Post.getUsersPosts(userId, openedPost.getThisDocumentSnapshot(), null, 100, new ArrayList<>(Collections.singletonList(PostType.PostContentType.IMAGE)), new PostQueryUpdateListener<List<Post>>() {
								@Override
								public void postsAdded(List<Post> laterPosts) {
									customAdapter.appendTotheEnd(laterPosts);
								}

								@Override
								public void likeUpdated(String ID, Integer totalLikes, Post post) {
									customAdapter.updatePostLikes(ID, totalLikes);
								}

								@Override
								public void contentUpdated(String ID, String postContent, Post post) {
									customAdapter.updatePostContent(ID, postContent);
								}

								@Override
								public void commentsUpdated(String ID, String comment, Post post) {
									customAdapter.updatePostComments(ID);
								}

								@Override
								public void donaitonAmountUpdated(String ID, Integer donationAmount, Post post) {
									customAdapter.updatePostDonationAmount(ID, donationAmount);
								}

								@Override
								public void Failure(Exception e) {
									Log.d(TAG, "Failure Big one", e);
								}

								@Override
								public void postUpdated(Post post) {

								}
							}));
						}

						@Override
						public void likeUpdated(String ID, Integer totalLikes, Post post) {
							customAdapter.updatePostLikes(ID, totalLikes);
						}

						@Override
						public void contentUpdated(String ID, String postContent, Post post) {
							customAdapter.updatePostContent(ID, postContent);
						}

						@Override
						public void commentsUpdated(String ID, String comment, Post post) {
							customAdapter.updatePostComments(ID);
						}

						@Override
						public void donaitonAmountUpdated(String ID, Integer donationAmount, Post post) {
							customAdapter.updatePostDonationAmount(ID, donationAmount);
						}

						@Override
						public void postUpdated(Post post) {

						}
					}));
				} else {
					registrations.add(Post.getPostsMainFeed(null, openedPost.getThisDocumentSnapshot(), 100, new ArrayList<>(Collections.singletonList(PostType.PostContentType.IMAGE)), new PostQueryUpdateListener<List<Post>>() {
						@Override
						public void postsAdded(List<Post> earlierPosts) {
							// Unlike the user path, the feed path sets the earlier posts as the
							// whole list, so nothing is put in front afterwards.
							customAdapter.setPostList(earlierPosts);
							customAdapter.addPost(openedPost);
							// After setPostList(earlierPosts) and addPost, the opened post sits right
							// after the loaded list. For example, 7 earlier posts put it at index
							// 7.
							layoutManager.setTargetStartPos(earlierPosts.size(), 1);
							customAdapter.toggleShrinkExpand(earlierPosts.size());
							// As in the user path, the later query is started from inside the
							// earlier query's result, so the opened post's index is settled first.
							registrations.add(Post.getPostsMainFeed(openedPost.getThisDocumentSnapshot(), null, 100, new ArrayList<>(Collections.singletonList(PostType.PostContentType.IMAGE)), new PostQueryUpdateListener<List<Post>>() {
								@Override
								public void postsAdded(List<Post> laterPosts) {
									customAdapter.appendTotheEnd(laterPosts);
								}

								@Override
								public void likeUpdated(String ID, Integer totalLikes, Post post) {
									customAdapter.updatePostLikes(ID, totalLikes);
								}

								@Override
								public void contentUpdated(String ID, String postContent, Post post) {
									customAdapter.updatePostContent(ID, postContent);
								}

								@Override
								public void commentsUpdated(String ID, String comment, Post post) {
									customAdapter.updatePostComments(ID);
								}

								@Override
								public void donaitonAmountUpdated(String ID, Integer donationAmount, Post post) {
									customAdapter.updatePostDonationAmount(ID, donationAmount);
								}

								@Override
								public void Failure(Exception e) {
									Log.d(TAG, "Failure big one", e);
								}

								@Override
								public void postUpdated(Post post) {

								}
							}));
						}

						@Override
						public void likeUpdated(String ID, Integer totalLikes, Post post) {
							customAdapter.updatePostLikes(ID, totalLikes);
						}

						@Override
						public void contentUpdated(String ID, String postContent, Post post) {
							customAdapter.updatePostContent(ID, postContent);
						}

						@Override
						public void commentsUpdated(String ID, String comment, Post post) {
							customAdapter.updatePostComments(ID);
						}

						@Override
						public void donaitonAmountUpdated(String ID, Integer donationAmount, Post post) {
							customAdapter.updatePostDonationAmount(ID, donationAmount);
						}

						// The empty-list check keeps a failure that arrives late from disturbing
						// posts already shown.
						@Override
						public void Failure(Exception e) {
							Log.d(TAG, "Failure big one", e);
							// Without its neighbours the opened post is still shown, alone and
							// expanded.
							if (customAdapter.getItemCount() == 0) {
								customAdapter.addPost(openedPost);
								customAdapter.toggleShrinkExpand(0);
							}
						}

						@Override
						public void postUpdated(Post post) {

						}
					}));
				}
			}

			@Override
			public void Failure(Exception e) {
				// Reached when the opened post's own load fails; the Snackbar is anchored to the
				// fragment's root view.
				Log.d(TAG, "Failed to load posts.");
				Snackbar.make(view, "Unable to load post", Snackbar.LENGTH_LONG).show();
			}

			@Override
			public void likeUpdated() {
				customAdapter.updatePostLikes(postId, 0);
			}

			@Override
			public void contentUpdated() {
				customAdapter.updatePostContent(postId, "");
			}

			@Override
			public void donaitonAmountUpdated() {
				customAdapter.updatePostDonationAmount(postId, 0);
			}

			@Override
			public void commentsUpdated() {
				customAdapter.updatePostComments(postId);
			}
		}));
	}


	/**
	 * Comments open in a separate activity keyed only by the post id; the view holder is not used
	 * here.
	 */
	private void showComments(Post post, PostDetailViewAdapter.ViewHolder viewHolder) {
		startActivity(CommentActivity.openPostsComments(getContext(), post.getId()));
	}

	/**
	 * The comment is added to the row's adapter before the server call, built from
	 * home_activity.cUser, which must be non-null here. The text field is cleared only on success,
	 * so after a failure the typed text stays for another try.
	 */
	private void postComment(Post post, final PostDetailViewAdapter.ViewHolder viewHolder) {
		Log.e(TAG, "postComment: " + viewHolder.commentEditText.getText().toString());
		Comment comment = new Comment();
		comment.setCreatedAt(Calendar.getInstance().getTime());
		comment.setUserId(home_activity.cUser.getId());
		comment.setUser(home_activity.cUser);
		comment.setContent(viewHolder.commentEditText.getText().toString().trim());
		viewHolder.commentsAdapter.addComment(comment);
		Comment.commentOnPost(post.getId(), viewHolder.commentEditText.getText().toString().trim(), new onSucFail<Void, Exception>() {
			@Override
			public void Success(Void aVoid) {
				viewHolder.commentEditText.setText(null);
			}

			@Override
			public void Failure(Exception e) {
				Log.d(TAG, "Failed to post comment.");
			}
		});

	}

	/**
	 * A tap while the player is playing, or after onStop has released it, does nothing. Otherwise
	 * the video area is shown, the play button is hidden, and playback starts from the surface
	 * callback.
	 */
	private void startVideoAudio(Post post, PostDetailViewAdapter.ViewHolder viewHolder, Uri result) {
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			viewHolder.videoFrameLayout.setVisibility(View.VISIBLE);
			viewHolder.surfaceView.setVisibility(View.VISIBLE);
			holder = viewHolder.surfaceView.getHolder();
			// Playback waits for surfaceCreated because setDisplay needs a live surface. The field
			// holder is replaced with the surface that was actually created. The callback removes
			// itself, so a surface created again later (a replay, a return to the screen) does not
			// run it once more.
			holder.addCallback(new SurfaceHolder.Callback() {
				public void surfaceCreated(SurfaceHolder holder) {
					holder.removeCallback(this);
					DetailPosts.this.holder = holder;
					playVideoOrAudio(post, viewHolder, result);
				}

				public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

				}

				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.e(TAG, "surfaceDestroyed: ");
				}
			});
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			viewHolder.playImageView.setVisibility(View.GONE);
		}
	}

	private void playVideoOrAudio(Post post, PostDetailViewAdapter.ViewHolder viewHolder, Uri result) {
		// Both listeners are set before prepareAsync(), so the prepared callback is registered when
		// preparation completes; preparing off the main thread keeps a slow download from freezing
		// the screen.
		mMediaPlayer.setOnPreparedListener(mp -> {
			mMediaPlayer.start();

			// Example: a duration of 12,500 ms becomes 12 after integer division, then 13. The
			// seek bar max is then 13 and the timer runs 13,000 ms with a tick each second; the
			// added second covers the fraction lost by truncating.
			TOTAL_PROGRESS = mMediaPlayer.getDuration() / 1000;
			TOTAL_PROGRESS = TOTAL_PROGRESS + 1;
			CURRENT_PROGRESS = 0;
			viewHolder.videoSeekBar.setProgress(CURRENT_PROGRESS);
			viewHolder.videoSeekBar.setMax(TOTAL_PROGRESS);
			setTime(CURRENT_PROGRESS, viewHolder);
			progressCountDownTimer = new ProgressCountDownTimer((TOTAL_PROGRESS) * 1000, 1000, viewHolder, post);
			progressCountDownTimer.start();
		});
		// On completion the row returns to its idle look, with the play button back and the label
		// at 00:00. The timer is cancelled so it cannot move the seek bar afterwards.
		mMediaPlayer.setOnCompletionListener(mp -> {
			viewHolder.videoFrameLayout.setVisibility(View.GONE);
			viewHolder.surfaceView.setVisibility(View.GONE);
			viewHolder.playImageView.setVisibility(View.VISIBLE);
			CURRENT_PROGRESS = 0;
			viewHolder.videoSeekBar.setProgress(CURRENT_PROGRESS);
			setTime(CURRENT_PROGRESS, viewHolder);
			if (progressCountDownTimer != null) progressCountDownTimer.cancel();
			mMediaPlayer.stop();
		});
		try {
			// reset() returns the player to the idle state that setDataSource requires, so a post
			// can play again after an earlier playback. Any exception is only printed, so the user
			// sees no message and the play button stays hidden.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(result.toString());
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void itemClicked(View view, RecyclerView.ViewHolder holder, int position, Post post) {
		switch (view.getId()) {
			case R.id.like_amount:
			case R.id.clickable_likes:
				// The local like count rises by one only after the server reports success, and the
				// whole list is redrawn to show it.
				Like.likePost(post.getId(), new onSucFail<Void, Exception>() {
					@Override
					public void Success(Void aVoid) {
						post.setLikes(post.getLikes()+1);
						customAdapter.notifyDataSetChanged();
						// The answer may come after the user has left this screen.
						if (getActivity() != null)
							Toast.makeText(getActivity(), "post liked", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void Failure(Exception e) {
						if (getActivity() != null)
							Toast.makeText(getActivity(), "post like failed", Toast.LENGTH_SHORT).show();
					}
				});
				break;
			case R.id.donation_amount:
			case R.id.clickable_donations:
				openDonationPicker(post.getId());
				break;
			case R.id.comment_text:
				showComments(post, (PostDetailViewAdapter.ViewHolder) holder);
				break;
			case R.id.iv_send_comment:
				postComment(post, (PostDetailViewAdapter.ViewHolder) holder);
				break;
			case R.id.more_menu:
				// One bundle carries both the report keys and the post id and title, and it is
				// handed to the options dialog unchanged.
				Bundle args = new Bundle();
				args.putString(ReportAbuseActivity.PARAM_REPORT_CONTENT_TYPE, Report.ContentType.POST.name());
				args.putString(ReportAbuseActivity.PARAM_REPORT_CONTENT_ID, post.getId());


				args.putString(PostOptionsDialogFragment.ARG_POST_ID, post.getId());
				args.putString(PostOptionsDialogFragment.ARG_POST_TITLE, post.getTitle());
				PostOptionsDialogFragment postOptionsDialogFragment = new PostOptionsDialogFragment();
				postOptionsDialogFragment.setArguments(args);
				postOptionsDialogFragment.show(getActivity().getSupportFragmentManager(), postOptionsDialogFragment.getClass().getSimpleName());
				break;
			case R.id.iv_play:
				// The URL comes from the post's image reference, and a failed lookup is ignored.
				// The toast below shows at once, before the lookup ends.
				post.getImageReference().getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
					@Override
					public void onComplete(@NonNull Task<Uri> task) {
						if (task.isSuccessful()) {
							Log.e(TAG, "onComplete: " + task.getResult().toString());
							startVideoAudio(post, (PostDetailViewAdapter.ViewHolder) holder, task.getResult());
						}

					}
				});
				Toast.makeText(getActivity(), "play clicked", Toast.LENGTH_SHORT).show();
				break;
			case R.id.user_clickable:
				// The profile replaces this fragment in fragmentContainer and goes on the back
				// stack, so Back returns here; this view is destroyed meanwhile, which removes its
				// listeners.
				getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, OtherProfileFragment.newInstance(post.getUserId())).addToBackStack(null).commit();
				break;
			case R.id.post_content_image:
			case R.id.multiple_photos_vp:
				// An image tap toggles the expanded state of the row at the tapped adapter
				// position.
				customAdapter.toggleShrinkExpand(position);
				break;
			case R.id.donation_percentage:
			case R.id.cp_donations:
				((PostDetailViewAdapter.ViewHolder) holder).showDonateTooltip();
				break;
			default:
		}
	}

	/**
	 * Formats whole seconds as mm:ss, with minutes taken modulo 60 so hours are dropped. Example:
	 * 75 gives 01:15, and 3725 (1 h 2 min 5 s) gives 02:05. seconds * 1000 is int arithmetic,
	 * which fits for values up to 2,147,483.
	 */
	private void setTime(int seconds, PostDetailViewAdapter.ViewHolder viewHolder) {
		String time = String.format(Locale.getDefault(), "%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(seconds * 1000) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(seconds * 1000)),
				TimeUnit.MILLISECONDS.toSeconds(seconds * 1000) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seconds * 1000))
		);
		viewHolder.timeTextView.setText(time);
	}

	/**
	 * The picker is shown on the child fragment manager, so it belongs to this fragment; a
	 * selection here only shows a toast with the formatted amount.
	 */
	public void openDonationPicker(String postId) {
		DonationSelectFragment donationSelectFragment = DonationSelectFragment.openPost(postId);
		donationSelectFragment.setOnDonationClicked(donationAmount -> {
			Toast.makeText(getContext(), String.format("You selected %s amount", donationAmount.getFormattedAmount()), Toast.LENGTH_SHORT).show();
		});
		donationSelectFragment.show(getChildFragmentManager(), donationSelectFragment.getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		// The player is released only if it is still playing, and the timer that follows its
		// progress stops with it. After release it is null, which startVideoAudio checks before
		// use. A player still preparing is reset, so it does not start once the screen is gone.
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			if (progressCountDownTimer != null) progressCountDownTimer.cancel();
		} else if (mMediaPlayer != null) {
			mMediaPlayer.reset();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing every registration stops callbacks from touching a destroyed view. Clearing the
		// list lets a view recreated from the back stack start with only its own registrations.
		for (ListenerRegistration registration : registrations) registration.remove();
		registrations.clear();
	}

	/**
	 * Stored in the arguments by name and read back with valueOf in onCreate.
	 */
	enum OpenType {
		USER,
		FEED,
		SINGLE
	}

	/**
	 * Counts played seconds once per interval and updates the seek bar and label. Near the end it
	 * pauses playback when the post has a donation goal that has not been reached.
	 */
	private class ProgressCountDownTimer extends CountDownTimer {

		final PostDetailViewAdapter.ViewHolder viewHolder;
		final Post post;

		ProgressCountDownTimer(long millisInFuture, long countDownInterval, PostDetailViewAdapter.ViewHolder viewHolder, Post post) {
			super(millisInFuture, countDownInterval);
			this.viewHolder = viewHolder;
			this.post = post;
		}

		@Override
		public void onFinish() {
			this.cancel();
			viewHolder.videoSeekBar.setProgress(TOTAL_PROGRESS);
			setTime(TOTAL_PROGRESS, viewHolder);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Two seconds before the end, a post whose donation goal is set and not yet met gets
			// the gate: the video is hidden, and a blurred capture of the view two levels above
			// blurImageView is shown. Playback is then paused and the timer stopped. Example: with
			// TOTAL_PROGRESS 13, the check runs when the count reaches 11.
			CURRENT_PROGRESS++;
			if (CURRENT_PROGRESS < TOTAL_PROGRESS) {
				if (CURRENT_PROGRESS == TOTAL_PROGRESS - 2) {
					if (post.getDonationGoal() != null && post.getDonationAmount() < post.getDonationGoal().intValue()) {
						Log.e(TAG, "onTick: cancel");
						viewHolder.surfaceView.setVisibility(View.GONE);
						Blurry.with(getActivity())
								.radius(30)
								.sampling(4)
								.capture((View) viewHolder.blurImageView.getParent().getParent())
								.into(viewHolder.blurImageView);
						mMediaPlayer.pause();
						this.cancel();
					} else {
						viewHolder.videoSeekBar.setProgress(CURRENT_PROGRESS);
						setTime(CURRENT_PROGRESS, viewHolder);
					}
				} else {
					viewHolder.videoSeekBar.setProgress(CURRENT_PROGRESS);
					setTime(CURRENT_PROGRESS, viewHolder);
				}
			} else {
				onFinish();
			}
		}
	}
}
