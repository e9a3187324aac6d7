/*
 * Entry activity with no layout of its own; it at once starts the login activity through
 * Utils.startActivity, passing true.
 */
package uk.co.zenlerix.kps;

import android.app.Activity;
import android.os.Bundle;

import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.login.LoginActivity_;

public class Main extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.startActivity(Main.this, LoginActivity_.class,true);
    }
}
