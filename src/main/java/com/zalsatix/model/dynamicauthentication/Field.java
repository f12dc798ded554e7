/*
 * Describes one dynamic authentication form field: its server-given id, type, role, validation
 * regex, selectable values and per-flow verification flags, plus the text the user typed. The
 * copyStyleIntoView overloads take the colors and title inherited from Style and apply them to the
 * widget that shows the field. Each overload except the TextView one leaves the title as a hint,
 * and every overload tags the widget with the field id as a string, so the widget for a field can
 * later be found by its id.
 */
package com.zalsatix.model.dynamicauthentication;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.view.CompoundPhoneNumberLayout;

import java.io.Serializable;

public class Field extends Style implements Serializable {
    /**
     * Role names compared with equals by BaseFieldPage.getFieldByRole, so the text must match
     * exactly, including spaces and case.
     */
    final public static String ROLE_LOGIN_IDENTIFIER = "login identifier";
    final public static String ROLE_LOGIN_PHONE_NUMBER = "login phone number";
    final public static String ROLE_LOGIN_PASSWORD = "login password";
    final public static String ROLE_FIRSTNAME = "first name";
    final public static String ROLE_LASTNAME="last name";
    final public static String ROLE_NICKNAME = "nickname";
    final public static String ROLE_DOB = "date of birth";
    final public static String ROLE_GENDER = "gender";
    final public static String ROLE_COUNTRY = "country";
    /**
     * Type constants are spread through the class; TYPE_PHONE_NUMBER, TYPE_CHECK, TYPE_NUMBER,
     * TYPE_SELECT, TYPE_CUSTOM and TYPE_EMAIL appear further down.
     */
    final public static String TYPE_TEXT = "text";
    final public static String TYPE_DATE = "date";
    private int id;
    private String type;
    private String role;
    private String regex;
    private FieldValue values[];
    private String tokenKey;
    private boolean loginVerification;
    private boolean signupVerification;
    private boolean updateVerification;
    /**
     * Holds what the user entered for this field, set from outside through setUserInput.
     */
    private String userInput;
    final public static String TYPE_PHONE_NUMBER = "phone number";
    final public static String TYPE_CHECK = "check";
    final public static String TYPE_NUMBER = "number";

    private String defaultRegion;

    public String getDefaultRegion() {
        return defaultRegion;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getType() {
        return this.type;
    }

    public String getRegex() {
        return regex;
    }

    public FieldValue[] getValues() {
        return values;
    }

    public String getRole(){
        return role;
    }

    final public static String TYPE_SELECT = "select";
    final public static String TYPE_CUSTOM = "custom";
    final public static String TYPE_EMAIL = "email";

    @Override
    public void copyStyleIntoView(TextView view) {
        // The tag is the id turned into a String, e.g. id 7 becomes "7", so lookups must compare
        // against a string, not an Integer.
        view.setTag("" + id);
        view.setText(getTitle());
        view.setTextColor(getFontColor());
        view.setHintTextColor(getHintFontColor());
        view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        view.setTextSize(14);
    }
    /**
     * Unlike the TextView overload, this one puts the title in the hint and tints the underline
     * with the hint color.
     */
    public void copyStyleIntoView(EditText view) {
        view.setHint(getTitle());
        view.setHintTextColor(getHintFontColor());
        // From Lollipop on, a tint list colors the background; older versions mutate the
        // background first so the color filter does not spread to other views sharing the same
        // drawable state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(getHintFontColor()));
        else
            view.getBackground().mutate().setColorFilter(getHintFontColor(), PorterDuff.Mode.SRC_ATOP);
        view.setTag("" + id);
        view.setTextColor(getFontColor());
        // getDimension already returns pixels, so the unit must be COMPLEX_UNIT_PX or the size
        // would be scaled a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(R.dimen.nickname_edittext_text_size));
    }

    public void copyStyleIntoView(CompoundPhoneNumberLayout view) {
        view.setHint(getTitle());
        // Hint text and base color both come from the background color here, not from the hint
        // color used for EditText.
        view.setHintTextColor(getBackgroundColor());
        view.setTag("" + id);
        view.setTextColor(getFontColor());
        view.setBaseColor(getBackgroundColor());
    }
    public void copyStyleIntoView(Spinner view) {
        view.setTag("" + id);
        // Filtering a fresh drawable from the constant state keeps the color off other spinners
        // sharing that background; without a constant state the current background is filtered in
        // place.
        Drawable.ConstantState constantState = view.getBackground().getConstantState();
        if (constantState != null) {
            Drawable d = constantState.newDrawable();
            d.setColorFilter(getFontColor(), PorterDuff.Mode.SRC_ATOP);
            // setBackground exists only from Jelly Bean; earlier versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(d);
            else
                view.setBackgroundDrawable(d);
        } else
            view.getBackground().setColorFilter(getFontColor(), PorterDuff.Mode.SRC_ATOP);
    }
    public int getId(){
        return id;
    }
    public String getTokenKey(){return tokenKey;}
    /**
     * Stores the value read back by getTokenKey.
     */
    public void setToken(String key){this.tokenKey=key;}
    public boolean getLoginVerification() {
        return this.loginVerification;
    }
    public boolean getSignupVerification() {
        return this.signupVerification;
    }
    public boolean getUpdateVerification() {
        return this.updateVerification;
    }

    /**
     * One selectable entry of a field, an id paired with its text value.
     */
    public static class FieldValue implements Serializable {
        private int id;
        private String value;
        public int getId() {
            return id;
        }
        public String getValue(){
            return value;
        }
    }
}
