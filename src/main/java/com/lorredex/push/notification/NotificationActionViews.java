/*
 * Makes one RemoteViews button for each notification action, with a tinted icon bitmap, a title
 * and a click intent, for the custom layouts of the two notification builders. dpToPx gives their
 * paddings in pixels.
 */
package com.lorredex.push.notification;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lorredex.push.R;

public class NotificationActionViews {

  public static RemoteViews buildActionView(NotificationCompat.Action notificationAction,
                                            int color, Context context) {

    // An action without a PendingIntent is still shown but gets no click handler.
    boolean actionIsTombstone = (notificationAction.actionIntent == null);

    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_action);
    Bitmap bmp = null;
    int icon = notificationAction.getIcon();
    try {
      Drawable drawable;
      // The theme-aware getDrawable exists from API 21; older versions use the single-argument
      // form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        drawable = context.getResources().getDrawable(icon, context.getTheme());
      } else {
        drawable = context.getResources().getDrawable(icon);
      }
      final int intrinsicWidth = drawable.getIntrinsicWidth();
      final int intrinsicHeight = drawable.getIntrinsicHeight();
      bmp = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
      drawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
      // SRC_IN keeps the drawable's alpha and replaces its color with the given one, so the icon
      // takes the tint. COLOR_DEFAULT leaves it untinted.
      if (color != NotificationCompat.COLOR_DEFAULT) {
        PorterDuffColorFilter colorFilter =
          new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        drawable.mutate().setColorFilter(colorFilter);
      }
      drawable.draw(new Canvas(bmp));
    } catch (Resources.NotFoundException e) {
      e.printStackTrace();
      bmp = null;
    }

    if (bmp != null) {
      remoteViews.setImageViewBitmap(R.id.action_image, bmp);
      remoteViews.setViewVisibility(R.id.action_image, View.VISIBLE);
    } else {
      // A missing icon resource gives a text-only button with 20dp horizontal and 5dp vertical
      // padding.
      remoteViews.setViewVisibility(R.id.action_image, View.GONE);
      int verticalPadding = dpToPx(5, context);
      int horizontalPadding = dpToPx(20, context);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        remoteViews.setViewPadding(R.id.action_container, horizontalPadding, verticalPadding, horizontalPadding,
          verticalPadding);
      }
    }

    // White, the builders' default color, leaves the layout's text color as it is.
    if (color != Color.WHITE) {
      remoteViews.setTextColor(R.id.action_text, color);
    }

    remoteViews.setTextViewText(R.id.action_text, notificationAction.title);

    if (!actionIsTombstone) {
      remoteViews.setOnClickPendingIntent(R.id.action_container, notificationAction.actionIntent);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      // The title also serves as the content description for accessibility, which is available
      // from API 15.
      remoteViews.setContentDescription(R.id.action_container, notificationAction.title);
    }
    return remoteViews;
  }

  public static int dpToPx(int dp, Context context) {
    // Rounds to the nearest pixel for positive values: 5dp at density 1.5 gives (int)(7.5 + 0.5) =
    // 8.
    float density = context.getResources().getDisplayMetrics().density;
    return (int) (dp * density + 0.5f);
  }

}
