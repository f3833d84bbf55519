package com.calrolin.android.sdks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class FacebookLauncher {
    public static void openFacebookProfile(Activity activity, String ftn) {
        String facebookUrl = "fb://profile/" + ftn;
        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));

        try {
            activity.startActivity(facebookIntent);
        } catch (ActivityNotFoundException e) {
            String fuckurl = "http://touch.facebook.com/pages/x/" + ftn;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fuckurl));
            activity.startActivity(intent);
        }
    }
}
