package hu.obratix.android.vodafone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import hu.obratix.android.vodafone.R;
import hu.obratix.android.vodafone.service.TNPSSurvey;

/**
 * Asks the user to fill in the TNPS survey given by the "surveyURL" extra. Accept opens the
 * survey (and counts it), cancel just closes the invite.
 */
public class TNPSSurveyInviteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tnpssurvey_invite);

		final String surveyUrl = getIntent().getStringExtra("surveyURL");
		Log.d("ucTNPS", "TNPSSurveyInviteActivity/onCreate: surveyURL: " + surveyUrl);

		findViewById(R.id.btnTNPSSurveyInviteAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new TNPSSurvey(TNPSSurveyInviteActivity.this).displaySurvey(surveyUrl);
				finish();
			}
		});

		findViewById(R.id.btnTNPSSurveyInviteCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
