/*
 * Android's ringtone player in a run (robolectric.properties loads it): it plays nothing and
 * records each sound that the app asks it to play.
 */
package com.selvarel.traid.customers.host;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RingtoneManager.class)
public class Speaker {
    public static final List<Uri> played = new ArrayList<>();

    /**
     * This always returns a ringtone, whatever the uri, whereas Android may return null for a uri
     * it cannot play. Nothing is ever heard.
     */
    @Implementation
    public static Ringtone getRingtone(Context context, Uri uri) {
        return new Ringtone(context, true) {
            @Override
            public void play() {
                played.add(uri);
            }

            @Override
            public void stop() {
            }
        };
    }
}
