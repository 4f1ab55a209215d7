/*
 * A builder for an Android notification channel. Its setters store the id, name, importance, sound
 * and light colour, and each returns the builder. build() turns them into a NotificationChannel,
 * registers it with the NotificationManager and returns it. Importance defaults to
 * IMPORTANCE_HIGH, and lights stay off unless a colour is set.
 */
package com.lorredex.push;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

public class NotificationChannelBuilder {


    private String channelId;
    private String name;
    private int importance;
    private String sound;
    private Context context;
    /**
     * -1 marks that no light colour was set. Since -1 is opaque white in ARGB, white cannot be
     * requested.
     */
    private int lightColor = -1;


    public NotificationChannelBuilder(String id, Context context) {
        this.importance = NotificationManager.IMPORTANCE_HIGH;
        this.context = context;
        this.setChannelId(id);
    }

    public NotificationChannelBuilder setLightColor(int colorArgb) {
        this.lightColor = colorArgb;
        return this;
    }



    @TargetApi(Build.VERSION_CODES.O)
    public NotificationChannel build() {
        NotificationChannel channel = null;
        String id = channelId;
        String n = name;
        int im = importance;
        String s = sound;
        int c = lightColor;

        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 26 nothing is created; build() logs at debug level and returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without a name, the channel is named after its id.
            channel = new NotificationChannel(id, n == null || n.isEmpty() ? id : n.substring(0, 1).toUpperCase() + n.substring(1), im);

            // The channel uses the default notification ringtone unless a raw resource with the
            // given sound name exists.
            Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder aab = new AudioAttributes.Builder();
                aab.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                aab.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                audioAttributes = aab.build();
                if (s != null) {
                    // getIdentifier returns 0 for an unknown name, so an unmatched sound keeps the
                    // default ringtone without any log.
                    if(context.getResources().getIdentifier(s, "raw", context.getPackageName()) != 0) {
                        soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + s);
                    }
                }
            }
            if (audioAttributes != null) {
                // The strings "null" and "nil" mean silence. An unset sound is different: it keeps
                // the default ringtone.
                if(sound !=null && (sound.contentEquals("null") || sound.contentEquals("nil")) ){
                    channel.setSound(null, null);
                }else {
                    channel.setSound(soundUri, audioAttributes);
                }
            }
            if (c != -1) {
                channel.enableLights(true);
                channel.setLightColor(c);
            }

            // If the service is unavailable, the channel is still returned but is not registered.
            if (notificationManager != null) {
                // Registering an id that already exists does not change its sound or lights on the
                // device; the system keeps the first settings.
                notificationManager.createNotificationChannel(channel);
            }
        }else {
            ChabokLogger.debug("AdpPushLibrary", "Couldn't create notification channel, because is require api level 26");

        }

        return channel;
    }


    public NotificationChannelBuilder setSound(String sound) {
        this.sound = sound;
        return this;
    }


    public NotificationChannelBuilder setName(String name) {
        this.name = name;
        return this;
    }


    public NotificationChannelBuilder setChannelId(String id) {
        this.channelId = id;
        return this;
    }

    public NotificationChannelBuilder setImportance(int importance) {
        this.importance = importance;
        return this;
    }
}
