/*
 * Base fragment with one helper for subclasses that fills a status panel in their layout. The
 * panel animates in with a message and either a progress spinner or a fixed image. A tap on the
 * panel animates it away again. The views are looked up in the given root view on every call.
 */
package cz.dortedex.cofile.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dortedex.cofile.R;
import cz.dortedex.jslib.components.AnimationShowHide;

public class CoFileFragment extends Fragment {
	/**
	 * A null imageResId means work is in progress and shows the spinner; otherwise the image
	 * replaces it. Views other than the progress bar may be missing from the layout and are then
	 * skipped, but the progress bar is used without a null check and must exist.
	 */
	protected void showInfoText(View mainView, String text, Integer imageResId) {
		final LinearLayout linearLayoutStateConnect = (LinearLayout) mainView
				.findViewById(R.id.linearLayoutStateConnect);
		ImageView imageViewState = (ImageView) mainView
				.findViewById(R.id.imageViewState);

		ProgressBar progressBar = (ProgressBar) mainView
				.findViewById(R.id.progressBar);

		TextView textViewStateConnect = (TextView) mainView
				.findViewById(R.id.textViewStateConnect);

		if (linearLayoutStateConnect != null) {
			linearLayoutStateConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationShowHide.hideView(getActivity(),
							linearLayoutStateConnect);
				}
			});
		}

		if (linearLayoutStateConnect != null) {
			AnimationShowHide.showView(getActivity(), linearLayoutStateConnect);
		}
		if (imageResId == null) {

			progressBar.setVisibility(View.VISIBLE);
			if (imageViewState != null) {
				imageViewState.setVisibility(View.GONE);
			}

		} else {
			progressBar.setVisibility(View.GONE);
			if (imageViewState != null) {
				imageViewState.setVisibility(View.VISIBLE);
				imageViewState.setImageResource(imageResId);
			}
		}
		if (textViewStateConnect != null) {
			textViewStateConnect.setText(text);
		}
	}
}
