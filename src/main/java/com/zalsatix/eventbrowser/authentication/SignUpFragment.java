/*
 * Builds a sign-up form from a serialized SignupPage and sends it through validation. The page
 * arrives through setArguments, is saved under SIGNUP_KEY in onSaveInstanceState and is restored
 * in onCreate; onCreateView inflates the fields and styles the submit button. Submitting disables
 * the button, collects the form values and hands them to ValidationAsync as a SIGNUP validation.
 * onSignupLoginUpdateFinished brings the button back, and onEmptyToken starts the signUp auth
 * task.
 */
package com.zalsatix.eventbrowser.authentication;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.utils.UserFormSubmitHelper;
import com.zalsatix.eventbrowser.authentication.verification.OnRequestFinished;
import com.zalsatix.eventbrowser.authentication.verification.ValidationAsync;
import com.zalsatix.eventbrowser.authentication.verification.ValidationType;
import com.zalsatix.inflaters.FieldInflater;
import com.zalsatix.model.dynamicauthentication.Field;
import com.zalsatix.model.dynamicauthentication.SignupPage;

import java.util.HashMap;

public class SignUpFragment extends IliFragment implements OnRequestFinished,ValidationAsync.EmptyTokenListener
{
    public static final String SIGNUP_KEY = "signup";
    private SignupPage signupPage;
    private Button submit;

    /**
     * Reads the page as soon as arguments arrive, so it exists before onCreateView; a saved state
     * given to onCreate replaces it.
     */
    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        signupPage = (SignupPage) args.getSerializable(SIGNUP_KEY);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            signupPage = (SignupPage) savedInstanceState.getSerializable(SIGNUP_KEY);
        }
        super.onCreateEnd(savedInstanceState);
    }

    /**
     * Saves the page so that a recreated fragment gets it back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SIGNUP_KEY, signupPage);
        super.onSaveInstanceStateEnd(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Unlike LoginFragment, a new view is always inflated here, whatever the container holds.
        View view = inflater.inflate(R.layout.sign_up_fragment, container, false);
        initUI(view);
        super.onCreateViewEnd(inflater, view, savedInstanceState);
        return view;
    }

    /**
     * Needs signupPage and its submit description to be non-null. The button is styled and made
     * visible before the fields are added.
     */
    private void initUI(View view)
    {
        submit = (Button) view.findViewById(R.id.submit_signUp);
        signupPage.getSubmit().copyStyleIntoView(submit);
        submit.setVisibility(View.VISIBLE);
        initUICustomFields(view);
        submit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSubmit();
            }
        });

    }

    private void initUICustomFields(View view)
    {
        // Field views are inserted at index i, so they keep the page's order and sit ahead of the
        // layout's existing children.
        FieldInflater inflater = new FieldInflater(getContext(), getFragmentManager(), false, true);
        LinearLayout fieldsLayout = (LinearLayout) view.findViewById(R.id.main_body_signUp_page);


        View[] fieldViews = inflater.inflateAll(signupPage.getFields(), fieldsLayout);

        for (int i = 0; i < fieldViews.length; i++)
        {
            fieldsLayout.addView(fieldViews[i], i);
        }
    }

    @Override
    public void onResume()
    {
        // Re-enables the submit button on every resume, so a button left disabled by an unfinished
        // submit becomes usable again.
        super.onResume();
        onSignupLoginUpdateFinished();
    }

    /**
     * Each field is keyed by its id as a string, and a later field with the same id replaces an
     * earlier one. A null result from UserFormSubmitHelper ends the submit with the button still
     * enabled.
     */
    private void onSubmit()
    {
        HashMap<String, Field> fields = new HashMap<>();

        for (Field field : signupPage.getFields())
        {
            fields.put(field.getId() + "", field);
        }
        HashMap<String, Object> data = UserFormSubmitHelper.createSendMap
                ((LinearLayout) getView().findViewById(R.id.main_body_signUp_page), getContext(), fields);
        if (data == null) {
            return;
        }


        // The button stays disabled until ValidationAsync calls onSignupLoginUpdateFinished; this
        // fragment serves as both the finish callback and the empty-token listener.
        submit.setEnabled(false);
        (new ValidationAsync
                (signupPage.getFields(),
                        data,
                        ValidationType.SIGNUP,
                        getContext(),
                        this,
                        this)).requestVerification();

    }



    @Override
    public void onSignupLoginUpdateFinished()
    {
        submit.setEnabled(true);
    }

    @Override
    public void onEmptyToken(HashMap<String, Object> formData)
    {
        // Starts a signUp auth task with the form data on a new AuthTaskAsynch bound to the
        // activity.
        AuthTaskAsynch authTaskAsynch = new AuthTaskAsynch(getActivity());
        authTaskAsynch.authTask(AuthenticationType.signUp, formData);
    }


}
