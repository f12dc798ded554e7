/*
 * Pages one verification fragment per field that has a token. The constructor keeps only those
 * fields whose id is a key in the token map, attaches each token to its field and keeps the order
 * of the fields array. getItem builds an email or phone fragment with the field as its argument.
 * instantiateItem and destroyItem keep a map from field id to the live fragment, so callers can
 * reach it by id. Positions and field ids convert both ways through the filtered list.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.dynamicauthentication.Field;

import java.util.ArrayList;
import java.util.HashMap;

class FragmentVerificationAdapter extends FragmentPagerAdapter {
    private static final String TAG = FragmentVerificationAdapter.class.getCanonicalName();

    private ArrayList<Field> mFields;

    private HashMap<String, IliVerificationFragment> verificationFragments;

    /**
     * Ids are compared as decimal strings against the map keys. Keys are unique, so each field is
     * added at most once, and fields without a token are dropped, which can make getCount smaller
     * than fields.length.
     */
    FragmentVerificationAdapter(FragmentManager fm, Field[] fields, HashMap<String, String> fieldIds_sms_tokens) {
        super(fm);

        mFields = new ArrayList<>();
        for (Field field : fields) {
            for (String id : fieldIds_sms_tokens.keySet()) {
                if (id.equals(field.getId()+"")) {
                    field.setToken(fieldIds_sms_tokens.get(id));
                    mFields.add(field);
                }
            }
        }
        verificationFragments = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {
        Field field = mFields.get(position);
        IliVerificationFragment f = null;
        // Type matching is exact and case-sensitive.
        if ("email".equals(field.getType())) {
            f = new EmailVerificationFragment();
        } else if ("phone number".equals(field.getType())) {
            f = IliApplication.getInstance().getDispatcher().getSMSVerificationFragmentInstance();
        }
        return setBundle(f, field);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back an existing fragment that the FragmentManager kept, without
        // calling getItem, so the id map is filled here to cover both paths.
        IliVerificationFragment fragment = (IliVerificationFragment) super.instantiateItem(container, position);
        Field field = mFields.get(position);
        verificationFragments.put("" + field.getId(), fragment); //The IliVerificationFragments are stored by fieldId
        return fragment;
    }

    @Override
    public int getCount() {
        return mFields.size();
    }

    private static IliVerificationFragment setBundle(IliVerificationFragment f, Field field) {
        Bundle bundle = new Bundle();
        // The whole Field, including the token set in the constructor, is passed to the fragment
        // as a Serializable argument.
        bundle.putSerializable("fieldKey", field);
        f.setArguments(bundle);
        return f;
    }

    public IliVerificationFragment getIliVerificationFragment(String fieldId) {
        return this.verificationFragments.get(fieldId);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        String fieldId = mFields.get(position).getId() + "";
        // Removing the entry means getIliVerificationFragment returns null for any page not
        // currently instantiated.
        verificationFragments.remove(fieldId);
    }

    public Integer getPositionFromFieldId(String fieldId) {
        // Returns null for a null id or one not in the filtered list; otherwise it returns the
        // first matching position, so with ids 7 then 9, id 9 gives 1.
        if (fieldId == null) {
            return null;
        }
        for (int i = 0 ; i < mFields.size() ; i++) {
            if (fieldId.equals(mFields.get(i).getId() + "")) {
                return i;
            }
        }
        return null;
    }

    public String getFieldIdFromPosition(int i) {
        return mFields.get(i).getId() + "";
    }
}
