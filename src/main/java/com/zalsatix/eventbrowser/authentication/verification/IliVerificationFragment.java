/*
 * Base page for one field in the verification pager: it inflates a shared frame holding a status
 * icon, a loading wheel and a slot that subclasses fill, and keeps its Field from the arguments or
 * saved state. The activity drives it through onPreExecute, onSuccess, onError and onCancel, which
 * toggle the wheel and call the subclass's lockUi. The icon follows the activity's isVerified for
 * this field's id.
 */
package com.zalsatix.eventbrowser.authentication.verification;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.Field;

/**
 * The base class for handling single page of a particular verification
 */
public abstract class IliVerificationFragment extends IliFragment implements PageChangeListener {
	private static final String TAG = IliVerificationFragment.class.getCanonicalName();
	public final static String FIELD_KEY = "fieldKey";

	private ViewGroup mContainer;
	private Field mField;

    protected ImageView mImageView;
    private ProgressBar mLoadingWheel;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the field on recreation; on first creation it arrives through setArguments.
		if (savedInstanceState != null) {
			mField = (Field) savedInstanceState.getSerializable(FIELD_KEY);
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// The bundle must carry the Field under FIELD_KEY, since isVerified reads its id.
		mField = (Field) args.getSerializable(FIELD_KEY);
	}

	/**
	 * Returns the first Edit Text inside the first child layout of the container, or null if there is none.
	 */
	@Nullable
	private EditText getInputView(@Nullable ViewGroup container) {
		// Looks only at direct children of the slot's first child, and returns null if the slot is
		// not inflated yet or holds no EditText.
		if (mContainer != null && mContainer.getChildCount() > 0 &&
				mContainer.getChildAt(0) instanceof ViewGroup) {
			ViewGroup layout = (ViewGroup) mContainer.getChildAt(0);
			for (int i = 0; i < layout.getChildCount(); i++) {
				View child = layout.getChildAt(i);
				if (child instanceof EditText) {
					return (EditText) child;
				}
			}
		}
		return null;
	}

	/**
	 * Called by the activity when this page becomes current: focuses the page's input and shows
	 * the keyboard, or hides it when the page has no input.
	 */
	@Override
	public void onPageChanged() {
		EditText editText = getInputView(mContainer);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (editText != null) {
			editText.requestFocus();
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the icon each time the page resumes, so a field confirmed while off-screen
		// shows as verified.
		updateStatusGui();
	}

	@Override
	@CallSuper
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.verification_fragment_container, container, false);
        mImageView = (ImageView) layout.findViewById(R.id.verified_placeholder);
        mLoadingWheel = (ProgressBar) layout.findViewById(R.id.verification_loading_wheel);
		// The slot that subclasses fill with their own input layout.
		mContainer = (ViewGroup) layout.findViewById(R.id.verification_specific_container);
		return layout;
	}

	/**
	 * Passed true while a request runs and false once it ends.
	 */
	public abstract void lockUi(boolean mode);

	public Field getField() {
		return mField;
	}

	@CallSuper
	public void onPreExecute() {
		Log.d(TAG, "PreExecute");
		lockUi(true);
		mLoadingWheel.setVisibility(View.VISIBLE);
	}

	public void onCancel() {
		Log.d(TAG, "Cancel");
		mLoadingWheel.setVisibility(View.GONE);
		lockUi(false);
	}

	@CallSuper
	public void onSuccess() {
		Log.d(TAG, "Success");
		lockUi(false);
		updateStatusGui();
		mLoadingWheel.setVisibility(View.GONE);
	}

	@CallSuper
	public void onError(String msg) {
		Log.d(TAG, "Error");
		mLoadingWheel.setVisibility(View.GONE);
		lockUi(false);
	}

	protected void updateStatusGui(){
		if (isVerified()) {
			mImageView.setImageResource(R.drawable.true_icon);
		} else {
			mImageView.setImageResource(R.drawable.false_icon);
		}
	}

	public boolean isVerified() {
		Activity activity = getActivity();
		// False when detached or the activity is finishing; the id is turned into a string to
		// match the activity's field-id keys.
		return activity != null && !activity.isFinishing() &&
				((IliVerificationActivity) activity).isVerified(mField.getId() + "");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore it.
		outState.putSerializable(FIELD_KEY, mField);
	}

}
