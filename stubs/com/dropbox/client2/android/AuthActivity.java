// Stand-in for the Dropbox client library's sign-in screen: a plain screen of the stand-in's own. It asks nothing and
// signs in at once, then finishes, so the screen that started the sign-in resumes and finishes it through the session.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

public class AuthActivity extends Activity {

    /** Set when this screen has signed in; the session reads it and clears it as it links. */
    static boolean signedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signedIn = true;
        finish();
    }
}
