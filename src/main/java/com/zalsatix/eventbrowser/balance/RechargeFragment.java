package com.zalsatix.eventbrowser.balance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;

public class RechargeFragment extends IliFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.balance_recharge_fragment, container, false);
        FrameLayout container_1 =
                (FrameLayout) root.findViewById(R.id.balance_method_container_1);

        container_1.setVisibility(View.VISIBLE);

        // commit() only schedules the transaction. It runs after root has been returned and
        // attached, so the container id exists by then. The section belongs to this fragment, and
        // a recreated view gets back the one its child manager already holds.
        android.support.v4.app.FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentById(R.id.balance_method_container_1) == null) {
            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.balance_method_container_1, new InappPurchasesFragment()).commit();
        }

        return root;
    }
}
