package com.prirefen.picswords.earncoins;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.prirefen.picswords.R;

/**
 * The rewards: one button each, tagged "name-points", whose click MainActivity.requestReward
 * handles. The offer at MainActivity.offerPos, when there is one, is scrolled into view.
 */
public class OffersFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ScrollView view = (ScrollView) inflater.inflate(R.layout.removeads_fragment_offers, container, false);
		final ViewGroup offers = (ViewGroup) view.getChildAt(0);
		final int offerPos = ((MainActivity) getActivity()).offerPos;
		if (offerPos >= 0 && offerPos < offers.getChildCount()) {
			view.post(new Runnable() {
				@Override
				public void run() {
					view.scrollTo(0, offers.getChildAt(offerPos).getTop());
				}
			});
		}
		return view;
	}
}
