package com.zenvozo.android;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenvozo.android.activity.OnboardingActivity;
import com.zenvozo.android.activity.home_activity;
import com.twitter.sdk.android.core.Twitter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is used to display a splash screen when the app loads initially.
 */
public class SplashScreen extends AppCompatActivity
{
  /**
   * Used to check and modify shared preferences
   */
  SharedPreferences prefs;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Twitter must be initialized and the channels created before the next activity starts, since
    // that activity may rely on both.
    super.onCreate(savedInstanceState);

    // This preferences file holds the "firstrun" flag, so renaming it would make every existing
    // install show onboarding again.
    prefs = getSharedPreferences("com.kavaleo.zenvozo", MODE_PRIVATE);

    //initialize twitter
    Twitter.initialize(this);

    //make a channel
    createNotificationChannel();

    //check if its the first run
    cheackFirstRun();
  }

  /**
   * Check if this is the first run.
   * If so it will show the on boarding activity,
   * else it will display the home activity.
   */
  @SuppressLint("ApplySharedPref")
  private void cheackFirstRun()
  {
    //Check if it's the first run of application
    if(prefs.getBoolean("firstrun", true))
    {
      //set the firstrun to false so we don't go here again
      prefs.edit().putBoolean("firstrun", false).commit();
      //go to onboarding activity on first run
      startActivity(new Intent(this, OnboardingActivity.class));
      //just in case the user leaves the app in an odd way
      finish();
    }
    else
    {
      //go to home activity as soon as first run is finished
      startActivity(new Intent(this, home_activity.class));
      //just in case the user leaves the app in an odd way
      finish();
    }
  }

  /**
   * Create the notification channels for the app.
   * like, follow, donation, post, and comment notifications.
   */
  private void createNotificationChannel()
  {
    // NotificationChannel exists only from API 26, so on older versions no channel is created and
    // none is needed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      CharSequence like_notification_name = getString(R.string.likes_notification_channel_name);
      String like_notification_description = getString(R.string.likes_notification_channel_description);

      CharSequence follow_notification_name = "Follows";
      String follow_notification_description = "When a user follows you";

      CharSequence donation_notification_name = "Donations";
      String donation_notification_descripition = "When a user donates to you";

      CharSequence post_notification_name = "Posts";
      String post_notification_descripition = "When a user you follow posts";

      CharSequence comment_notification_name = "Comments";
      String comment_notification_descripition = "When a user comments on your post";


      // Every channel shares this importance, and once a channel is created the user's settings
      // for it take precedence over later code changes.
      int importance = NotificationManager.IMPORTANCE_DEFAULT;

      // The channel ids are the keys notifications must be posted under, so changing one creates a
      // new channel rather than renaming the old one.
      NotificationChannel like_notification_channel = new NotificationChannel("like_notification", like_notification_name, importance);
      like_notification_channel.setDescription(like_notification_description);

      NotificationChannel follow_notification_channel = new NotificationChannel("follow_notification", follow_notification_name, importance);
      follow_notification_channel.setDescription(follow_notification_description);

      NotificationChannel post_notification_channel = new NotificationChannel("post_notification", post_notification_name, importance);
      post_notification_channel.setDescription(post_notification_descripition);

      NotificationChannel donation_notification_channel = new NotificationChannel("donation_notification", donation_notification_name, importance);
      donation_notification_channel.setDescription(donation_notification_descripition);

      NotificationChannel comment_notification_channel = new NotificationChannel("comment_notification", comment_notification_name, importance);
      comment_notification_channel.setDescription(comment_notification_descripition);


      NotificationManager notificationManager = this.getSystemService(NotificationManager.class);

      // Creating a channel that already exists only updates its name and description, so calling
      // this on every launch is harmless.
      notificationManager.createNotificationChannels(new ArrayList<NotificationChannel>(Arrays.asList(
              new NotificationChannel[]{like_notification_channel, follow_notification_channel, donation_notification_channel, post_notification_channel, comment_notification_channel})));
    }
  }
}
