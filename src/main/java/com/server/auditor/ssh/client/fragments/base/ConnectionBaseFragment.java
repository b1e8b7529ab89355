/*
 * Base for connection screens. Subclasses supply title and subtitle resource ids, and
 * wrapContentView passes the title to the host activity.
 */
package com.server.auditor.ssh.client.fragments.base;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A screen about one connection; its title goes to the activity.
 */
public abstract class ConnectionBaseFragment extends Fragment {
    public abstract int getTitleRes();

    public abstract int getSubtitleRes();

    /**
     * Returns the same view. The title is skipped when the fragment is detached or the title id is
     * 0.
     */
    protected View wrapContentView(View view) {
        if (getActivity() != null && getTitleRes() != 0) {
            getActivity().setTitle(getTitleRes());
        }
        return view;
    }
}
