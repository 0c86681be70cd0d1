/*
 * Wraps a WebView and a loader layout, both inflated from a layout into this frame, and hands page
 * handling to a MyWebViewClient. initWebView creates that client, so it must run before loadUrl or
 * refreshWebViewClientFragment, which both call the client and would otherwise hit a null
 * reference. getLastLoadedUrl reads URLs back from a copy of the WebView's history.
 */
package hu.obratix.android.vodafone.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.application.VodafoneApplication;
import hu.obratix.android.vodafone.fragment.MainFragment;
import hu.obratix.android.vodafone.ui.MainActivity;
import hu.obratix.android.vodafone.util.JavaScriptInterface;
import hu.obratix.android.vodafone.util.MyWebViewClient;

public class MyWebView extends FrameLayout {

    private WebView mWebView;
    private Integer menuId;
    private MyWebViewClient mWebViewClient;
    private LinearLayout loaderWrapper;

    public MyWebView(Context context) {
        this(context, null);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.my_webview,this,true);

        // The casts rely on the layout's child order: index 0 is the WebView and index 1 is the
        // loader; reordering the layout breaks them.
        mWebView = (WebView)this.getChildAt(0);
        loaderWrapper = (LinearLayout)this.getChildAt(1);
    }

    /**
     * Only valid after initWebView has created the client.
     */
    public void refreshWebViewClientFragment(MainFragment mainFragment){
        mWebViewClient.refreshFragment(mainFragment);
    }

    @SuppressLint("NewApi")
    public void initWebView(MainFragment mainFragment, Boolean isMenuLoad, int menuId){

        // The menuId passed here goes only to the client; the menuId field is set separately
        // through setMenuId.
        mWebViewClient = new MyWebViewClient(mainFragment, loaderWrapper, isMenuLoad, menuId);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setWebViewClient(mWebViewClient);
        // Page scripts can reach the interface object under the global name "Android"; the
        // fragment's activity must be a MainActivity or this cast throws.
        mWebView.addJavascriptInterface(new JavaScriptInterface((MainActivity)mainFragment.getActivity(), this.mWebView), "Android");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This static switch applies to every WebView in the process, not only this one.
            if ( VodafoneApplication.getInstance().isDebugMode() ) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
    }
    public Boolean canGoBack(){ return this.mWebView.canGoBack(); }
    public void goBack(){
        this.mWebView.goBack();
    }
    public void setMenuId(Integer menuId){ this.menuId = menuId; }
    public Integer getMenuId(){ return this.menuId; }
    public void loadUrl(String url, Boolean clearHistory){
        // The flag is set on the client before the load starts, so the client sees it for this
        // load.
        mWebViewClient.setClearHistory(clearHistory);
        mWebView.loadUrl(url);
    }
    public void loadUrl(String url){
        loadUrl(url, false);
    }
    public String getLastLoadedUrl(){
        return getLastLoadedUrl(0);
    }
    /**
     * reverseStep counts back from the current entry: if the current index is 3 and reverseStep is
     * 1, entry 2's URL is returned. An out-of-range index, or any other exception, leaves the
     * result null.
     */
    public String getLastLoadedUrl(int reverseStep){
        String ret=null;

        try{
            WebBackForwardList history = mWebView.copyBackForwardList();
            WebHistoryItem item = history.getItemAtIndex(history.getCurrentIndex() - reverseStep);
            ret = item.getUrl();
        } catch(Exception e){}

        return ret;
    }

}
