/*
 * Builds the RemoteViews for the expanded custom notification layout, with a title, a body, an
 * optional picture, a large icon and action buttons. Setters store values and apply them to the
 * current view. build may replace that view, then writes the stored values again, sets gravity and
 * padding from the body's direction and the API level, and adds up to three buttons from
 * NotificationActionViews. With a null context no view exists and build returns null.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.R;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Collections;

public class ExpandedNotificationBuilder {

  private Context context;
  /**
   * Replaced in build when no image is set, so what the setters wrote to it may not survive.
   */
  private RemoteViews expandedView;
  private CharSequence title;
  private CharSequence body;
  private Bitmap largeIcon;
  private Bitmap image;
  private int color = Color.WHITE;
  private ArrayList<NotificationCompat.Action> actions;
  private boolean alignRight = false;
  private boolean reverseActions = false;

  public ExpandedNotificationBuilder(Context context) {
    this.context = context;
    if (context != null) {
      expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_rtl_template);
    } else {
      Log.e(AdpPushClient.TAG, "Builder: context is null");
    }
  }

  public ExpandedNotificationBuilder setTitle(CharSequence title) {
    this.title = title;
    if (expandedView == null) {
      Log.e(AdpPushClient.TAG, "setTitle: mExpandedView is null");
      return this;
    }
    if (title != null) {
      expandedView.setTextViewText(R.id.not_final_title, title);
      expandedView.setViewVisibility(R.id.not_final_title, View.VISIBLE);
    } else {
      expandedView.setViewVisibility(R.id.not_final_title, View.GONE);
    }
    return this;
  }

  /**
   * Unlike in the collapsed builder, a null body is accepted here and hides the body view.
   */
  public ExpandedNotificationBuilder setBody(CharSequence body) {
    this.body = body;
    if (expandedView == null) {
      Log.e(AdpPushClient.TAG, "setBody: mExpandedView is null");
      return this;
    }
    if (body != null) {
      expandedView.setTextViewText(R.id.not_final_body, body);
      expandedView.setViewVisibility(R.id.not_final_body, View.VISIBLE);
    } else {
      expandedView.setViewVisibility(R.id.not_final_body, View.GONE);
    }
    return this;
  }


  public ExpandedNotificationBuilder setLargeIcon(Bitmap bmp) {
    this.largeIcon = bmp;
    if (expandedView == null) {
      Log.e(AdpPushClient.TAG, "setLargeIcon: mCollapseView is null");
      return this;
    }
    if(bmp == null){
      expandedView.setViewVisibility(R.id.not_coll_title, View.GONE);
      expandedView.setViewVisibility(R.id.not_coll_title, View.GONE);
    }
    return this;
  }
  /**
   * A null image hides not_final_image; build also checks the image to decide whether to start
   * from a fresh view.
   */
  public ExpandedNotificationBuilder setImage(Bitmap image) {
    this.image = image;
    if (expandedView == null) {
      Log.e(AdpPushClient.TAG, "setImage: mExpandedView is null");
      return this;
    }
    if (image != null) {
      expandedView.setImageViewBitmap(R.id.not_final_image, image);
      expandedView.setViewVisibility(R.id.not_final_image, View.VISIBLE);
    } else {
      expandedView.setViewVisibility(R.id.not_final_image, View.GONE);
    }
    return this;
  }


  public ExpandedNotificationBuilder setColor(int color) {
    this.color = color;
    return this;
  }


  public ExpandedNotificationBuilder setActions(ArrayList<NotificationCompat.Action> actions) {
    this.actions = actions;
    return this;
  }


  public RemoteViews build() {
    if (expandedView == null) {
      Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mExpandedView is null");
      return null;
    }
    // With no image, build drops the view the setters edited and starts from a new RemoteViews of
    // the same layout. Only what build writes below reaches it, including a single set of action
    // buttons.
    if(image == null){
      expandedView = new RemoteViews(context.getPackageName(), R.layout.notification_rtl_template);
    }
    String text = body == null ? null : body.toString();
    // A missing body, or text without a right-to-left run, counts as left-to-right; any
    // right-to-left run aligns the content layout END.
    Bidi bidi = text == null ? null : new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
    boolean isLeftToRight = bidi == null || bidi.isLeftToRight();

    if (isLeftToRight) {
      expandedView.setInt(R.id.not_final_content_layout, "setGravity", Gravity.START);
    } else {
      expandedView.setInt(R.id.not_final_content_layout, "setGravity", Gravity.END);
    }

    // On API 23 and below, the content layout gets 10dp padding on three sides. setViewPadding
    // needs API 16, hence the inner check.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
      if (expandedView == null) {
        Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mExpandedView is null");
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          // dpToPx rounds, so 10dp at density 1.5 gives (int)(15 + 0.5) = 15.
          int padding = NotificationActionViews.dpToPx(10, context);
          expandedView.setViewPadding(R.id.not_final_content_layout, padding, padding, padding, 0);
        }
      }
    }

    if (body == null) {
      expandedView.setViewVisibility(R.id.not_final_body, View.GONE);
    } else {
      expandedView.setTextViewText(R.id.not_final_body, body);
    }

    // A whitespace-only title counts as missing and gets top-only padding. Because RemoteViews
    // applies its actions in order, this padding replaces the one set above.
    if (title == null || title.toString().trim().length() == 0) {
      expandedView.setViewVisibility(R.id.not_final_title, View.GONE);
      Resources resources = context.getResources();
      int paddingSize = (int) (10 * resources.getDisplayMetrics().density + 0.5f);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        expandedView.setViewPadding(R.id.not_final_content_layout, 0, paddingSize, 0, 0);
      }
    } else {
      expandedView.setTextViewText(R.id.not_final_title, title);
    }

    // Visibility follows the stored image. A non-null image means the old view was kept, and
    // setImage already made the image visible there.
    if(image == null){
      expandedView.setViewVisibility(R.id.not_final_image, View.GONE);
    }else {
      expandedView.setImageViewBitmap(R.id.not_final_image, image);
    }

    expandedView.setViewVisibility(R.id.collapse_icon, View.GONE);
    expandedView.setViewVisibility(R.id.not_final_content_layout, View.GONE);


    // A large icon, if set, fills not_final_large_icon and makes it visible.
    if (this.largeIcon != null) {
      if (isLeftToRight) {
        expandedView.setImageViewBitmap(R.id.not_final_large_icon, this.largeIcon);
        expandedView.setViewVisibility(R.id.not_final_large_icon, View.VISIBLE);
      } else {
        expandedView.setImageViewBitmap(R.id.not_final_large_icon, this.largeIcon);
        expandedView.setViewVisibility(R.id.not_final_large_icon, View.VISIBLE);
      }
    }


    if (alignRight) {
      expandedView.setInt(R.id.not_final_content_layout, "setGravity", Gravity.END);
    } else {
      expandedView.setInt(R.id.not_final_content_layout, "setGravity", Gravity.START);
    }


    // A null or empty list hides the action row; otherwise at most three buttons are added, so
    // five actions give three. When an image kept the old view, a second build appends another
    // set.
    if (actions == null || actions.isEmpty()) {
      expandedView.setViewVisibility(R.id.not_final_action_layout, View.GONE);
    } else {
      final ArrayList<NotificationCompat.Action> theseActions = actions;
      if (reverseActions) {
        Collections.reverse(theseActions);
      }
      int nActions = Math.min(theseActions.size(), 3);
      for (int i = 0; i < nActions; i++) {
        expandedView
          .addView(R.id.not_final_action_layout,
            NotificationActionViews.buildActionView(theseActions.get(i), color, context));
      }
    }
    return expandedView;
  }

}
