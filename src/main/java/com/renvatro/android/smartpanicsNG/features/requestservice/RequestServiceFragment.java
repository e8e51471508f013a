package com.renvatro.android.smartpanicsNG.features.requestservice;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;

/**
 * Request of a technical service: the kind of account it is for (fixed installation, vehicle or
 * video) opens the list of those accounts (RequesServiceSelectFragment) on top of this screen.
 */
public class RequestServiceFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_service, container, false);
        view.findViewById(R.id.btnFixes).setOnClickListener(v -> openAccounts("fixes"));
        view.findViewById(R.id.btnMobiles).setOnClickListener(v -> openAccounts("mobiles"));
        view.findViewById(R.id.btnVideo).setOnClickListener(v -> openAccounts("video"));
        return view;
    }

    private void openAccounts(String accountType) {
        Bundle arguments = new Bundle();
        arguments.putString("typeAcount", accountType);
        RequesServiceSelectFragment fragment = new RequesServiceSelectFragment();
        fragment.setArguments(arguments);
        getParentFragmentManager().beginTransaction().replace(getId(), fragment).addToBackStack(null).commit();
    }
}
