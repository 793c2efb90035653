/*
 * Shows the voice messaging settings stored under the "Voice Messaging User" service. These are an
 * active checkbox, three redirect-to-voicemail checkboxes and, only when processing is "Deliver To
 * Email Address Only", a delivery email address that opens an edit dialog on tap.
 * onActivityCreated opens the database, fills the views and attaches the listeners. Each user
 * change sets its attribute, sets "dirty" to "true" and calls OCISession.write(). messageReceived
 * re-reads the stored values through updateVoiceManagement, which dereferences mView and db, so it
 * must not run before onActivityCreated.
 */
package com.dalrivio.callcontrol;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class ShowVoiceMessagingFragment extends Fragment {
    static final String TAG = "callcontrolVMFragment ";

    public long id_2;

    View mView = null;
    Context mContext;
    SharedPreferences sp = null;
    DB db = null;

    /**
     * Any non-null message causes a refresh; msg.what is only logged, so every message kind is
     * handled alike.
     */
    public void messageReceived(Message msg) {
        if (msg != null) {
            Log.d(TAG, "messageReceived(), mwg.what: " + msg.what);

            updateVoiceManagement();
        } else {
            Log.d(TAG, "messageReceived(), but not related to anywhere ");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Adds no items and does not clear the menu, so the menu keeps whatever items it already
        // holds and this fragment adds none.
        Log.d(TAG, "onCreateOptionsMenu()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        mView = inflater.inflate(R.layout.voice_management, container, false);
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        mContext = getContext();
        db = new DB(getContext());
        // db is opened before any view is filled, because every block below reads its initial
        // state from it.
        db.open();

        // Each view lookup is null-checked, so a layout lacking a control skips that setting and
        // its listener.
        final CheckBox vmActive = (CheckBox) mView.findViewById(R.id.vm_active_checkbox);
        if(vmActive!=null){
            // The active state comes from db.isActive, while the redirect boxes below compare
            // their attribute text with "true".
            vmActive.setChecked(db.isActive("Voice Messaging User"));
            // Click listeners fire only on user taps, so the setChecked calls in
            // updateVoiceManagement change the boxes without saving or writing.
            vmActive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The attribute and the dirty flag are both stored before OCISession.write()
                    // runs.
                    db.setAttributeValue("Voice Messaging User", "isActive", vmActive.isChecked() ? "true" : "false");
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");

                    Log.d(TAG, "vmActive" + " - Saved (" + db.getAttributeValue("Voice Messaging User", "isActive") + ")");

                    OCISession.write();
                }
            });
        }

        final CheckBox alwaysRedirectToVoiceMail = (CheckBox) mView.findViewById(R.id.vm_alwaysRedirectToVoiceMail_checkbox);
        if(alwaysRedirectToVoiceMail!=null) {
            // Any stored text other than exactly "true" shows the box unchecked; the busy and
            // no-answer boxes below follow the same pattern.
            alwaysRedirectToVoiceMail.setChecked(db.getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail").equals("true"));
            alwaysRedirectToVoiceMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    db.setAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail", alwaysRedirectToVoiceMail.isChecked() ? "true" : "false");
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");

                    Log.d(TAG, "alwaysRedirectToVoiceMail" + " - Saved (" + db.getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail") + ")");

                    OCISession.write();
                }
            });
        }

        final CheckBox busyRedirectToVoiceMail = (CheckBox) mView.findViewById(R.id.vm_busyRedirectToVoiceMail_checkbox);
        if(busyRedirectToVoiceMail!=null) {
            busyRedirectToVoiceMail.setChecked(db.getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail").equals("true"));
            busyRedirectToVoiceMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    db.setAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail", busyRedirectToVoiceMail.isChecked() ? "true" : "false");
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");

                    Log.d(TAG, "busyRedirectToVoiceMail" + " - Saved (" + db.getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail") + ")");

                    OCISession.write();
                }
            });
        }

        final CheckBox noAnswerRedirectToVoiceMail = (CheckBox) mView.findViewById(R.id.vm_noAnswerRedirectToVoiceMail_checkbox);
        if(noAnswerRedirectToVoiceMail!=null) {
            noAnswerRedirectToVoiceMail.setChecked(db.getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail").equals("true"));
            noAnswerRedirectToVoiceMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    db.setAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail", noAnswerRedirectToVoiceMail.isChecked() ? "true" : "false");
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");

                    Log.d(TAG, "noAnswerRedirectToVoiceMail" + " - Saved (" + db.getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail") + ")");

                    OCISession.write();
                }
            });
        }

        // The address row is shown only in the email-only processing mode. In every other mode
        // both the address and its header are set to GONE.
        final TextView emailView = (TextView) mView.findViewById(R.id.vm_voiceMessageDeliveryEmailAddress_view);
        if(emailView!=null) {
            if (db.getAttributeValue("Voice Messaging User","processing").equals("Deliver To Email Address Only")) {
                emailView.setText(db.getAttributeValue("Voice Messaging User","voiceMessageDeliveryEmailAddress"));
                emailView.setHint(R.string.voiceMessageDeliveryEmailAddress);
                emailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The stored address is read again at tap time, so the dialog starts from
                        // the latest saved value rather than the text shown in the view.
                        showVoiceMailDeliveryEmailDialog(db.getAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress"));
                    }
                });
            } else {
                //Hide the extra attributes
                emailView.setVisibility(View.GONE);
                TextView emailHeaderView = (TextView) mView.findViewById(R.id.vm_voiceMessageDeliveryEmailAddress_header);
                if(emailHeaderView!=null) {
                    emailHeaderView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Edits the delivery address in a single EditText built in code, prefilled with emailAddress.
     */
    private void showVoiceMailDeliveryEmailDialog(String emailAddress) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(R.string.voiceMessageDeliveryEmailAddress);

        final EditText editbox = new EditText(getContext());
        Resources resources = getResources();
        // A text field with the email variation, so the keyboard offers an email address layout.
        editbox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        editbox.setText(emailAddress);
        editbox.setHint(R.string.voiceMessageDeliveryEmailAddress);
        alert.setView(editbox);
        alert.setPositiveButton(resources.getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = editbox.getEditableText().toString();
                // A blank value is refused with a toast, and nothing is stored or written; any
                // non-empty text is saved as entered.
                if (value != null && value.length() > 0) {
                    db.setAttributeValue("Voice Messaging User", "voiceMessageDeliveryEmailAddress", value);
                    db.setAttributeValue("Voice Messaging User", "dirty", "true");

                    OCISession.write();
                } else {
                    Toast.makeText(getContext(), R.string.voiceMessageDeliveryEmailAddressCannotBeBlank, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Cancel only logs; the stored address stays as it was.
        alert.setNegativeButton(resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "showVoiceMailDeliveryEmailDialog.onClick cancel whichButton:" + whichButton);
            }
        });
        alert.show();
    }

    // Refreshes the settings from the db
    public void updateVoiceManagement() {

        // Re-reads every stored value into the existing views without attaching listeners.
        final CheckBox vmActive = (CheckBox) mView.findViewById(R.id.vm_active_checkbox);
        if(vmActive!=null){
            vmActive.setChecked(db.isActive("Voice Messaging User"));
        }

        final CheckBox alwaysRedirectToVoiceMail = (CheckBox) mView.findViewById(R.id.vm_alwaysRedirectToVoiceMail_checkbox);
        if(alwaysRedirectToVoiceMail!=null) {
            alwaysRedirectToVoiceMail.setChecked(db.getAttributeValue("Voice Messaging User", "alwaysRedirectToVoiceMail").equals("true"));
        }

        final CheckBox busyRedirectToVoiceMail = (CheckBox) mView.findViewById(R.id.vm_busyRedirectToVoiceMail_checkbox);
        if(busyRedirectToVoiceMail!=null) {
            busyRedirectToVoiceMail.setChecked(db.getAttributeValue("Voice Messaging User", "busyRedirectToVoiceMail").equals("true"));
        }

        final CheckBox noAnswerRedirectToVoiceMail = (CheckBox) mView.findViewById(R.id.vm_noAnswerRedirectToVoiceMail_checkbox);
        if(noAnswerRedirectToVoiceMail!=null) {
            noAnswerRedirectToVoiceMail.setChecked(db.getAttributeValue("Voice Messaging User", "noAnswerRedirectToVoiceMail").equals("true"));
        }

        final TextView emailView = (TextView) mView.findViewById(R.id.vm_voiceMessageDeliveryEmailAddress_view);
        if(emailView!=null) {
            // Same mode test as at creation, but here the email branch only updates text and hint.
            // Visibility is only ever set to GONE, so a row hidden at creation or by an earlier
            // refresh stays hidden.
            if (db.getAttributeValue("Voice Messaging User","processing").equals("Deliver To Email Address Only")) {
                emailView.setText(db.getAttributeValue("Voice Messaging User","voiceMessageDeliveryEmailAddress"));
                emailView.setHint(R.string.voiceMessageDeliveryEmailAddress);
            } else {
                //Hide the extra attributes
                emailView.setVisibility(View.GONE);
                TextView emailHeaderView = (TextView) mView.findViewById(R.id.vm_voiceMessageDeliveryEmailAddress_header);
                if(emailHeaderView!=null) {
                    emailHeaderView.setVisibility(View.GONE);
                }
            }
        }
    }
}
