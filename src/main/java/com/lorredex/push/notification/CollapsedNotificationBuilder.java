/*
 * Builds the RemoteViews for the collapsed custom notification layout. Setters store their value
 * and, when a view exists, apply some of it at once. build then writes the text again, sets
 * gravity from the text direction, sets padding, visibility and the large icon, adds up to three
 * action buttons from NotificationActionViews, and returns the same RemoteViews it has been
 * editing. Without a context no view is made, so the setters only store values and build returns
 * null.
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

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.R;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Collections;

public class CollapsedNotificationBuilder {

  private Context context;

  private RemoteViews collapsedView;

  private CharSequence contentTitle;
  private CharSequence contentText;
  private int color = Color.WHITE;
  private ArrayList<NotificationCompat.Action> actions;
  private boolean alignRight = false;
  private boolean reverseActions = false;
  private Bitmap largeIcon;

  /**
   * RemoteViews only records the package and layout id here; later calls are queued as actions
   * that are applied when the notification is shown.
   */
  public CollapsedNotificationBuilder(Context context) {
    this.context = context;
    if (context != null) {
      collapsedView = new RemoteViews(context.getPackageName(), R.layout.notification_collapsed);
    } else {
      Log.e(AdpPushClient.TAG, "Builder: context is null");
    }
  }

  public CollapsedNotificationBuilder setTitle(CharSequence title) {
    this.contentTitle = title;
    if (collapsedView == null) {
      Log.e(AdpPushClient.TAG, "setTitle: mCollapseView is null");
      return this;
    }
    if (title != null) {
      collapsedView.setTextViewText(R.id.not_coll_title, title);
    } else {
      collapsedView.setViewVisibility(R.id.not_coll_title, View.GONE);
    }
    return this;
  }

  public CollapsedNotificationBuilder setBody(@NonNull CharSequence body) {
    // The stored copy used by build has the platform line separator replaced by spaces. A null
    // body throws NullPointerException here.
    contentText = body.toString().replace(System.getProperty("line.separator"), " ");
    if (collapsedView == null) {
      Log.e(AdpPushClient.TAG, "setBody: mCollapseView is null");
      return this;
    }
      collapsedView.setTextViewText(R.id.not_coll_title, body);
    return this;
  }

  public CollapsedNotificationBuilder setLargeIcon(Bitmap bmp) {
    this.largeIcon = bmp;
    if (collapsedView == null) {
      Log.e(AdpPushClient.TAG, "setLargeIcon: mCollapseView is null");
      return this;
    }
    if(bmp == null){
      collapsedView.setViewVisibility(R.id.not_coll_title, View.GONE);
      collapsedView.setViewVisibility(R.id.not_coll_title, View.GONE);
    }
    return this;
  }

  public CollapsedNotificationBuilder setColor(int color) {
    this.color = color;
    return this;
  }


  public CollapsedNotificationBuilder setActions(ArrayList<NotificationCompat.Action> actions) {
    this.actions = actions;
    return this;
  }


  public RemoteViews build() {
    if (collapsedView == null) {
      Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mCollapseView is null");
      return null;
    }
    String text = contentText == null ? null : contentText.toString();
    // Bidi with a left-to-right default treats a missing body, or text with no strong direction,
    // as left-to-right. Any right-to-left run makes isLeftToRight false, and the title is then
    // aligned END.
    Bidi bidi = text == null ? null : new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
    boolean isLeftToRight = bidi == null || bidi.isLeftToRight();

    if (isLeftToRight) {
      collapsedView.setInt(R.id.not_coll_title, "setGravity", Gravity.START);
    } else {
      collapsedView.setInt(R.id.not_coll_title, "setGravity", Gravity.END);
    }

    // Only on API 23 and lower does the title get 10dp padding on the left, top and right. The
    // inner JELLY_BEAN check is there because setViewPadding exists only from API 16.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
      if (collapsedView == null) {
        Log.e(AdpPushClient.TAG, "remoteViewsBuilder: mCollapseView is null");
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          Resources r = context.getResources();
          // Converts 10dp to pixels with rounding: at density 2.75, 27.5 + 0.5 gives 28.
          int padding = (int) (10 * r.getDisplayMetrics().density + 0.5f);
          collapsedView.setViewPadding(R.id.not_coll_title, padding, padding, padding, 0);
        }
      }
    }

    if (contentText == null) {
      collapsedView.setViewVisibility(R.id.not_coll_title, View.GONE);
    } else {
      collapsedView.setTextViewText(R.id.not_coll_title, contentText);
    }

    // A title made only of whitespace counts as missing. RemoteViews replays its actions in the
    // order they were added, so what is set here wins over earlier writes to the same view.
    if (contentTitle == null || contentTitle.toString().trim().length() == 0) {
      collapsedView.setViewVisibility(R.id.not_coll_title, View.GONE);
      Resources resources = context.getResources();
      int paddingSize = (int) (10 * resources.getDisplayMetrics().density + 0.5f);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        collapsedView.setViewPadding(R.id.not_coll_title, 0, paddingSize, 0, 0);
      }
    } else {
      collapsedView.setTextViewText(R.id.not_coll_title, contentTitle);
      collapsedView.setViewVisibility(R.id.not_coll_title, View.VISIBLE);
    }

    // Both views stay hidden whatever the setters did.
    collapsedView.setViewVisibility(R.id.collapse_icon, View.GONE);
    collapsedView.setViewVisibility(R.id.not_coll_content_layout, View.GONE);


    // A large icon, if set, fills not_coll_small_icon and makes it visible. With no icon, that
    // view keeps the state the layout gives it.
    if (this.largeIcon != null) {
      if (isLeftToRight) {
        collapsedView.setImageViewBitmap(R.id.not_coll_small_icon, this.largeIcon);
        collapsedView.setViewVisibility(R.id.not_coll_small_icon, View.VISIBLE);
      } else {
        collapsedView.setImageViewBitmap(R.id.not_coll_small_icon, this.largeIcon);
        collapsedView.setViewVisibility(R.id.not_coll_small_icon, View.VISIBLE);
      }
    }


    if (alignRight) {
      collapsedView.setInt(R.id.not_coll_content_layout, "setGravity", Gravity.END);
    } else {
      collapsedView.setInt(R.id.not_coll_content_layout, "setGravity", Gravity.START);
    }


    // A null or empty list hides the action row; otherwise only the first three actions become
    // buttons, so five actions give three. addView appends, so calling build again on this builder
    // adds another set of buttons to the same RemoteViews.
    if (actions == null || actions.isEmpty()) {
      collapsedView.setViewVisibility(R.id.action_layout, View.GONE);
    } else {
      final ArrayList<NotificationCompat.Action> theseActions = actions;
      if (reverseActions) {
        Collections.reverse(theseActions);
      }
      int nActions = Math.min(theseActions.size(), 3);
      for (int i = 0; i < nActions; i++) {
        collapsedView
          .addView(R.id.action_layout,
            NotificationActionViews.buildActionView(theseActions.get(i), color, context));
      }
    }
    return collapsedView;
  }

}
