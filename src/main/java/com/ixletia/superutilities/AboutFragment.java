/*
 * Shows a static about screen: the fragment inflates its layout into the given container and
 * returns it, keeping no state and attaching no listeners.
 */
package com.ixletia.superutilities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View aboutView = inflater.inflate(R.layout.fragment_about, container,false);

        return aboutView;
    }

}
