/*
 * Displays either a help page or loaded HTML in a web view, on top of the expiry and lock checks
 * inherited from TimeoutActivity. The boolean extra "Help" picks the help page; otherwise the
 * "Image" extra is handed to a LicenseUtils task and the screen waits for showContent. AppState is
 * attached in onCreate and onResume and detached in onPause.
 */
package uk.co.zenlerix.kps.Helpers;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import uk.co.zenlerix.kps.IdResources;
import uk.co.zenlerix.kps.LayoutResources;
import uk.co.zenlerix.kps.StringIds;

public class ImageViewer extends TimeoutActivity {

   public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      // Window features must be requested before setContentView adds content, so this call has to
      // stay ahead of it.
      getWindow().requestFeature( Window.FEATURE_PROGRESS );
      setContentView( LayoutResources.imageViewer );

      Intent callingIntent = getIntent();
      boolean help = callingIntent.getBooleanExtra( "Help", false );
      if ( help ) {
         WebView mWebView = (WebView) findViewById( IdResources.webView );
         mWebView.getSettings().setJavaScriptEnabled( true );
         mWebView.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
         mWebView.setWebChromeClient( new HelpChromeClient( this, this ) );
         mWebView.setWebViewClient( new HelpWebViewClient( this, this ) );
         mWebView.loadUrl( getString( StringIds.helpUrl ) );

         // Help mode never passes through showContent, so the loading indicator is hidden here
         // instead.
         findViewById( IdResources.loading ).setVisibility( View.GONE );
      } else {
         String filename = callingIntent.getStringExtra( "Image" );

         AppState.attach( this );
         new LicenseUtils( this ).execute( filename );
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      AppState.detach();
   }

   @Override
   public void onResume() {
      super.onResume();
      AppState.attach( this );
   }

   /**
    * Rejects null or anything under 50 characters with a toast and closes the screen, e.g. 49
    * characters fail while 50 are loaded with zoom controls and a transparent background.
    */
   public final void showContent( String content ) {
      // Missing or very short content counts as a failed load
      if ( null == content ) {
         AlarmHelper.showToast( this, StringIds.imageError );
         finish();
      } else if ( content.length() < 50 ) {
         AlarmHelper.showToast( this, StringIds.imageError );
         finish();
      } else {
         findViewById( IdResources.loading ).setVisibility( View.GONE );

         WebView mWebView = (WebView) findViewById( IdResources.webView );
         mWebView.setBackgroundColor( Color.TRANSPARENT );
         mWebView.getSettings().setBuiltInZoomControls( true );
         mWebView.loadData( content, "text/html", "utf-8" );
      }
   }
}
