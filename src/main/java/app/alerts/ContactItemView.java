/*
 * Row view for one contact that shows the name, the number, and four checkboxes bound to the
 * contact's 0/1 alarm flags. Each checkbox tap flips the matching flag on the Contact object held
 * by the row, re-syncs the box to the new value and saves the whole contact through the
 * application object's updateContact. The delete button asks for confirmation. On yes, it removes
 * the contact by id and passes null to the callback so the host can refresh its list.
 */
package app.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;

public class ContactItemView extends LinearLayout {

    private Contact contact;
    private Context context;

    ResultCallback callback;

    /**
     * The layout must be inflated before bindView, which looks up its children; the context is
     * kept for the delete dialog.
     */
    public ContactItemView(final Context context, Contact contact, ResultCallback callback) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.item_contacto, this);
        this.context = context;
        this.contact = contact;
        this.callback = callback;
        bindView();
    }

    protected void bindView() {

        TextView t = findViewById(R.id.labelName);
        // Capitalizes only the first letter, so "ana" shows as "Ana"; the name must be non-null
        // and at least one character long, or substring throws.
        t.setText(this.contact.getName().substring(0, 1).toUpperCase() + this.contact.getName().substring(1));

        t = findViewById(R.id.labelNumber);
        t.setText(this.contact.getNumber());

        final CheckBox sosCheckBox = findViewById(R.id.buttonSos);

        // Only the value 1 checks the box; any other value leaves the box as the layout sets it.
        if (this.contact.getSosAlarm() == 1){
            sosCheckBox.setChecked(true);
        }

        sosCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the flag so that 0 becomes 1 and any other value becomes 0. The box is
                // then set from the stored flag rather than from its own toggle, so it always
                // mirrors what gets saved.
                contact.setSosAlarm((contact.getSosAlarm() == 0 ? 1 : 0));
                sosCheckBox.setChecked((contact.getSosAlarm() == 1));
                RenvaTroApplication.getInstance().updateContact(contact);
            }
        });


        final CheckBox fireCheckBox = findViewById(R.id.buttonFire);

        if (this.contact.getFireAlarm() == 1){
            fireCheckBox.setChecked(true);
        }

        fireCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle-and-save pattern as the SOS box, applied to the fire flag.
                contact.setFireAlarm((contact.getFireAlarm() == 0 ? 1 : 0));
                fireCheckBox.setChecked((contact.getFireAlarm() == 1));
                RenvaTroApplication.getInstance().updateContact(contact);
            }
        });

        final CheckBox assistanceCheckBox = findViewById(R.id.buttonAsistance);

        if (this.contact.getEmergencyAlarm() == 1){
            assistanceCheckBox.setChecked(true);
        }

        assistanceCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle-and-save pattern, applied to the emergency flag.
                contact.setEmergencyAlarm((contact.getEmergencyAlarm() == 0 ? 1 : 0));
                assistanceCheckBox.setChecked((contact.getEmergencyAlarm() == 1));
                RenvaTroApplication.getInstance().updateContact(contact);
            }
        });

        final CheckBox onMyWayCheckBox = findViewById(R.id.buttonOnMyWay);

        if (this.contact.getOnMyWayAlarm() == 1){
            onMyWayCheckBox.setChecked(true);
        }

        onMyWayCheckBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same toggle-and-save pattern, applied to the on-my-way flag.
                contact.setOnMyWayAlarm((contact.getOnMyWayAlarm() == 0 ? 1 : 0));
                onMyWayCheckBox.setChecked((contact.getOnMyWayAlarm() == 1));
                RenvaTroApplication.getInstance().updateContact(contact);
            }
        });

        ImageButton deleteContactButton = findViewById(R.id.buttonDelete);
        deleteContactButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.delete_contact));
                // Not cancelable, so back or an outside touch cannot dismiss it; the user must
                // pick yes or no.
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The contact is removed before the callback runs, so a host that reloads
                        // its list no longer sees it.
                        RenvaTroApplication.getInstance().removeContact(contact.getId());
                        if (callback != null) {
                            callback.onResult(null);
                        }
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog alert = builder.create();
                // show() can throw when the context's window is gone; the error is printed and no
                // dialog appears.
                try {
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
