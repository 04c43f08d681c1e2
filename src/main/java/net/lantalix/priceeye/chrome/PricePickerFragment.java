/*
 * Runs the price-picking screen: a WebView loads priceWatch.url, and its script reports back
 * through the PriceEye bridge and the receiver as integer result codes. Codes 11, 2 and 3 report
 * the element count, analysis progress and each price found, and code 10 ends the search. Code 1
 * carries the chosen element, which is copied into priceWatch and sent to the host.
 * onActivityCreated builds the WebView and receiver, onStart either starts the load or shows the
 * dialog that fits the state, and onStop dismisses every dialog. Dialog buttons return through
 * request codes 1 to 5.
 */
package net.lantalix.priceeye.chrome;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import simpledialog.SimpleDialogCancelListener;
import simpledialog.SimpleDialogFragment;
import simpledialog.SimpleDialogListener;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.lib.PriceEyeReceiver;
import net.lantalix.priceeye.lib.ResultListener;
import net.lantalix.priceeye.lib.WebPriceBridge;
import net.lantalix.priceeye.obj.PriceWatch;
import net.lantalix.priceeye.widget.ProgressDialogFragment;
import net.lantalix.priceeye.widget.PricesFoundDialogFragment;
import net.lantalix.priceeye.widget.ReportDialogFragment;

/**
 * Hosts a WebView that loads priceWatch.url and drives a chain of dialogs from results sent by
 * page script under integer request codes. The host activity must implement OnPricePickedListener
 * and be an android.support.v7.app.ActionBarActivity.
 */
public class PricePickerFragment extends Fragment implements SimpleDialogCancelListener, SimpleDialogListener, ResultListener {

	/**
	 * Given to the receiver built in onActivityCreated; it refers to this fragment only weakly.
	 */
	private final PickerHandler handler = new PickerHandler(this);
	/**
	 * Looked up again by tag in dismissProgressDialog, so after recreation it points at the dialog
	 * the fragment manager restored, or is null.
	 */
	ProgressDialogFragment progressDialog;
	private SimpleDialogFragment foundDialog;
	private SimpleDialogFragment noInternetDialog;
	private SimpleDialogFragment notFoundDialog;
	private ReportDialogFragment reportDialog;
	/**
	 * Set when the user answers the found, not-found or no-internet dialog; saved across
	 * recreation and read by onStart and code 10.
	 */
	private boolean dialogAcknowledged = false;
	/**
	 * True from showReportDialog until a report dialog button is pressed; onStart uses it to
	 * reopen the dialog after a stop.
	 */
	private boolean reportDialogShowing = false;
	/**
	 * Text typed into the report dialog, kept when onStop dismisses it and passed back to the
	 * builder by showReportDialog.
	 */
	private String reportInfo;
	/**
	 * Set by code 10; once set, onStart chooses a result dialog instead of loading the page.
	 */
	private boolean searchFinished = false;
	/**
	 * Keeps onStart from starting a second load while one runs; code 10 clears it.
	 */
	private boolean pageLoading = false;
	boolean loadFailed = false;
	private WebView webView;
	private OnPricePickedListener listener;
	private PriceEyeReceiver receiver;
	private FrameLayout pricePickerContainer;
	private android.support.v7.app.ActionBarActivity actionBarActivity;
	private boolean findMenuVisible = false;	
	/**
	 * Comes from saved state or the "pricewatch" argument; its url is loaded and its rowId decides
	 * update versus add.
	 */
	PriceWatch priceWatch;
	/**
	 * Last value written by code 2; showProgressDialog applies it so a re-shown dialog keeps its
	 * position.
	 */
	int progressPercent = 0;
	/**
	 * Set by code 11 and used as the divisor for code 2 progress.
	 */
	private int elementCount = 0;
	/**
	 * Counts code 3 results since the last code 11; zero at the end of the search selects the
	 * not-found dialog.
	 */
	private int pricesFoundCount = 0;
	
	
	/**
	 * The arguments must hold a PriceWatch parcelable under "pricewatch"; onActivityCreated reads
	 * it when no saved watch exists.
	 */
	public static PricePickerFragment newInstance(Bundle arguments) {
		PricePickerFragment f = new PricePickerFragment();
	    f.setArguments(arguments);
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The WebView is created in code in onActivityCreated and added to the pp_fl_pricePicker
		// container.
		LinearLayout v = (LinearLayout)inflater.inflate(
				R.layout.fragment_price_picker, container, false);
		
		return v;
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Both casts fail at attach time with a message that names the missing type, not on first
		// use.
		try {
			listener = (OnPricePickedListener) activity;
		} catch (ClassCastException e) {          
			throw new ClassCastException(
					activity.toString() 
					+ " must implement OnPricePickedListener");
		}
		
		try {
			actionBarActivity = (android.support.v7.app.ActionBarActivity) activity;	
		} catch (ClassCastException e) {          
			throw new ClassCastException(
					activity.toString() 
					+ " must extend ActionBarActivity");
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Required for the find-prices and report actions from price_picker_menu to appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_find_prices);
	  // findMenuVisible is turned on by the not-found dialog's positive button and off again by
	  // startPriceFind.
	  if(findMenuVisible) {
	     item.setVisible(true);
	  }else {
	     item.setVisible(false);
	  }
	  
	  super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.price_picker_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_find_prices:
				startPriceFind();
				break;
			case R.id.action_report_error:
				showReportDialog();
				break;
			default:
				break;
		}
		
		// Handled items still return the superclass result.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the host and the receiver's listener means results arriving after this point
		// reach no host.
		listener = null;
		if (receiver != null) receiver.setListener(null);
		receiver = null;
		
		
		// A new WebView is built for each view in onActivityCreated, so this one is stopped,
		// detached from its clients and destroyed.
		if (webView != null) {
			webView.stopLoading();	
			webView.addJavascriptInterface(null, "");
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
		}
		webView = null;
		actionBarActivity = null;
		
		// Only the references are dropped; the dialogs are looked up by tag again when needed.
		progressDialog = null;
		foundDialog = null;
		notFoundDialog = null;
		noInternetDialog = null;
		reportDialog = null;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Dialogs restored by the fragment manager are dismissed here; onStart shows the right one
		// again from the restored flags.
		dismissFoundDialog();
		dismissNotFoundDialog();
		dismissNoInternetDialog();
		dismissProgressDialog();
		if (savedInstanceState != null) {
			dialogAcknowledged = savedInstanceState.getBoolean("dialogackkey");
			// A saved watch takes precedence over the arguments, so values filled in by code 1
			// outlast recreation.
			priceWatch = savedInstanceState.getParcelable("savedpricewatch");
			reportInfo = savedInstanceState.getString("savedreportinfo");
		}
		// Reset so that onStart() shows the progress dialog and loads the page again for this view.
		searchFinished = false;	
		// WebPriceBridge is later given this receiver, which holds the weak handler and this
		// fragment as its listener.
		receiver = new PriceEyeReceiver(this.handler);
		receiver.setListener(this);
		if (priceWatch == null) priceWatch = getArguments().getParcelable("pricewatch");
		
		pricePickerContainer = (FrameLayout)getActivity().
		findViewById(R.id.pp_fl_pricePicker);
		webView = new WebView(getActivity());
		pricePickerContainer.addView(webView);
		WebSettings webSettings = webView.getSettings();
		// The bridge needs JavaScript on; script cannot open windows on its own.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLoadWithOverviewMode(true);
	    webSettings.setUseWideViewPort(true);
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    webSettings.setAppCacheEnabled(false);


		
		// Page script sees the bridge as the global object PriceEye.
		webView.addJavascriptInterface
		(new WebPriceBridge(receiver), "PriceEye");
		webView.setWebChromeClient(new ProgressChromeClient(this));
		
		webView.setWebViewClient(new PickerWebViewClient(this));

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// An id of 0 or more marks an existing watch, the same rule onResult uses to choose
		// update or add.
		if (priceWatch != null && priceWatch.rowId >= 0) {
			actionBarActivity.getSupportActionBar().setTitle(R.string.tlt_rechooseaprice);
		} else {		
			actionBarActivity.getSupportActionBar().setTitle(R.string.tlt_chooseaprice);
		}
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onActivityCreated.
		outState.putBoolean("dialogackkey", dialogAcknowledged);
		
		if (priceWatch != null) outState.putParcelable("savedpricewatch", priceWatch);
		// Report text is saved only while the dialog is open, read from the dialog itself.
		if (reportDialogShowing && reportDialog != null) outState.putString("savedreportinfo", reportDialog.getReportInfo());

	}

	
    @SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();
		
		ConnectivityManager cm =
    		        (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// With no active network the no-internet dialog is shown instead of loading.
		if (cm.getActiveNetworkInfo() == null) {
			showNoInternetDialog();
    	} else if (searchFinished) {
    		// Same three-way choice as code 10 makes when the search ends while resumed.
    		if (pricesFoundCount == 0) {
    			showNotFoundDialog();
    		} else if (!dialogAcknowledged) {
    			showFoundDialog();   			
    		} else if (progressDialog != null) {
    			progressDialog.dismissAllowingStateLoss();
    		}
    	} else {
        	// The progress dialog appears on every start before the search ends, but a load starts
        	// only if none is running and the WebView exists.
        	showProgressDialog();
        	if (!pageLoading && webView != null) {
        		pageLoading = true;
        		loadFailed = false;
        		webView.loadUrl(priceWatch.url);
    	}
    }
    
     // Reopens the report dialog with the text saveAndDismissReportDialog stored during onStop.
     if (reportDialogShowing && priceWatch != null) {
    	showReportDialog();
    }
  }
    
  @Override
  public void onStop() {
	  super.onStop();
	  // Every dialog is dismissed on stop; onStart builds the fitting one again.
	  dismissProgressDialog();
	  dismissFoundDialog();
	  dismissNotFoundDialog();
	  dismissNoInternetDialog();
	  saveAndDismissReportDialog();
  }
  
  @Override
  public void onDestroy() {
	  super.onDestroy();
  }
  
   
	@Override
	public void onResult(int requestCode, Bundle data) {
		
  	
  	if (requestCode == 1) {
  		// Code 1 carries the element the user picked; its fields are copied into the watch before
  		// it is handed to the host.
  		priceWatch.originalSignature = data.getString("sig");
  		priceWatch.originalClass = data.getString("class");
  		priceWatch.originalId = data.getString("id");
  		priceWatch.originalPrice = data.getString("price");
  		priceWatch.regexTypeIndex = data.getInt("regtype", 0);
  		
  		// keep only the last 80 characters of the signature
  		if (priceWatch.originalSignature.length() > 80) {
  			// For a 100-character signature the substring starts at index 20, keeping indexes 20
  			// to 99.
  			priceWatch.originalSignature = priceWatch.originalSignature.substring(priceWatch.originalSignature.length() - 80);
  		}
  		
  		Bundle result = new Bundle();
  		result.putParcelable("pricewatch", priceWatch);
  		
  		// For rowId 5 this calls onPriceWatchUpdated, for -1 onPriceWatchAdded; neither is called
  		// once onDestroyView has cleared the listener.
  		if (priceWatch.rowId >=0 && listener != null) {
  			listener.onPriceWatchUpdated(result);
  		} else if (listener != null) {
  			listener.onPriceWatchAdded(result);
  		}
  	}	
  	
  	// Code 11 opens the analysis phase: it stores the element count for code 2 and resets the
  	// price counter.
  	if (requestCode == 11) {
  		if (progressDialog != null) progressDialog.setMessage
  		(getString(R.string.lbl_msg_analyzing_website));
  		elementCount = data.getInt("numofelements");
  		pricesFoundCount = 0;
  	} 
  	
  	// analysing the page fills the second half of the progress bar
  	if (requestCode == 2) {
  		// With elementCount 200 and progress 100: 100 / 200 = 0.5, times 50 is 25, plus 50 gives
  		// 75.
  		int progress = Math.round((data.getInt("progress")/(elementCount * 1f))
  				* 50) + 50;
  		if (progressDialog != null) progressDialog.setProgress(progress);
  		progressPercent = progress;
  	}
  	
  	// Code 10 ends the search. If isResumed() is false, onStart() makes the same dialog choice later from
  	// searchFinished.
  	if (requestCode == 10) {		
  		// Clearing pageLoading lets onStart start another load once searchFinished is reset.
  		pageLoading = false;
  		searchFinished = true;
  		if (isResumed()) {
  			if (pricesFoundCount == 0) {
		    			showNotFoundDialog();
		    		} else if (!dialogAcknowledged) {
		    			showFoundDialog();
		    		} else if (progressDialog != null) {
		    			progressDialog.dismissAllowingStateLoss();
		    		}
		     }

  	}
  	
  	if (requestCode == 3) {
  		// Each code 3 adds one price, and the running count is shown after the prices-found label.
  		pricesFoundCount++;
  		if (progressDialog != null) progressDialog.
  		setMessage(getString(R.string.lbl_msg_prices_found) + pricesFoundCount);
  	}
  	


}
  
  @Override
  public void onCancelled(int requestCode) {
	  // The codes match the .setTargetFragment(this, n) calls: 1 progress, 2 not found, 3 found,
	  // 4 no internet, 5 report.
	  switch (requestCode) {
	  	// Cancelling the progress, not-found or no-internet dialog stops any page load and tells
	  	// the host the pick was abandoned.
	  	case 1:
	  	case 2:
	  	case 4:
	  		if (webView != null) {
	  			webView.stopLoading();
	  		}
	  		if (listener != null) {
  				listener.onPickCancelled();
  			}
	  		break;
	  	case 3:
	  		// Once acknowledged, onStart() no longer shows the found dialog again.
	  		dialogAcknowledged = true;
	  		if (progressDialog != null) {
		    	progressDialog.dismissAllowingStateLoss();
		    }
	  		break;
	  }
  }
  
  @Override
  public void onPositiveButtonClicked(int requestCode) {
	  switch (requestCode) {
	  	// Not-found positive button: closes the progress dialog and brings back the find action,
	  	// so a new search is started from the menu.
	  	case 2:
	  		dialogAcknowledged = true;
	  		if (progressDialog != null) {
		    	progressDialog.dismissAllowingStateLoss();
		    }
	  		// Read by onPrepareOptionsMenu to show the find action.
	  		findMenuVisible = true;
	  		getActivity().supportInvalidateOptionsMenu();
	  		break;
	  	case 3:
	  		// Found dialog confirmed: only the progress dialog is closed.
	  		dialogAcknowledged = true;
	  		if (progressDialog != null) {
		    	progressDialog.dismissAllowingStateLoss();
		    }
	  		break;
	  	case 4:
	  		// No-internet retry checks connectivity again through startPriceFind.
	  		startPriceFind();
	  		break;
	  	case 5:
	  		// The report was sent, so onStart must not reopen it and its saved text is discarded.
	  		reportDialogShowing = false;
	  		reportInfo = null;
	  }
  }
  
  @Override
  public void onNegativeButtonClicked(int requestCode) {
	  switch (requestCode) {
	  	// Going back from not-found or no-internet cancels the pick and marks the dialog as
	  	// answered.
	  	case 2:
	  	case 4:
	  		if (listener != null) {
  				listener.onPickCancelled();
  			}
	  		if (progressDialog != null) {
		    	progressDialog.dismissAllowingStateLoss();
		    }
	  		dialogAcknowledged = true;
	  		break;
	  	case 5:
	  		// A cancelled report is dropped the same way as a sent one.
	  		reportDialogShowing = false;
	  		reportInfo = null;
	  		break;
	  }
  }

  public void showReportDialog() {
	  	// Any report dialog already under the tag is dismissed first, so only one is shown.
	  	reportDialog = (ReportDialogFragment)getFragmentManager().findFragmentByTag
	  	("reportdialogfrag");
	  	if (reportDialog != null) reportDialog.dismissAllowingStateLoss();
	  	reportDialog = (ReportDialogFragment) ReportDialogFragment
	  	.createBuilder(getActivity(), getFragmentManager()).setPriceWatch(priceWatch).setReportInfo(reportInfo)
		    		.setTitle(R.string.lbl_title_report_price_find)
		    		.setMessage(R.string.lbl_report_price_find)
		    		.setNegativeButtonText(R.string.lbl_cancel)
		    		.setPositiveButtonText(R.string.lbl_send)
		    		.setTargetFragment(this, 5)
		    		.setTag("reportdialogfrag")
		    		.show();
	  		reportDialogShowing = true;
  }
  
  private void showProgressDialog() {
	  		// Request code 1 sends this dialog's cancel to onCancelled, which stops the load and
	  		// cancels the pick.
	  		progressDialog = (ProgressDialogFragment) ProgressDialogFragment
	  		.createBuilder(getActivity(), getFragmentManager())
	  		.setMessage(getString(R.string.lbl_msg_downloading_website))
	  		.setTitle(getString(R.string.lbl_title_finding_prices))
	  		.setTag("FFP_FRAG_TAG")
	  		.setNegativeButtonText(getString(R.string.lbl_cancel))
	  		.setTargetFragment(this, 1)
	  		.setCancelable(false)
	  		.show();
	  		// Restores the last progress so a re-shown dialog does not restart from zero.
	  		progressDialog.setProgress(progressPercent);
  }
  
  private void showFoundDialog() {
	  		// Request code 3: both its positive button and cancel mark the result acknowledged.
	  		foundDialog = PricesFoundDialogFragment.createBuilder(getActivity(), getFragmentManager())
	  		.setTitle(getString(R.string.lbl_title_prices_found))
	  		.setPositiveButtonText(getString(R.string.lbl_okay))
	  		.setTag("FPP_FOUND_FRAG_TAG")
	  		.setTargetFragment(this, 3).show();
  }
  
  private void showNotFoundDialog() {
	  		// Request code 2: the positive button prepares a new find; the negative button or
	  		// cancel ends the pick.
	  		notFoundDialog = SimpleDialogFragment.createBuilder
	  		(getActivity(), getFragmentManager())
	  		.setMessage(getString(R.string.lbl_msg_no_prices_found))
	  		.setTitle(getString(R.string.lbl_title_no_prices_found))
	  		.setTag("FPP_NOTFOUND_FRAG_TAG")
	  		.setNegativeButtonText(getString(R.string.lbl_go_back))
	  		.setPositiveButtonText(R.string.lbl_check_and_refind)
	  		.setTargetFragment(this, 2)
	  		.show();
  }
  
  private void showNoInternetDialog() {
	  		// Request code 4: the positive button retries through startPriceFind; the negative
	  		// button or cancel ends the pick.
	  		noInternetDialog = SimpleDialogFragment.createBuilder
	  		(getActivity(), getFragmentManager())
	  		.setMessage(getString(R.string.lbl_msg_no_internet))
	  		.setTitle(getString(R.string.lbl_title_no_internet))
	  		.setTag("NOINTERNET_FRAG_TAG")
	  		.setNegativeButtonText(getString(R.string.lbl_go_back))
	  		.setPositiveButtonText(getString(R.string.lbl_retry))
	  		.setTargetFragment(this, 4)
	  		.show();
  }
  
  private void dismissProgressDialog() {
	  // Looked up by tag instead of trusting the field, since after recreation the dialog instance
	  // may differ.
	  progressDialog = (ProgressDialogFragment)
	  getFragmentManager().findFragmentByTag("FFP_FRAG_TAG");
	  if (progressDialog != null) progressDialog.dismissAllowingStateLoss();
  }
  
  private void dismissFoundDialog() {
	  foundDialog = (SimpleDialogFragment)getFragmentManager().
	  findFragmentByTag("FPP_FOUND_FRAG_TAG");
	  if (foundDialog != null) foundDialog.dismissAllowingStateLoss();
  }
  
  private void dismissNotFoundDialog() {
	  notFoundDialog = (SimpleDialogFragment)getFragmentManager().
	  findFragmentByTag("FPP_NOTFOUND_FRAG_TAG");
	  if (notFoundDialog != null) notFoundDialog.dismissAllowingStateLoss();
  }
  
  private void dismissNoInternetDialog() {
	  noInternetDialog = (SimpleDialogFragment)getFragmentManager().
	  findFragmentByTag("NOINTERNET_FRAG_TAG");
	  if (noInternetDialog != null) noInternetDialog.dismissAllowingStateLoss();
  }
  
  private void saveAndDismissReportDialog() {
	  // The typed text is captured before dismissal so onStart can reopen the dialog with it.
	  reportDialog = (ReportDialogFragment)
	  getFragmentManager().findFragmentByTag("reportdialogfrag");
		  if (reportDialog != null) {
		  reportInfo = reportDialog.getReportInfo();
		  reportDialog.dismissAllowingStateLoss();
	  }
  }
  
  @SuppressLint("NewApi")
  private void startPriceFind() {
	// Hides the find action while a search runs.
	findMenuVisible = false;
  	getActivity().supportInvalidateOptionsMenu();
  	ConnectivityManager cm =
  	(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
  	if (cm.getActiveNetworkInfo() == null) {
		showNoInternetDialog();
	} else {
	  	// Unlike onStart, this loads without checking pageLoading and needs the WebView that
	  	// onActivityCreated built.
	  	showProgressDialog();
	  		pageLoading = true;
	  		loadFailed = false;
	  		webView.loadUrl(priceWatch.url);
	}
} 
  
  
  
}
