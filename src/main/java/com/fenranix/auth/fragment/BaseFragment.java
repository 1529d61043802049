package com.fenranix.auth.fragment;

import android.app.Fragment;

import com.fenranix.auth.utils.DialogUtil;

public class BaseFragment extends Fragment {

    /**
     * Shows the message in the SDK's error dialog, which closes only through its button.
     */
    public void showErrorMessage(String msg) {
        DialogUtil.getApiErrorMsgDialog(getActivity(), msg).show();
    }
}
