/*
 * Opens an email app on a message to one address, with the subject and body already filled in.
 */
package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and sends the email intent that Email6463 asks for.
 */
public class EmailIntents {

    public static void sendEmail(Context context, String address, String subject, String text) {
        // A mailto URI with SENDTO leaves only email apps to handle the intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Needed when context is not an activity, which cannot otherwise start one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
