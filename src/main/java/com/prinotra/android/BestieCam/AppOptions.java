/*
 * Builds a settings screen whose rows flip two integer preferences, open external pages, an about
 * dialog, an email chooser and in-app browser pages, and sign the user in or out of Facebook
 * through FbMgr. onCreate inflates the layout, stores the activity in the static instance and
 * calls initLayout, which wires the screen's click handlers and sets the first toggle and login
 * state. onResume hands FbMgr this activity as Context plus an auth listener, and shows ads.
 * Sign-in results arrive either through that listener or through onActivityResult, and both paths
 * call refreshFacebookState, which updates the same three views initLayout set up.
 */
package com.prinotra.android.BestieCam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.looptoop.android.makeupplusbeautycamera.R;
import com.prinotra.android.BestieCam.cloud.FbMgr;
import com.prinotra.android.BestieCam.libapi.AdsMgr;
import com.prinotra.android.BestieCam.libapi.AppShare;
import com.prinotra.android.BestieCam.libapi.Log;
import com.prinotra.android.BestieCam.libapi.PrefSave;
import com.prinotra.android.BestieCam.libapi.SysHelper;

public class AppOptions extends Activity {
	/**
	 * Set in onCreate and used as the Context by click handlers and Facebook callbacks; cleared in
	 * onDestroy so a finished activity is not kept.
	 */
	public static AppOptions instance = null;	
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("AppMain", "## onCreate ...");
		
		setContentView(R.layout.app_options);
		// Assigned before initLayout runs, so the click handlers and FbMgr callbacks, which pass
		// instance as their Context, point at this activity.
		instance = this;
		
		initLayout();
	    
	}
	
	public void initLayout() {
		Log.d("AppMain", "## initLayout ... ");		
		
		// The back area and the close button below do the same thing: finish the activity and
		// return to whichever screen started it.
		ViewGroup vBack = (ViewGroup) findViewById(R.id.vBack);
		vBack.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
		
		Button btClose = (Button) findViewById(R.id.btClose);
		btClose.setOnClickListener(new View.OnClickListener() { 		               	
            @Override
            public void onClick(View v) {
            	finish();
            }
        });
		
        final ImageButton btUseHome = (ImageButton) findViewById(R.id.btUseHome);
		
		// A stored value greater than zero means on. 5 is both the default and the value written
		// when turning on, and 0 is written when turning off. On a fresh install getInt returns 5,
		// so the row shows checkon; a tap writes 0 and shows checkoff. Each branch changes the
		// preference and the drawable together, so the icon stays in step with the stored value.
		btUseHome.setOnClickListener(new View.OnClickListener() { 		               	
            @Override
            public void onClick(View v) {
            	if (PrefSave.getInt("App_Show_Homepage", 5) > 0) {
            		PrefSave.setInt("App_Show_Homepage", 0);
            		btUseHome.setBackgroundResource(R.drawable.btn_checkoff);
            	}
            	else {
            		PrefSave.setInt("App_Show_Homepage", 5);
            		btUseHome.setBackgroundResource(R.drawable.btn_checkon);
            	}
            }
        });
		
		// Sets the first icon with the same > 0 test the handler uses, so any positive value saved
		// elsewhere also shows as on.
		if (PrefSave.getInt("App_Show_Homepage", 5) > 0) btUseHome.setBackgroundResource(R.drawable.btn_checkon);
		else 											  btUseHome.setBackgroundResource(R.drawable.btn_checkoff);
		
		final ImageButton btRtPreview = (ImageButton) findViewById(R.id.btRtPreview);
		
		// Same on/off scheme as the homepage toggle, applied to "Camera_Live_Preview": default 5
		// (on), off stored as 0.
		btRtPreview.setOnClickListener(new View.OnClickListener() { 		               	
            @Override
            public void onClick(View v) {
            	if (PrefSave.getInt("Camera_Live_Preview", 5) > 0) {
            		PrefSave.setInt("Camera_Live_Preview",0);
            		btRtPreview.setBackgroundResource(R.drawable.btn_checkoff);
            	}
            	else {
            		PrefSave.setInt("Camera_Live_Preview",5);
            		btRtPreview.setBackgroundResource(R.drawable.btn_checkon);
            	}
            }
        });
		
		if (PrefSave.getInt("Camera_Live_Preview", 5) > 0) 
										  btRtPreview.setBackgroundResource(R.drawable.btn_checkon);
		else 							  btRtPreview.setBackgroundResource(R.drawable.btn_checkoff);
		
		ViewGroup vFbFans = (ViewGroup) findViewById(R.id.vFbFans);
		vFbFans.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	SysHelper.showFacebookLike();
            }
        });
		
		ViewGroup vGFans = (ViewGroup) findViewById(R.id.vGFans);
		vGFans.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	SysHelper.showGPlusLike();            	
            }
        });
		
        final ViewGroup vGPlus    = (ViewGroup) findViewById(R.id.vGPlus);
        final TextView tvGPlus    = (TextView) findViewById(R.id.tvGPlus);
        final Button   btGPlus    = (Button  ) findViewById(R.id.btGPlus);
        final Button   btGShare   = (Button  ) findViewById(R.id.btGShare);
        
        // The views of this row are looked up only to be hidden; nothing else in the screen
        // touches them.
        vGPlus.setVisibility(View.GONE);
        tvGPlus.setVisibility(View.GONE);
        btGPlus.setVisibility(View.GONE);
        btGShare.setVisibility(View.GONE);
        
        final ViewGroup vFacebook = (ViewGroup) findViewById(R.id.vFacebook);
        final TextView tvFacebook = (TextView) findViewById(R.id.tvFacebook);
        final Button   btFacebook = (Button  ) findViewById(R.id.btFacebook);
        final Button   btFbShare  = (Button  ) findViewById(R.id.btFbShare);
        
        vFacebook.setVisibility(View.VISIBLE);
        // Sets the starting state of the Facebook row. When signed in, it shows the user name,
        // offers "Logout" and shows the share button. Otherwise it shows a fixed label, offers
        // "Login" and hides sharing.
        if (FbMgr.isSignedIn()) {
        	tvFacebook.setText( FbMgr.getUserName() );
			btFacebook.setText( "Logout" );
			btFbShare.setVisibility(View.VISIBLE);
		}
        else {
        	tvFacebook.setText( "Facebook" );
			btFacebook.setText( "Login" );
			btFbShare.setVisibility(View.GONE);
        }
        
        btFacebook.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	// Without connectivity the handler shows a toast and returns before touching
            	// sign-in state.
            	if (!SysHelper.hasInternet()) { 
            		Toast.makeText(AppOptions.instance, "No Internet connection", Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
            	// Signing out updates the row right away. signIn only starts the flow; the row
            	// changes later, when the auth listener or onActivityResult calls
            	// refreshFacebookState.
            	if (FbMgr.isSignedIn()) {            		
            		FbMgr.signOut();
            		
            		tvFacebook.setText( "Facebook" );
					btFacebook.setText( "Login" );
					btFbShare.setVisibility(View.GONE);
            	}
            	else {   
            		FbMgr.signIn();
            	}            	
            }
        });
        
        
        btFbShare.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	if (!SysHelper.hasInternet()) { 
            		Toast.makeText(AppOptions.instance, "No Internet connection", Toast.LENGTH_SHORT).show();
            		return;
            	}
            	
            	// The result of the post is not returned here; it arrives through onShareResult on
            	// the listener registered in onResume.
            	FbMgr.shareOnWall( 
            			"MP",
            			"https://play.google.com/store/apps/details?id=com.example.android.cameraapp");
            }
        });
        
        final ViewGroup vInsta    = (ViewGroup) findViewById(R.id.vInsta);
        final TextView tvInsta    = (TextView) findViewById(R.id.tvInsta);
        final Button   btInsta    = (Button  ) findViewById(R.id.btInsta);
        
        // Hidden in the same way as the Google+ row.
        vInsta.setVisibility(View.GONE);
        tvInsta.setVisibility(View.GONE);
        btInsta.setVisibility(View.GONE);
		
		ViewGroup vAbout = (ViewGroup) findViewById(R.id.vAbout);
		vAbout.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	showAboutDialog();
            }
        });
		
		ViewGroup vHelp = (ViewGroup) findViewById(R.id.vHelp);
		vHelp.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	
            }
        });
		
		ViewGroup vRateUs = (ViewGroup) findViewById(R.id.vRateUs);
		vRateUs.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	SysHelper.openMarketStore("market://details?id=com.example.android.cameraapp");
            }
        });
		
		ViewGroup vMoreApps = (ViewGroup) findViewById(R.id.vMoreApps);
		vMoreApps.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {

            }
        });
		
		ViewGroup vContact = (ViewGroup) findViewById(R.id.vContact);
		vContact.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	try {
            		// Builds a plain-text ACTION_SEND with the recipient, subject and body filled
            		// in, and wraps it in a chooser so the user picks the mail app. An exception
            		// from startActivity, such as ActivityNotFoundException when no app can handle
            		// it, is only printed, so the tap then has no visible effect.
            		Intent emailIntent = new Intent(Intent.ACTION_SEND);
            		emailIntent.setType("text/plain");
            		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@example.com" });
            		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "BestieCam support");
            		emailIntent.putExtra(Intent.EXTRA_TEXT, "...");
            		instance.startActivity(Intent.createChooser(emailIntent,"Send Message"));
            	} 
            	catch (Exception e) {
            		e.printStackTrace();
            	}
            }
        });
		
		ViewGroup vLegal = (ViewGroup) findViewById(R.id.vLegal);
		vLegal.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	// The legal and privacy rows both open InAppBrowser. They differ only in the key
            	// string put under the "WebUrl" extra, not in a URL.
            	Intent i = new Intent(instance, InAppBrowser.class);
				i.putExtra("WebUrl", "LegalNotices");
				startActivity(i);
            }
        });
		
		ViewGroup vPrivacy = (ViewGroup) findViewById(R.id.vPrivacy);
		vPrivacy.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(instance, InAppBrowser.class);
				i.putExtra("WebUrl", "PrivacyPolicy");
				startActivity(i);
            }
        });
		
		ViewGroup vReset = (ViewGroup) findViewById(R.id.vReset);
		vReset.setOnClickListener(new View.OnClickListener() {		               	
            @Override
            public void onClick(View v) {
            	
            	// Shared state is reset only when isGold() is false; in release mode the button
            	// still shows "Done" and closes the screen.
            	if (!AppMain.isGold()) {
            		Log.showMsg(
            				"This is beta version! Reset Shared feature!");
            		
            		// Reset shared feature
            		AppShare.resetShared();
            	}
            	
            	Toast.makeText(AppOptions.instance, "Done", Toast.LENGTH_LONG).show();
            	finish();
            }
        });
		
	}
	
	/**
	 * Creates a new Dialog on each call, styled with dialog_style. Its own close button dismisses
	 * it; the About row opens it.
	 */
	public void showAboutDialog() {
    	Log.d("AppMain", "## showAboutDialog ... " );
  
		final Dialog aboutDialog = new Dialog(this, R.style.dialog_style);		
		aboutDialog.setContentView(R.layout.about_dialog);	
		
		Button btClose = (Button) aboutDialog.findViewById(R.id.btClose);
        btClose.setOnClickListener(new View.OnClickListener() { 		               	
          @Override
          public void onClick(View v) {  
        	      aboutDialog.dismiss();
          }
        });

		aboutDialog.show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();		
		Log.d("AppMain", "### onStart().....");
		
		
	}

	@Override
	protected void onPause() { 
		super.onPause();
		Log.d("AppMain", "### onPause().....");
	}
	
	@Override
	protected void onResume() { 
		super.onResume();
		Log.d("AppMain", "### onResume().....");
		
		// Registered again on each resume, so FbMgr has this activity as its Context and listener
		// whenever the screen returns to the foreground.
		FbMgr.setContext(instance);
		FbMgr.setAuthListener(new FbMgr.AuthListener() {
			
			@Override
			public void onLoginSuccess(final String userName) { 
				Toast.makeText(instance, "Welcome " + userName, Toast.LENGTH_SHORT).show();
				// Only success refreshes the row. Failure shows a toast and leaves the row in its
				// logged-out state.
				refreshFacebookState();
			}

			@Override
			public void onLoginFailed(String error) {
				Toast.makeText(instance, "Login Failed", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onShareResult(boolean success, String error) { 
				Toast.makeText(instance, error, Toast.LENGTH_SHORT).show();	  
			}
		});
		
		// Ads...
  		final ViewGroup adsLayout = (ViewGroup) findViewById(R.id.adsLayout);
  		// A banner is placed in adsLayout and an interstitial is requested on every resume, not
  		// just the first.
  		AdsMgr.showAdsBanner(instance, adsLayout);
  		AdsMgr.showAdsInsters(instance);
	} 
	

	@Override
	protected void onDestroy() {
		// Cleared only while instance still points at this activity. This way, destroying an older
		// AppOptions does not wipe a newer one that has already replaced it.
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		Log.d("AppMain", "# onActivityResult");
		
		switch (requestCode) {			
			// Facebook login request code
			case 64206: {				
				// The result goes to FbMgr first, so isSignedIn reflects the finished login before
				// the row is refreshed.
				FbMgr.onActivityResult(requestCode, resultCode, data);
				refreshFacebookState();
				break;
			}
		}
	}
	
	/**
	 * Only moves the row to the signed-in state and does nothing when not signed in, because the
	 * logout handler already resets the row itself. If a view lookup returns null, the
	 * NullPointerException is caught and printed.
	 */
	public void refreshFacebookState() {		
		try {
			if (FbMgr.isSignedIn()) {	
				final TextView tvFacebook    = (TextView) findViewById(R.id.tvFacebook);
				tvFacebook.setText( FbMgr.getUserName() );
				
				final Button   btFacebook    = (Button  ) findViewById(R.id.btFacebook);
				btFacebook.setText( "Logout" );
				
				final Button   btFbShare    = (Button  ) findViewById(R.id.btFbShare);
		        btFbShare.setVisibility(View.VISIBLE);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
}
