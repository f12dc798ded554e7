/*
 * Shows two recharge methods, each in its own container: ReverseCoinsViaSmsFragment in the first
 * and InappPurchasesFragment in the second. Both containers are made visible, and each child
 * fragment is added only when its tag is not already there.
 */
package com.zalsatix;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalsatix.AlJarasTV.R;
import com.zalsatix.eventbrowser.balance.InappPurchasesFragment;
import com.zalsatix.eventbrowser.balance.RechargeFragment;
import com.zalsatix.eventbrowser.balance.ReverseCoinsViaSmsFragment;

public class JarasRechargeFragment extends RechargeFragment {

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view to the container.
        View view = inflater.inflate(R.layout.balance_recharge_fragment, container, false);

        FrameLayout container1 = (FrameLayout) view.findViewById(R.id.balance_method_container_1);
        container1.setVisibility(View.VISIBLE);
        // These fragments are this fragment's children, added once under their tags; when the view
        // is created again, the child manager puts them back into its containers.
        if (getChildFragmentManager().findFragmentByTag(ReverseCoinsViaSmsFragment.class.getSimpleName()) == null)
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.balance_method_container_1,
                            new ReverseCoinsViaSmsFragment(), ReverseCoinsViaSmsFragment.class.getSimpleName())
                    .commit();

        // Same steps as the first container, with its own tag, so the two children never collide.
        FrameLayout container2 = (FrameLayout) view.findViewById(R.id.balance_method_container_2);
        container2.setVisibility(View.VISIBLE);
        if (getChildFragmentManager().findFragmentByTag(InappPurchasesFragment.class.getSimpleName()) == null)
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.balance_method_container_2,
                            new InappPurchasesFragment(), InappPurchasesFragment.class.getSimpleName())
                    .commit();

        return view;
    }

}
