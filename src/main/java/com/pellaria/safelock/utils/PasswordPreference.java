/*
 * Settings dialog that asks for a new password twice and, on OK, stores it only when both trimmed
 * entries are non-empty and equal. It shows a toast for each rule broken and one for the final
 * result. The two EditText fields are looked up when the dialog view is built, so they are usable
 * only after onCreateDialogView has run. When the preference is not persistent, the typed text
 * survives configuration changes through the nested SavedState parcel.
 */
package com.pellaria.safelock.utils;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.pellaria.safelock.R;

public class PasswordPreference extends DialogPreference {

    private static final String TAG = PasswordPreference.class.getSimpleName();

    private EditText etPassword1;
    private EditText etPassword2;

    private String pwd1;
    private String pwd2;

    /**
     * Parcel order matters: the two strings are written after the base state and must be read back
     * in that same order.
     */
    private static class SavedState extends Preference.BaseSavedState {

        String valuePwd1;
        String valuePwd2;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            valuePwd1 = source.readString();
            valuePwd2 = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(valuePwd1);
            dest.writeString(valuePwd2);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

    }

    /**
     * Used by XML inflation; the dialog layout must contain views with ids password1 and
     * password2.
     */
    public PasswordPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.pref_password);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected View onCreateDialogView() {
        View root = super.onCreateDialogView();
        etPassword1 = root.findViewById(R.id.password1);
        etPassword2 = root.findViewById(R.id.password2);
        return root;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Both checks always run, so an empty and mismatched pair shows two error toasts before
        // the "not changed" toast.
        if (positiveResult) {
            boolean changePwd = true;
            pwd1 = etPassword1.getText().toString().trim();
            pwd2 = etPassword2.getText().toString().trim();
            if ( pwd1.equals("") || pwd2.equals("") ) {
                Utils.showToast(R.string.err_password_cannot_be_empty, getContext());
                Log.e(TAG, "Password cannot be empty");
                changePwd = false;
            }
            if ( ! pwd1.equals(pwd2) ) {
                Utils.showToast(R.string.err_password_not_match, getContext());
                Log.e(TAG, "Passwords not match");
                changePwd = false;
            }
            if ( changePwd ) {
                // Stored under this preference's key, so readers of that key see the trimmed first
                // entry.
                persistString(pwd1);
                Utils.showToast(R.string.pwd_was_changed, getContext());
            } else {
                Utils.showToast(R.string.pwd_wasnt_changed, getContext());
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Persistent preferences add no extra state; the fields are read only in the
        // non-persistent case.
        if (isPersistent()) {
            return superState;
        }
        pwd1 = etPassword1.getText().toString().trim();
        pwd2 = etPassword2.getText().toString().trim();
        final SavedState myState = new SavedState(superState);
        myState.valuePwd1 = pwd1;
        myState.valuePwd2 = pwd2;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class comparison means only states built by this class's own
        // onSaveInstanceState are unpacked; anything else passes to the base class unchanged.
        if ((state == null) || (!state.getClass().equals(SavedState.class))) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        etPassword1.setText(myState.valuePwd1);
        etPassword2.setText(myState.valuePwd2);
    }

}
