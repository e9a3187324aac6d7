/*
 * Shows the Drive file id that arrives with a Drive open or view intent as the text of a button on
 * its screen. For any other action the activity finishes straight away.
 */
package uk.co.zenlerix.kps.backup.drive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Button;

import uk.co.zenlerix.passwordsafe.R;

public class DriveHandlerActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be in place before its views can be looked up
        setContentView(R.layout.drivehandler);
        
        Intent i = getIntent();
        String action = i.getAction();
        
        // The action is logged at error level under the tag "DRIVE" so that every launch shows up
        // in the log.
        Log.e("DRIVE", action);
        
        if(action.equals("drive.intent.action.DRIVE_OPEN") || action.equals("android.intent.action.VIEW"))
        {
            // The id is read from the "resourceId" extra and is shown without checks.
            String FileId = i.getStringExtra("resourceId"); 
            
            
            Button b = (Button) findViewById(R.id.button1);
            b.setText(FileId);
        }
        else
        {
            // Any other action ends the activity, so its layout is never used.
            finish();
        }
    }
}
