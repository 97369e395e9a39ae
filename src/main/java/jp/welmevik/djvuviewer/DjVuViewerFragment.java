/*
 * Keeps one DjVuViewController alive across view and activity recreation by retaining the fragment
 * instance. Each onCreateView builds a new DjVuViewerView, attaches the controller and restores
 * the view state that onDestroyView saved. The controller's document is closed only when the
 * fragment itself is destroyed, and low memory purges its cache.
 */
package jp.welmevik.djvuviewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.welmevik.DjVu.DjVuViewController;

public class DjVuViewerFragment extends Fragment {
	DjVuViewController mController;
	DjVuViewerView mView;
	DjVuViewerView.ViewState mViewState;
	
	public DjVuViewerFragment() {
		// Retaining the instance keeps mController and mViewState across configuration changes.
		setRetainInstance(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		mController.closeDocument();
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(mController == null) {
			// Built once per fragment instance and reused by every later view; 2<<20 equals
			// 2,097,152.
			mController = new DjVuViewController(10, 2<<20);
		}
		mView = new DjVuViewerView(container.getContext());
		Log.i("DjVuViewerFragment", "onCreateView: Restoring fragment states...");
		mView.attachController(mController);
		// mViewState is null on the first view creation.
		mView.restoreViewState(mViewState);
		return mView;
	}
	
	@Override
	public DjVuViewerView getView() {
		return mView;
	}
	
	@Override
	public void onLowMemory() {
		mController.purgeCache();
		super.onLowMemory();
	}
	
	@Override
	public void onDestroyView() {
		Log.i("DjVuViewerFragment", "onDestroyView: Saving fragment states...");
		// The state must be read before the controller is detached from the view.
		mViewState = getView().getViewState();
		getView().detachController();
		super.onDestroyView();
	}
}
