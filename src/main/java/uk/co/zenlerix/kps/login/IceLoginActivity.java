/*
 * Logs an Ice user, chosen by the IceUser extra, into the current wallet. On first display SetUp
 * picks a login fragment from the user's password type. That fragment calls back into
 * CheckPassword, which uses the entered password to decrypt the user's stored wallet password. On
 * success, Login opens the wallet with the recovered password as Encryption.Current and shows a
 * folder list flagged Ice. LoggedIn is kept in instance state so that a recreated activity does
 * not show the login fragment again.
 */
package uk.co.zenlerix.kps.login;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;

import uk.co.zenlerix.kps.cardlist.EditItemDialog;
import uk.co.zenlerix.kps.cardlist.IFragDetailsHost;
import uk.co.zenlerix.kps.cardlist.fragCardDetails;
import uk.co.zenlerix.kps.folderlist.FragFolderList;
import uk.co.zenlerix.kps.helpers.DataHelper;
import uk.co.zenlerix.kps.helpers.Encryption;
import uk.co.zenlerix.kps.helpers.Flags;
import uk.co.zenlerix.kps.helpers.IceHelper;
import uk.co.zenlerix.kps.helpers.PrefsHelper;
import uk.co.zenlerix.kps.helpers.Utils;
import uk.co.zenlerix.kps.helpers.WalletPrefsHelper;
import uk.co.zenlerix.kps.helpers.base.TimeoutActivity;
import uk.co.zenlerix.kps.helpers.enums.eEncryptionType;
import uk.co.zenlerix.kps.helpers.enums.ePasswordType;
import uk.co.zenlerix.passwordsafe.R;

@EActivity
public class IceLoginActivity extends TimeoutActivity implements ILoginHost, IFragDetailsHost {
    @ViewById(R.id.toolbar) Toolbar toolbar;

    @Extra("IceUser") int IceUser;
    @InstanceState boolean LoggedIn;
    ImageView imgFlag;
    PrefsHelper ph = null;
    WalletPrefsHelper wp = null;
    String IceName;
    Drawable IceIcon;

    @Override
    public void onCreate(Bundle b) {
        // Theme and locale are applied before super.onCreate and setContentView so the layout
        // inflates with them.
        ph = PrefsHelper.Current(getApplicationContext());
        wp = WalletPrefsHelper.Current(getApplicationContext());
        Utils.applyTheme(this, wp.getCurrentTheme());
        Utils.setLocale(this.getApplicationContext(), ph.getManualLanguage());

        super.onCreate(b);
        setContentView(R.layout.loginactivity);
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack, back first resets to the login screen; super.onBackPressed
        // still runs afterwards.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            Utils.ResetToLogin(this);
        super.onBackPressed();
    }

    @AfterViews
    void AfterViews() {
        imgFlag = (ImageView) findViewById(R.id.imgFlag);
        ImageButton ib = (ImageButton) findViewById(R.id.btn_ice);
        ib.setVisibility(View.VISIBLE);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.ResetToLogin(IceLoginActivity.this);

            }
        });

        // FLAG_SECURE blocks screenshots and screen capture unless the preference allows them.
        if (!ph.getAllowScreenShot())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        IceName = wp.getIceName();
        IceIcon = Utils.LoadIcon(getApplicationContext(), DataHelper.Current, wp.getIceIcon());

        imgFlag.setVisibility(View.GONE);
        getSupportActionBar().setTitle(IceName);
        getSupportActionBar().setIcon(IceIcon);

        // After recreation LoggedIn is true, so the fragment restored by the FragmentManager stays
        // in place instead of being replaced.
        if (!LoggedIn)
            SetUp();
    }

    private void SetUp() {
        IceHelper.IceUser i = IceHelper.getUser(getApplicationContext(), IceUser);
        String WalletName = ph.getWalletName();
        // The wallet's DataHelper is opened without keeping a reference; DataHelper.CloseCurrent
        // at the end of SetUp closes the current helper.
        new DataHelper(getApplicationContext(), WalletName, true);
        // The wallet name shows without its extension, so "Safe.db" gives a title ending " -
        // Safe". Login later swaps this title back to IceName.
        getSupportActionBar().setTitle(getString(uk.co.zenlerix.dazdrive.R.string.app_name) + " - " + Wallet.getWalletNameWithoutExtension(WalletName));

        // PIN and SUPERPIN both use the super-pin fragment, with arguments 0 and 1. Any type not
        // listed falls through to the password fragment, which may also raise the soft keyboard.
        ePasswordType pt = ePasswordType.fromInt(i.getType());
        Fragment f;
        switch (pt) {
            case PIN:
                f = FragLoginSuperPin.newInstance(0);
                break;
            case LOCKSCREEN:
                f = FragLoginLockScreen.newInstance(0);
                break;
            case SUPERPIN:
                f = FragLoginSuperPin.newInstance(1);
                break;
            default:
                f = FragLoginPassword.newInstance(0);
                if (ph.getAutoKeyboard())
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                break;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragHolder, f, "IceLogin");
        ft.commit();

        DataHelper.CloseCurrent();
    }

    @Override
    public boolean CheckPassword(String Password) {
        IceHelper.IceUser i = IceHelper.getUser(getApplicationContext(), IceUser);
        String WalletName = ph.getWalletName();
        new DataHelper(getApplicationContext(), WalletName, true);

        Encryption ice = new Encryption(256);
        ice.setPassword(Password);
        String Adm = ice.decrypt(i.getEncryptedPassword());

        // The helper is closed before Login, because Login opens its own DataHelper and leaves it
        // open for the session.
        DataHelper.CloseCurrent();
        if (Adm == null)
            return false;
        else
            Login(i, WalletName, Adm);
        return true;
    }

    /**
     * The title and icon are put back to the Ice name and icon, replacing the wallet title set in
     * SetUp. The user is marked as used. The wallet's encryption type is read from its database to
     * size Encryption.Current, which then gets the decrypted wallet password before the folder
     * list replaces the login fragment.
     */
    private void Login(IceHelper.IceUser i, String WalletName, String Password) {
        getSupportActionBar().setTitle(IceName);
        getSupportActionBar().setIcon(IceIcon);

        i.setUsed(getApplicationContext());
        new DataHelper(getApplicationContext(), WalletName, true);
        eEncryptionType enc = LoginActivity.getEncryptionType(DataHelper.Current.db());
        Encryption.Current = new Encryption(enc.getBitLength());
        Encryption.Current.setPassword(Password);
        FragFolderList f = FragFolderList.newInstance(Flags.ICE, getString(R.string.Ice));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragHolder, f, "RootFolder");
        ft.commit();

        LoggedIn = true;
    }

    /**
     * In this activity, renaming, icon changes and picture changes do nothing; getFolderList
     * returns null and isVisible returns false.
     */
    @Override
    public void SetNewName(String NewName, String NewGroup) {

    }

    @Override
    public void SetNewIcon(Drawable icon) {

    }

    @Override
    public FragFolderList getFolderList() {
        return null;
    }

    @Override
    public Boolean isVisible(fragCardDetails f) {
        return false;
    }

    @Override
    public void clickChangePicture(EditItemDialog eid, View v) {

    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }
}
