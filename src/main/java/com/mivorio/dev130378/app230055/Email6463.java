/*
 * Reads an email's address, subject and body from string resources through the application
 * context, then passes them with the caller's own context to EmailIntents.sendEmail.
 */
package com.mivorio.dev130378.app230055;

import android.content.Context;
import android.content.res.Resources;

public class Email6463 {
    public void runIntent(Context context){
    	Context applicationContext = context.getApplicationContext();
    	Resources resources = applicationContext.getResources();
    	String address = resources.getString(R.string.Email6463_address);
    	String subject = resources.getString(R.string.Email6463_subject);
    	String text = resources.getString(R.string.Email6463_text);
    	EmailIntents.sendEmail(context, address, subject, text);
    }
}
