package com.pelrezo.videocatcher.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment told when its ServiceActivity binds to and unbinds from the proxy service.
 */
public abstract class AdBaseFragment extends Fragment implements ServiceActivityListener {

    /**
     * The host activity has to be a ServiceActivity, or the cast throws.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ServiceActivity) getActivity()).addListener(this);
    }

    /**
     * Unregisters here to pair with onActivityCreated, since the fragment can create its view
     * again later.
     */
    @Override
    public void onDestroyView() {
        ((ServiceActivity) getActivity()).removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void attachAds(ServiceActivity activity) {
        // This overload takes a ServiceActivity, so the framework's own attach callbacks never
        // reach it; only attachAds does.
        onAttach(activity);
    }

    @Override
    public void detachAds(ServiceActivity activity) {
        onDetach(activity);
    }

    /** The service is bound. */
    public void onAttach(ServiceActivity activity) {
    }

    /** The service is unbound. */
    public void onDetach(ServiceActivity activity) {
    }
}
