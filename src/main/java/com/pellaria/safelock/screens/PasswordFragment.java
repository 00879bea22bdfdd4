/*
 * Shows one password screen in two modes, chosen by whether a password is already stored: setting
 * a new one by entering it twice, or checking an entered one. onCreateView picks the mode and sets
 * the hint, repeat field, button label and keyboard action. Both the OK button, bound through
 * Butter Knife, and the keyboard DONE action lead to showAttempts. On success it stores or accepts
 * the password, then navigates through the host's FragmentCallback, by default to
 * AttemptsFragment, or to a screen or activity chosen by the arguments and the host type.
 */
package com.pellaria.safelock.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellaria.safelock.MainActivity;
import com.pellaria.safelock.PhotoActivity;
import com.pellaria.safelock.PreferencesActivity;
import com.pellaria.safelock.R;
import com.pellaria.safelock.utils.PrefsUtil;
import com.pellaria.safelock.utils.Utils;

public class PasswordFragment extends BaseFragment {

    private static final String TAG = PasswordFragment.class.getSimpleName();

    @Bind(R.id.input_password)
    EditText etPassword;
    @Bind(R.id.input_layout_password)
    TextInputLayout etPasswordInput;
    @Bind(R.id.repeat_password)
    EditText etRepeatPassword;
    @Bind(R.id.btn_ok)
    Button btnOK;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_password, container, false);
        // bind must run before the @Bind fields below are touched; until then they are null.
        ButterKnife.bind(this, root);
        String password = PrefsUtil.getPassword(getActivity());
        // null means no password is stored yet; showAttempts repeats the same test when the user
        // submits.
        if (password == null) {
            // Set password
            etPasswordInput.setHint(getString(R.string.hint_set_password));
            etRepeatPassword.setVisibility(View.VISIBLE);
            etRepeatPassword.setFocusable(true);
            btnOK.setText(R.string.done);
            // NEXT on the first field moves focus to the repeat field, whose DONE action then
            // submits through mImeListener.
            etPassword.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Register listener
            etRepeatPassword.setOnEditorActionListener(mImeListener);
        } else {
            // Input password
            etPasswordInput.setHint(getString(R.string.hint_input_password));
            etRepeatPassword.setVisibility(View.GONE);
            // Hidden and unfocusable, so keyboard navigation cannot land on the repeat field while
            // a password is being checked.
            etRepeatPassword.setFocusable(false);
            btnOK.setText(R.string.enter);
            etPassword.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // Register listener
            etPassword.setOnEditorActionListener(mImeListener);
        }
        // Hide toolbar
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so the keyboard comes up each time the screen returns to the
        // foreground.
        Utils.showSoftKeyboard(getActivity(), etPassword);
    }

    /**
     * Built as a field initializer, so it already exists when onCreateView registers it. Returning
     * false for any other action leaves it to default handling, for example NEXT moving focus.
     */
    TextView.OnEditorActionListener mImeListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                showAttempts();
                handled = true;
            }
            return handled;
        }
    };

    @OnClick(R.id.btn_ok)
    public void showAttempts() {
        String password = PrefsUtil.getPassword(getActivity());
        if (password == null) {
            // Both entries are trimmed, so "abc " and "abc" match, and "abc" is what gets stored.
            String pwd1 = etPassword.getText().toString().trim();
            String pwd2 = etRepeatPassword.getText().toString().trim();
            if (pwd1.equals("") || pwd2.equals("")) {
                Log.e(TAG, "Password cannot be empty");
                Utils.showToast(R.string.err_password_cannot_be_empty, getActivity());
            } else if (pwd1.equals(pwd2)) {
                // Set password
                PrefsUtil.setPassword(pwd1, getActivity());
                hideKeyboard();
                // Redirect to attempts screen
                mCallback.showFragment(AttemptsFragment.class.getName(), null, false);
            } else {
                // Password does not match
                Log.e(TAG, "Wrong password");
                Utils.showToast(R.string.err_password_not_match, getActivity());
                // Both fields are cleared on a mismatch, so the user re-enters both.
                etPassword.setText("");
                etRepeatPassword.setText("");
            }
        } else {
            String attempt = etPassword.getText().toString().trim();
            // The stored password was saved trimmed, so the trimmed attempt is compared exactly
            // and case-sensitively.
            if (attempt.equals("") || !attempt.equals(password)) {
                Log.e(TAG, "Wrong password");
                Utils.showToast(R.string.err_wrong_password, getActivity());
                etPassword.setText("");
            } else {
                onPasswordCorrect();
            }
        }
    }

    private void hideKeyboard() {
        Utils.hideSoftKeyboard(getActivity(), etPassword);
        Utils.hideSoftKeyboard(getActivity(), etRepeatPassword);
    }

    private void onPasswordCorrect() {
        hideKeyboard();
        // Redirect to attempts screen or other
        Bundle args = getArguments();
        // With EXTRA_TEXT present, the host type decides the target. A PreferencesActivity host
        // starts a new PreferencesActivity and finishes itself, and a PhotoActivity host simply
        // finishes. Any other host treats EXTRA_TEXT as the fragment class name to show.
        if (args != null && args.containsKey(Intent.EXTRA_TEXT)) {
            // Filter by calling activity
            if (mCallback instanceof PreferencesActivity) {
                // The static MainActivity.REQUEST_PASSWORD flag is cleared before the activity is
                // left.
                MainActivity.REQUEST_PASSWORD = false;
                getActivity().startActivity(new Intent(getActivity(), PreferencesActivity.class));
                getActivity().finish();
            } else if (mCallback instanceof PhotoActivity) {
                MainActivity.REQUEST_PASSWORD = false;
                getActivity().finish();
            } else {
                String screenName = args.getString(Intent.EXTRA_TEXT);
                mCallback.showFragment(screenName, null, false);
            }
        } else {
            mCallback.showFragment(AttemptsFragment.class.getName(), null, false);
        }
    }
}
