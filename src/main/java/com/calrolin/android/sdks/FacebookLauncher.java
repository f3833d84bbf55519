package com.calrolin.android.sdks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class FacebookLauncher {
    public static void openFacebookProfile(Activity activity, String pageId) {
        String facebookUrl = "fb://profile/" + pageId;
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));

        try {
            activity.startActivity(facebookIntent);
        } catch (ActivityNotFoundException e) {
            // If no browser handles this URL either, the second startActivity throws, and that
            // exception is not caught here.
            String browserUrl = "http://touch.facebook.com/pages/x/" + pageId;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUrl));
            activity.startActivity(intent);
        }
    }
}
