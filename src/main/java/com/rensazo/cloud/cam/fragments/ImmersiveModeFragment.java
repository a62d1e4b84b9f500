package com.rensazo.cloud.cam.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A fragment that hides the status and navigation bars while it is resumed; a swipe from the edge
 * shows them for a moment.
 */
public class ImmersiveModeFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
