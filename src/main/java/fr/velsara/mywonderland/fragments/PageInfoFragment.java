/*
 * Shows one numbered page of the info screens: the page number chooses the logo, the background
 * and the buttons, and a WebView loads that page's content from the server API. setNum and
 * setParent are expected before the view is created, since onCreateView reads num and the button
 * listeners call the parent activity. The web view and, on pages before the last, the next button
 * stay invisible until CustomWebViewClient reports through onPageFinished that loading ended.
 */
package fr.velsara.mywonderland.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import fr.velsara.commons.utils.CustomWebViewClient;
import fr.velsara.commons.utils.NetworkUtils;
import fr.velsara.mywonderland.InfosActivity;
import fr.velsara.mywonderland.R;

public class PageInfoFragment extends Fragment implements CustomWebViewClient.WebViewClientListener {

  /**
   * Page index starting at 1; it selects the logo, the background, the buttons and the infos_<num>
   * page asked from the server.
   */
  private int num;
  private InfosActivity activity;
  private WebView webView;

  public void setNum(int num){
    this.num = num;
  }

  public void setParent(InfosActivity parent){
    activity = parent;
  }

  /**
   * Both listeners move through the parent activity's pages, so setParent has to be called before
   * a button can be clicked.
   */
  private View.OnClickListener onClickNext = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      activity.gotoNext();
    }
  };
  private View.OnClickListener onClickPrev = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      activity.gotoPrev();
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_page_info, container, false);

    // handle logo visibility
    if (num == 1){
      view.findViewById(R.id.logo).setVisibility(View.VISIBLE);
    }else{
      view.findViewById(R.id.logo).setVisibility(View.GONE);
    }

    // background image according to page
    if (num == 2){
      ((ImageView)view.findViewById(R.id.bg)).setImageDrawable(getResources().getDrawable(R.drawable.bg_infos2));
    }else if (num == 3){
      ((ImageView)view.findViewById(R.id.bg)).setImageDrawable(getResources().getDrawable(R.drawable.bg_infos3));
    }else if (num == 4){
      ((ImageView)view.findViewById(R.id.bg)).setImageDrawable(getResources().getDrawable(R.drawable.bg_infos4));
    }

    // button events listeners
    if (num < InfosActivity.NUM_PAGES_INFOS){
      // On every page but the last, next is wired now but kept invisible until onPageFinished
      // shows it.
      view.findViewById(R.id.btn_next).setOnClickListener(onClickNext);
      view.findViewById(R.id.btn_next).setVisibility(View.INVISIBLE);
    }else{
      // The last page has no next button and offers prev instead.
      view.findViewById(R.id.btn_next).setVisibility(View.GONE);
      view.findViewById(R.id.btn_prev).setVisibility(View.VISIBLE);
      view.findViewById(R.id.btn_prev).setOnClickListener(onClickPrev);
    }

    // web content
    webView = (WebView) view.findViewById(R.id.webview);
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.getSettings().setAllowFileAccess(true);
    webView.getSettings().setAppCacheEnabled(true);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
    }
    webView.getSettings().setLoadsImagesAutomatically(true);
    String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
    webView.getSettings().setAppCachePath(appCachePath);
    // Without a network only cached content is used, so a page loaded before can still be shown
    // offline.
    if (NetworkUtils.networkIsAvailable(getActivity())){
      webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }else{
      webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
    }
    // For example num 3 requests page=infos_3.
    webView.loadUrl(getString(R.string.server_api_url) + "content?android=true&page=infos_" + num);

    webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
    CustomWebViewClient client = new CustomWebViewClient(getActivity());
    client.setListener(this);
    webView.setWebViewClient(client);

    webView.setVisibility(View.INVISIBLE);

    return view;
  }

  @Override
  public void onPageFinished() {
    webView.setVisibility(View.VISIBLE);
    // getView is null if the view was destroyed before loading finished.
    if (num < InfosActivity.NUM_PAGES_INFOS && getView() != null) {
      getView().findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
    }
  }
}
