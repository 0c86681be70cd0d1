/*
 * Shows the fragment_tariff layout and nothing more. The inflated root is kept in mContent, and
 * the fragment has no logic or state of its own.
 */
package hu.obratix.android.vodafone.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hu.obratix.android.vodafone.R;

public class TariffFragment extends Fragment {

	protected View mContent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mContent = inflater.inflate(R.layout.fragment_tariff, null);

		return mContent;
	}
}
