/*
 * Hosts a retained viewer fragment full-screen and opens one document on the first resume after
 * launch. That document is either the URI of an ACTION_VIEW intent or a bundled asset. The user
 * can also pick a DjVu file through a content chooser, and its result comes back through
 * onActivityResult into the same loading path. NFC push requests get the current document's http
 * or https URI, or else an application record for this package.
 */
package jp.welmevik.djvuviewer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcAdapter.CreateNdefMessageCallback;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import jp.welmevik.DjVu.DjVuOpts;
import jp.welmevik.DjVu.Utils;

/**
 * API level 14 is needed for the NFC push message callback used below.
 */
@TargetApi(14)
public class DjVuViewerActivity extends FragmentActivity implements CreateNdefMessageCallback {
	/**
	 * Stays null on devices without NFC, in which case no push callback is registered.
	 */
	NfcAdapter mNfcAdapter;
	DjVuViewerFragment mViewFragment;
	Intent mIntent;
	/**
	 * Created while the activity is constructed, so its posts run on the main thread.
	 */
	Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// Hands the native library a Context before any document is opened.
		Utils.setContext(this);
		// Only on first creation: the fragment is retained across recreation, where it is looked
		// up again, and the launch intent is taken once.
		if(savedInstanceState == null) {
			mViewFragment = new DjVuViewerFragment();
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, mViewFragment)
				.commit();
			mIntent = getIntent();
		} else {
			mViewFragment = (DjVuViewerFragment)getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		
		if(mNfcAdapter == null) {
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		}
		
		if(mNfcAdapter != null) {
			mNfcAdapter.setNdefPushMessageCallback(this, this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Posted rather than called directly, so startup runs after onResume has returned.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				startup();
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	void startup() {
		// mIntent is null after recreation and after the first startup, so later resumes open
		// nothing and keep the document already held by the retained fragment.
		if(mIntent != null) {
			String action = mIntent.getAction();
			// Any other action, such as a plain launch, opens the bundled asset document instead.
			if(action != null && action.equals(Intent.ACTION_VIEW)) {
				loadDjVu(mIntent.getData());
			} else {
				mViewFragment.getView().getController().loadDocumentFromAsset(getAssets(), "djvu/djvu-viewer-android.djvu");
			}
			mIntent = null;
		}
	}
	
	/**
	 * Identifies the chooser's result when it returns to onActivityResult.
	 */
	static final int REQCODE_ACTION_PICK_A_DJVUFILE = 1224;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQCODE_ACTION_PICK_A_DJVUFILE:
			// Nothing to load when the chooser was cancelled
			if(resultCode == RESULT_OK && data != null) {
				loadDjVu(data.getData());
			}
			break;
		}
	}
	
	void pickDjVu() {
		Intent intent = new Intent();
		intent.setType("image/vnd.djvu");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getText(R.string.choose_djvu_app)), REQCODE_ACTION_PICK_A_DJVUFILE);
	}
	
	void loadDjVu(Uri djVuUri) {
		try {
			// Any exception from loading is reported in a dialog that shows the URI and the
			// exception text.
			mViewFragment.getView().getController().loadDocument(this, djVuUri);
		} catch(Exception e) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.caption_loading_failed)
				.setMessage(getString(R.string.message_loading_failed, djVuUri, e))
				.setPositiveButton(R.string.caption_button_ok, null)
				.create()
					.show();
		}
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		// Only an http or https document URI is worth sending to another device; anything else
		// falls through to an application record naming this package.
		DjVuOpts opts = mViewFragment.getView().getController().getDjVuOpts();
		if(opts.hasUri()) {
			Uri pageUri = opts.getUri();
			Log.i("createNdefMessage", String.format("Page Uri: %s", pageUri));
			String scheme = pageUri.getScheme();
			if(scheme.equals("http") || scheme.equals("https")) {
				Log.i("createNdefMessage", String.format("Sending Uri: %s", pageUri));
				return new NdefMessage(new NdefRecord[] { NdefRecord.createUri(opts.getUri()) } );
			}
		}
		
		Log.i("createNdefMessage", String.format("Sending AAR: %s", getApplication().getPackageName()));
		return new NdefMessage(new NdefRecord[] { NdefRecord.createApplicationRecord(getApplication().getPackageName()) } );
	}
}
