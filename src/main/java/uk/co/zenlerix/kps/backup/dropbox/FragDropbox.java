/*
 * Shows the Dropbox backup and restore page with the wallet's last backup time, and preselects
 * Restore when created with mode FILELOAD. On OK, the chosen op and the last-backup TextView are
 * passed to the hosting BackupActivity's DropboxAuthenticate, which carries out the transfer. The
 * page must therefore be hosted by a BackupActivity.
 */
package uk.co.zenlerix.kps.backup.dropbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import uk.co.zenlerix.kps.backup.BackupActivity;
import uk.co.zenlerix.kps.backup.eBackupType;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.passwordsafe.R;

public class FragDropbox extends Fragment
{
    eBackupType _type = eBackupType.DROPBOX;
    View rootview;
    TextView txtLastBackup;
    
    /**
     * These values serve both as the Mode argument of newInstance and as the op passed to
     * DropboxAuthenticate.
     */
    static final int FILESAVE = 0;
    static final int FILELOAD = 1;

    public FragDropbox()
    {
    }

    public static FragDropbox newInstance(int Mode)
    {
    	FragDropbox f = new FragDropbox();
        Bundle args = new Bundle();
        args.putInt("Mode", Mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        rootview = inflater.inflate(R.layout.backup_dropbox, container, false);
        txtLastBackup = (TextView) rootview.findViewById(R.id.txtLastBackup);
        // The saved last-backup time for this wallet is shown as soon as the view exists.
        Utils.setLastBackup(txtLastBackup, WalletPrefsHelper.Current(container.getContext().getApplicationContext()).getLastDropboxBackup());
        
        if(getArguments().getInt("Mode") == FILELOAD)
        {
    		RadioGroup rdo = (RadioGroup) rootview.findViewById(R.id.rdoGroup);
    		rdo.check(R.id.rdoRestore);
        }
        return rootview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Button btn = (Button) rootview.findViewById(R.id.btnOK);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The cast throws ClassCastException if the fragment sits in any other activity.
            	BackupActivity ba = (BackupActivity) getActivity();
            	RadioGroup rdo = (RadioGroup) rootview.findViewById(R.id.rdoGroup);
            	// FILESAVE is the default when neither radio button is checked.
            	int op = FILESAVE;
            	if(rdo.getCheckedRadioButtonId() == R.id.rdoBackup)
            	{
            		op = FILESAVE;
            	}
            	else if (rdo.getCheckedRadioButtonId() == R.id.rdoRestore)
            	{
            		op = FILELOAD;
            	}
            	// The TextView is passed along so that the activity can show the new backup time.
            	ba.DropboxAuthenticate(op, txtLastBackup);
            }
        });
    }
}
