/*
 * Lets the user change their password by entering the current password, a new one and a
 * confirmation, then asking OCISession to apply the change. On submit the current password is
 * checked against the stored "password" preference, and the new one must be non-empty and match
 * the confirmation. The candidate is then kept under "new_password" and the inputs are disabled
 * while the request runs. The result comes back as a message through a Messenger registered with
 * OCISession; that service is bound in onResume and unbound in onPause. On success new_password is
 * promoted to password; on an error the message is shown and the inputs are re-enabled. The policy
 * line is assembled from password-rule attributes stored in DB.
 */
package com.dalrivio.callcontrol;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ChangePassword extends AppCompatActivity {
    public static final String TAG = "ChangePassword";

    EditText currentPasswordEditor = null;
    EditText newPasswordEditor = null;
    EditText confirmNewPasswordEditor = null;
    Button btn_change_password = null;
    SharedPreferences sp = null;
    DB db = null;
    private static boolean done;
    private Messenger mBoundService;
    /**
     * Set right after bindService is issued, even before onServiceConnected runs, so that
     * doUnbindBWServices only unbinds after a bind.
     */
    private Boolean mIsBound = false;
    /**
     * Filled in onCreate and shown as the status when checkPassword rejects the confirmation on
     * submit.
     */
    private static String mPasswordPolicy;
    Context me;

    /**
     * Does nothing when the status view is missing or s is null; passing "" clears the status.
     */
    private void updateStatus(String s) {
        TextView status = findViewById(R.id.status);
        if(status!=null && s!=null) {
            status.setText(s);
        }
    }

    /**
     * Passed as replyTo when registering and unregistering, so OCISession's replies reach
     * IncomingHandler. The Handler is created during construction, on the thread that builds the
     * activity.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Runs on each onResume and is paired with doUnbindBWServices in onPause. The application
     * context is used for both bind and unbind, so both calls go to the same context.
     */
    private void doBindBWServices() {
        Log.e(TAG, "doBindBWServices()");
        getApplicationContext().bindService(new Intent(this, OCISession.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void doUnbindBWServices() {
        Log.e(TAG, "doUnbindBWServices()");

        // mBoundService can still be null if unbind follows bind before onServiceConnected or
        // after the service died; then there is no registration to undo.
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            Message msg = Message.obtain(null, OCISession.MSG_UNREGISTER_CLIENT);
            // The same mMessenger that was registered is sent again here, which identifies the
            // client to unregister.
            msg.replyTo = mMessenger;
            try {
                if (mBoundService != null) mBoundService.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, "doUnbindBWServices - RemoteException e: " + e.getMessage());
            }

            // Detach our existing connection.
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e(TAG, "onServiceConnected()");
            // This is called when the connection with the service has been established.
            // Getting the service object we can communicate with the service.
            mBoundService = new Messenger(service);
            try {
                // Registering with replyTo is what makes OCISession send results such as
                // MSG_PASSWORD_UPDATED back to this activity.
                Message msg = Message.obtain(null, OCISession.MSG_REGISTER_CLIENT);
                msg.replyTo = mMessenger;
                mBoundService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it.
                Log.e(TAG, "RemoteException e: " + e.getMessage());
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            Log.e(TAG, "onServiceDisconnected()");
            mBoundService = null;
        }
    };

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Messages.MSG_SETTINGS_ERROR: // password change failed
                    updateStatus((String)msg.obj);

                    // The button is looked up again before its label is reset to the default
                    // change-password text.
                    btn_change_password  = findViewById(R.id.btn_change_password);
                    if (btn_change_password != null) {
                        btn_change_password.setText(R.string.change_password_btn_change_password);
                    }

                    done = false;
                    // Undoes the disabling done on submit, so the user can edit the fields and try
                    // again.
                    setEditorsEnabled(true);
                    break;
                case Messages.MSG_PASSWORD_UPDATED: // password change successful
                    done = true;

                    // The session is dropped and signedin is cleared. Each edit below is committed
                    // on its own, and new_password must be read into password before the next line
                    // empties it.
                    OCISession.disconnect();

                    sp.edit().putBoolean("signedin", false).commit();
                    sp.edit().putString("password", sp.getString("new_password", "")).commit();
                    sp.edit().putString("new_password", "").commit();

                    updateStatus(getResources().getString(R.string.change_password_password_changed_successfully));

                    // The dialog's continue button finishes the activity; until then the success
                    // text stays in the status view.
                    AlertDialog.Builder b = new AlertDialog.Builder(me);
                    b.setMessage(R.string.change_password_password_changed_successfully);
                    b.setPositiveButton(R.string.account_information_continue, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.e(TAG, "change_password_password_changed_successfully, account_information_continue selected");
                            finish();
                        }
                    });
                    b.show();
                    break;
                default:
                    Log.e(TAG, "handleMessage - msg.what: " + msg.what);
                    // Any other message is only logged and then passed to the default handling.
                    super.handleMessage(msg);
            }
        }
    }

    private TextWatcher newPasswordTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateStatus("");
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            if (checkPassword(s.toString())) {
                setCheckmarkVisibility(R.id.account_new_password_checkmark, View.VISIBLE);

                String t = null;

                if (confirmNewPasswordEditor != null && confirmNewPasswordEditor.getText() != null) {
                    t = confirmNewPasswordEditor.getText().toString();
                }

                if (t != null && t.length() > 0) {
                    if (s.toString().equals(t)) {
                        setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.VISIBLE);
                    } else {
                        setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
                    }
                } else {
                    setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
                }
            } else {
                setCheckmarkVisibility(R.id.account_new_password_checkmark, View.GONE);
            }
        }
    };

    private TextWatcher confirmPasswordTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateStatus("");
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            String t = null;

            if (newPasswordEditor != null && newPasswordEditor.getText() != null) {
                t = newPasswordEditor.getText().toString();
            }

            if (s.toString() != null && checkPassword(s.toString())) {
                if (t != null && t.length() > 0) {
                    if (s.toString().equals(t)) {
                        setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.VISIBLE);
                    } else {
                        setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
                    }
                } else {
                    setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
                }
            } else {
                setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);
            }
        }
    };

    private TextWatcher generalTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateStatus("");
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Each view is null-checked, so this can run before or after the layout's views are found.
     */
    private void setEditorsEnabled(boolean enabled) {
        if (currentPasswordEditor != null) {
            currentPasswordEditor.setEnabled(enabled);
        }

        if (newPasswordEditor != null) {
            newPasswordEditor.setEnabled(enabled);
        }

        if (confirmNewPasswordEditor != null) {
            confirmNewPasswordEditor.setEnabled(enabled);
        }

        if (btn_change_password != null) {
            btn_change_password.setEnabled(enabled);
        }
    }

    /**
     * A missing view is skipped silently; visibility takes View constants such as VISIBLE or GONE.
     */
    void setCheckmarkVisibility(int id, int visibility) {
        ImageView checkmark = (ImageView) findViewById(id);
        if (checkmark != null) {
            checkmark.setVisibility(visibility);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate() - " + getPackageName());

        super.onCreate(savedInstanceState);

        db = new DB(this);
        db.open();

        me = this;

        // The keyboard starts hidden, but it is switched to always visible below if the
        // new-password field takes focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        sp = new ObscuredSharedPreferences(me, me.getSharedPreferences(getPackageName(), 0));
        setTitle(sp.getString("appname", "Call Control for BroadWorks"));

        setContentView(R.layout.change_password);

        currentPasswordEditor = (EditText) findViewById(R.id.account_current_password);
        newPasswordEditor = (EditText) findViewById(R.id.account_new_password);
        confirmNewPasswordEditor = (EditText) findViewById(R.id.account_confirm_password);

        if (currentPasswordEditor != null) {
            // The user types the current password, which the check on submit compares with the
            // stored one.
            currentPasswordEditor.setText("");
            updateStatus(getResources().getString(R.string.change_password_enter_current_password));
            setCheckmarkVisibility(R.id.account_current_password_checkmark, View.GONE);
        }

        setEditorsEnabled(true);

        setCheckmarkVisibility(R.id.account_new_password_checkmark, View.GONE);
        setCheckmarkVisibility(R.id.account_confirm_password_checkmark, View.GONE);

        // requestFocus returns true only when the field actually took focus; only then is the
        // keyboard forced to show.
        if (newPasswordEditor.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        btn_change_password = (Button) findViewById(R.id.btn_change_password);
        if (btn_change_password != null) {
            btn_change_password.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(TAG, "btn_change_password.OnClickListener()");

                    String currentPassword = currentPasswordEditor.getText().toString();
                    String newPassword = newPasswordEditor.getText().toString();
                    String confirmNewPassword = confirmNewPasswordEditor.getText().toString();

                    // The checks run in order, and the first failure sets the status. For example,
                    // a current password that matches the stored one with an empty new password
                    // gives the enter-new-password message.
                    if (currentPassword == null || currentPassword.length() == 0 || !currentPassword.equals(sp.getString("password", ""))) {
                        updateStatus(getResources().getString(R.string.change_password_enter_current_password));
                    } else if (newPassword == null || newPassword.length() == 0) {
                        updateStatus(getResources().getString(R.string.change_password_enter_new_password));
                    } else if (confirmNewPassword == null || confirmNewPassword.length() == 0 || !newPassword.equals(confirmNewPassword)) {
                        // A confirmation that differs from the new password, such as "abc" against
                        // "abd", gives the confirm message, even when both are non-empty.
                        updateStatus(getResources().getString(R.string.change_password_confirm_new_password));
                    } else if (checkPassword(confirmNewPassword)) {
                        // Keep track of new password until it has been verified as valid
                        setEditorsEnabled(false);

                        // new_password must be stored before changePassword runs, because the
                        // MSG_PASSWORD_UPDATED branch reads it to replace password.
                        sp.edit().putString("new_password", confirmNewPassword).commit();

                        // The outcome is not returned here. It arrives later in IncomingHandler as
                        // MSG_PASSWORD_UPDATED or MSG_SETTINGS_ERROR.
                        OCISession.changePassword();
                    } else {
                        // Reached only when checkPassword rejects the confirmation; the assembled
                        // policy text is shown as the reason.
                        updateStatus(mPasswordPolicy);
                    }
                }
            });
        }

        // All three fields share the general watcher, which clears the status on each text change.
        currentPasswordEditor.addTextChangedListener(generalTextWatcher);
        newPasswordEditor.addTextChangedListener(generalTextWatcher);
        confirmNewPasswordEditor.addTextChangedListener(generalTextWatcher);

        // This resource string is the fallback. It is replaced by the assembled rule list only
        // when the layout has a password_policy view.
        mPasswordPolicy = getResources().getString(R.string.password_policy);
        TextView tv = (TextView) findViewById(R.id.password_policy);
        if(tv!=null) {
            mPasswordPolicy = getString(R.string.password_rule);
            mPasswordPolicy += " ";

            // Each rule comes from the GroupPasswordRulesGetResponse attributes in DB. Only a
            // value equal to "true", ignoring case, adds its clause, and each clause ends with ",
            // ". For example, disallowUserId set to true and minLength set to "8" give the rule
            // prefix, a space, the disallowUserId text, ", ", the minLength text formatted with 8,
            // and a closing ".".
            if(db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_disallowUserId).equalsIgnoreCase("true")) {
                mPasswordPolicy += getString(R.string.password_rule_disallowUserId) + ", ";
            }

            if(db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_disallowOldPassword).equalsIgnoreCase("true")) {
                mPasswordPolicy += getString(R.string.password_rule_disallowOldPassword) + ", ";
            }

            if(db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_disallowReversedOldPassword).equalsIgnoreCase("true")) {
                mPasswordPolicy += getString(R.string.password_rule_disallowReversedOldPassword) + ", ";
            }

            if(db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_disallowPreviousPasswords).equalsIgnoreCase("true")) {
                // The count attribute is formatted into the rule text with String.format, as a
                // string value taken straight from DB.
                mPasswordPolicy += String.format(getString(R.string.password_rule_disallowPreviousPasswords), db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_numberOfPreviousPasswords)) + ", ";
            }

            if(db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_restrictMinDigits).equalsIgnoreCase("true")) {
                mPasswordPolicy += String.format(getString(R.string.password_rule_restrictMinDigits), db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minDigits)) + ", ";
            }

            if(db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_restrictMinUpperCaseLetters).equalsIgnoreCase("true")) {
                mPasswordPolicy += String.format(getString(R.string.password_rule_restrictMinUpperCaseLetters), db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minUpperCaseLetters)) + ", ";
            }

            if(db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_restrictMinLowerCaseLetters).equalsIgnoreCase("true")) {
                mPasswordPolicy += String.format(getString(R.string.password_rule_restrictMinLowerCaseLetters), db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minLowerCaseLetters)) + ", ";
            }

            if(db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_restrictMinNonAlphanumericCharacters).equalsIgnoreCase("true")) {
                mPasswordPolicy += String.format(getString(R.string.password_rule_restrictMinNonAlphanumericCharacters), db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minNonAlphanumericCharacters)) + ", ";
            }

            // The minimum-length clause is always added, whatever the other rules say, and it
            // closes the sentence with ".".
            mPasswordPolicy += String.format(getString(R.string.password_rule_minLength), db.getAttributeValue(OCI.GroupPasswordRulesGetResponse, OCI.A_PasswordRule_minLength)) + ".";

            tv.setText(mPasswordPolicy);
        }
    }

    /**
     * Any non-empty string passes; null or "" fails. No content rules are checked here.
     */
    boolean checkPassword(String s) {
        if (s != null && s.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // An empty passwordExpiresDays is replaced by Integer.MAX_VALUE, so it counts as not
        // expired.
        String exp = db.getAttributeValue("User Information", "passwordExpiresDays");
        if("".equals(exp)) {
            exp = "2147483647"; // Max int
        }

        Log.v(TAG, "onBackPressed(), passwordExpiresDays: " + db.getAttributeValue("User Information", "passwordExpiresDays"));
        // Back works normally only when the expiry value is above -1 and useSSL is true. For
        // example, "-1", or any value while useSSL is false, sends the task to the background
        // instead of closing this screen.
        if (Integer.parseInt(exp) > -1 && sp.getBoolean("useSSL", false)) {
            super.onBackPressed();
        } else {
            // Put ChangePassword in background
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume opens a new DB instance, replacing the one opened in onCreate.
        db = new DB(this);
        db.open();

        Log.e(TAG, "onResume()");

        done = false;
        // The service is bound on each resume, so the activity is registered to receive the change
        // result while it is in the foreground.
        doBindBWServices();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.e(TAG, "onPause()");

        // Unbinding here ends the registration. A result that arrives while the activity is paused
        // is not delivered to IncomingHandler.
        doUnbindBWServices();
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled without doing anything.
        return true;
    }
}
