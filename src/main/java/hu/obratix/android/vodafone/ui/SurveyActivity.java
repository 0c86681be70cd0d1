package hu.obratix.android.vodafone.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hu.obratix.android.vodafone.R;

/**
 * Shows the TNPS survey page given by the "survey_url" extra; its links stay in the same view.
 */
public class SurveyActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey);

		String surveyUrl = getIntent().getStringExtra("survey_url");
		Log.d("ucTNPS", "SurveyActivity/onCreate: survey_url: " + surveyUrl);

		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(surveyUrl);
	}
}
