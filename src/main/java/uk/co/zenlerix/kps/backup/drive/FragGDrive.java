/*
 * Lets the user back up or restore the wallet database through Google Drive. It checks Google Play
 * Services first and then hands the transfer to DriveManagerActivity. The Drive account comes from
 * wallet preferences; if none is saved, the account picker is started and its result saves the
 * account and carries on. onActivityResult handles two kinds of result: the picker result, with a
 * request code equal to the op, and the DriveManagerActivity result, with the op minus 1000. After
 * a successful backup it records the time. After a successful restore it applies the restored
 * preferences and may send the user back to login. The theme in use is captured before each run so
 * that a change from a restore can be detected.
 */
package uk.co.zenlerix.kps.backup.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Calendar;

import uk.co.zenlerix.dazdrive.DriveManagerActivity;
import uk.co.zenlerix.kps.backup.eBackupType;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.login.Wallet;
import uk.co.zenlerix.passwordsafe.R;

/**
 * Google Drive backup and restore page. The account picker uses request code 1000 for backup and
 * 1001 for restore. DriveManagerActivity is started with the op minus 1000, so its results arrive
 * as 0 for backup or 1 for restore, with RESULT_OK when the operation succeeded.
 */
public class FragGDrive extends Fragment
{
    eBackupType _type = eBackupType.GDRIVE;
    View rootview;
    TextView txtLastBackup;
    /**
     * This stays empty until doOperation runs, and the restore branch of onActivityResult compares
     * the restored theme against it.
     */
    String OldTheme = "";

    public FragGDrive()
    {
    }

    /**
     * A Mode of 1 preselects Restore; any other value keeps the button that the layout checks.
     */
    public static FragGDrive newInstance(int Mode)
    {
        FragGDrive f = new FragGDrive();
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
        rootview = inflater.inflate(R.layout.backup_gdrive, container, false);
        txtLastBackup = (TextView) rootview.findViewById(R.id.txtLastBackup);
        // The wallet's saved last-backup time is shown as soon as the view exists.
        Utils.setLastBackup(txtLastBackup, WalletPrefsHelper.Current(container.getContext().getApplicationContext()).getLastGDriveBackup());

        if(this.getArguments().getInt("Mode") == 1)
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
        // The click listener is attached here, once the fragment has an activity, because the
        // click path calls getActivity for the Play Services check.
        Button btn = (Button) rootview.findViewById(R.id.btnOK);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {

                RadioGroup rdo = (RadioGroup) rootview.findViewById(R.id.rdoGroup);
                // BACKUP is the default when neither radio button is checked.
                int op = DriveManagerActivity.BACKUP;
                if(rdo.getCheckedRadioButtonId() == R.id.rdoBackup)
                {
                    op = DriveManagerActivity.BACKUP;
                }
                else if(rdo.getCheckedRadioButtonId() == R.id.rdoRestore)
                {
                    op = DriveManagerActivity.RESTORE;
                }
                int play = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                // These three results can be resolved by the user, so Play Services shows its own
                // dialog for them and no operation starts.
                if(play == ConnectionResult.SERVICE_MISSING || play == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                        || play == ConnectionResult.SERVICE_DISABLED)
                {
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(play, getActivity(), 0);
                    dialog.show();
                }
                else if(play == ConnectionResult.SUCCESS)
                {
                    doOperation(op);


                }
                else
                {
                    // Any other result only shows its numeric code in a toast.
                    Utils.showToastLong(getActivity(), "Google Drive Reported Error :"+play);
                }
            }
        });
    }

    private void doOperation(int op)
    {
        // The theme is read before any restore, so the later comparison shows whether the restored
        // preferences changed it.
        OldTheme = WalletPrefsHelper.Current(getActivity()).getCurrentTheme();
        String Email = WalletPrefsHelper.Current(getActivity()).getDriveAccount();
        // A saved account skips the picker. A null or empty account starts the picker with request
        // code op, and the first branch of onActivityResult routes its result back to doAuth.
        if(Email != null && !Email.equals(""))
        {
            doAuth(Email, op);
        }
        else
        {
            // Only accounts of type "com.google" are offered, and the picker does not force a
            // prompt when a single account exists.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
            startActivityForResult(intent, op);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // When no DataHelper is available, a new one is made for the current wallet name before
        // any result is handled.
        if(!DataHelper.IsAvailable())
        {
            Context c = this.getActivity().getApplicationContext();
            DataHelper.Current = new DataHelper(c, PrefsHelper.Current(c).getWalletName(), true);
        }

        // This matches the picker result. The non-short-circuit | gives the same result as ||. A
        // cancelled picker saves nothing and starts no transfer.
        if ((requestCode == DriveManagerActivity.BACKUP) | (requestCode == DriveManagerActivity.RESTORE))
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The chosen account is saved so that later runs skip the picker.
                String Email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                WalletPrefsHelper.Current(getActivity()).setDriveAccount(Email);
                doAuth(Email, requestCode);
            }
        }

        // Request code 0 is the backup run (1000 - 1000). When it succeeded, the last-backup time
        // is recorded and shown.
        if((requestCode + 1000) == DriveManagerActivity.BACKUP && resultCode == Activity.RESULT_OK)
        {
            // The time is stored in milliseconds since the epoch and shown straight away.
            long c = Calendar.getInstance().getTimeInMillis();
            WalletPrefsHelper.Current(getActivity()).setLastGDriveBackup(c);
            Utils.setLastBackup(txtLastBackup, c);
        }

        // Request code 1 is the restore run (1001 - 1000). When it succeeded, restored preferences
        // are applied before the password and theme checks.
        if((requestCode + 1000) == DriveManagerActivity.RESTORE && resultCode == Activity.RESULT_OK)
        {
            // The restored wallet's preferences are applied before the password check, because
            // that check and the theme read that follows both depend on them.
            Utils.PrefRestore(this.getActivity(), PrefsHelper.Current(getActivity()).getWalletName());

            // If the restored wallet's password differs, the user is told and sent back to login.
            if(! Wallet.CheckPassword())
            {
                Utils.showToastLong(getActivity(), getString(R.string.RestorePassDiff));
                Utils.ResetToLogin(getActivity());
            }
            else
            {
                WalletPrefsHelper.ClearCurrent(); // to re-load the restored values !
                // The theme is compared without regard to case. A different theme shows a toast
                // and returns to login.
                if(!OldTheme.equalsIgnoreCase(WalletPrefsHelper.Current(getActivity()).getCurrentTheme()))
                {
                    Utils.showToastLong(getActivity(), getString(R.string.ThemeChanged));
                    Utils.ResetToLogin(getActivity());
                }
            }
        }
    }

    /**
     * Starts DriveManagerActivity with the op, the wallet file name, its full database path, the
     * account and the wallet MIME type. The request code is Op minus 1000 so that the result can
     * be told apart from the picker result. For example, an Op of 1001 gives request code 1, and
     * onActivityResult matches it through 1 + 1000 == RESTORE.
     */
    private void doAuth(String Email, int Op)
    {
        PrefsHelper ph = new PrefsHelper(getActivity());
        // The name with the extension serves as both the Drive file name and the local database
        // file name.
        String WalletName = Wallet.getWalletNameWithExtension(ph.getWalletName());

        Intent i = new Intent(getActivity(), DriveManagerActivity.class);
        i.putExtra("DRIVEOP", Op);
        i.putExtra("FILENAME", WalletName);
        i.putExtra("FILEPATH", getActivity().getDatabasePath(WalletName).getAbsolutePath());
        i.putExtra("DRIVEACCOUNT", Email);
        i.putExtra("MIMETYPE", "application/vnd.zenlerix.wallet");
        startActivityForResult(i, Op - 1000);
    }
}
