/*
 * Supplies a fragment whose whole job is to inflate the sync registration-or-login layout; it
 * keeps no state and attaches no listeners, so any behaviour for that screen must come from the
 * layout or from the host.
 */
package com.melrator.viira_android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SyncRegistrationOrLoginFragment extends Fragment {

    public SyncRegistrationOrLoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is not attached to the container here (false), because the fragment manager
        // attaches it.
        return inflater.inflate(R.layout.fragment_sync_registration_or_login,
                container, false);
    }

}
