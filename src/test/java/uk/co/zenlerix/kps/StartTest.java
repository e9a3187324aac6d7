/*
 * Checks the first screen of a fresh run: starting from the launcher must land on the login
 * activity, which shows the create-wallet button.
 */
package uk.co.zenlerix.kps;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import uk.co.zenlerix.kps.login.LoginActivity_;
import uk.co.zenlerix.passwordsafe.R;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start: kps.Main opens the login screen, which on a first run shows the new-wallet form. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsNewWalletForm() throws Exception {
        // start resets the app's static state and follows every activity the launcher opens,
        // returning the last one.
        Activity screen = AppRun.start();

        // The visible texts and a PNG are written out for inspection; only the two assertions
        // decide the result.
        List<String> texts = AppRun.texts(screen.getWindow().getDecorView());
        System.out.println("Screen: " + screen.getClass().getName());
        for (String t : texts) System.out.println("  " + t);
        AppRun.screenshot(screen, new File("target/start.png"));
        System.out.println("Screenshot: target/start.png");

        assertTrue(screen instanceof LoginActivity_);
        assertNotNull(screen.findViewById(R.id.btnCreateWallet));
    }
}
