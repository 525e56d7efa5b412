/*
 * Hosts the BBS, battery-life-remaining and Discover panels as child fragments, placed into three
 * containers of its layout, and forwards refresh calls from the host to two of them.
 */
package com.solmero.snapdragon.app.fragments.status;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.activities.main.RefreshCallback;
import com.solmero.snapdragon.app.fragments.activity.TimeCapsuleFragment;

public class StatusContainerFragment extends Fragment implements RefreshCallback {

    private View rootView;
    private BBSFragment bbsFragment;
    private TimeCapsuleFragment tcFragment;
    private DiscoverFragment discoverFragment;

    public static StatusContainerFragment newInstance() {
        return new StatusContainerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.frag_status, container, false);

        // Each replace runs in its own transaction, and recreating the view swaps in new
        // instances. BLRFragment is not kept in a field, so refresh never reaches it; it updates
        // only through its own onResume.
        bbsFragment = new BBSFragment();
        getFragmentManager().beginTransaction().replace(R.id.bbs_frag_container, bbsFragment).commit();
        getFragmentManager().beginTransaction().replace(R.id.blr_frag_container, new BLRFragment()).commit();
        discoverFragment = new DiscoverFragment();
        getFragmentManager().beginTransaction().replace(R.id.discover_frag_container, discoverFragment).commit();
        return rootView;
    }

    @Override
    public void refresh(Context context) {
        // These checks cover a refresh that arrives before onCreateView has created the children.
        if(bbsFragment!=null
                )
            bbsFragment.refresh(context);
        if(discoverFragment!=null)
            discoverFragment.refresh(context);
    }

}
