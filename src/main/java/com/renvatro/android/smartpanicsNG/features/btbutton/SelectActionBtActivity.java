/*
 * Lets the user pick which alarm a paired Bluetooth button should trigger, then registers that
 * choice with the server. onCreate builds the list of visible alarms from the reader config, fills
 * the spinner with them and wires the two buttons. The finish button maps the chosen alarm id to
 * an action string and sends it. An empty stored association id creates a new association;
 * otherwise the stored one is updated. On success the id and action go into Session and the
 * activity finishes with result 201, while closing or going back finishes with 202, each returning
 * the caller's intent.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import callback.ServiceCallback;

import java.util.ArrayList;
import java.util.List;

import session.Session;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;

import xf.AlarmTypes;
import utils.AppUtils;

import yb.ButtonActionService;
import yb.ButtonActionServiceImpl;

import alarm.AlarmItem;

public class SelectActionBtActivity extends BaseActivity {

    static final String TAG = "SelectActionBtActivity";

    /**
     * Alarms offered in the spinner, with alarmNames holding their labels at the same positions;
     * both are filled by buildAlarmList.
     */
    List<AlarmItem> alarmList;
    List<String> alarmNames;
    private Spinner alarmSpinner;
    private CardView finishButton;
    /**
     * The intent this activity was started with, handed back with every result code.
     */
    private Intent callerIntent;
    private ImageView closeButton;

    /**
     * Visibility modes read from the reader config in buildAlarmList; -1 holds only until that
     * runs.
     */
    int panicMode = -1;
    int assistanceMode = -1;
    int fireMode = -1;

    private void setupAlarms() {
        buildAlarmList();
    }

    /***
     * Asociar la acción de la alarma seleccionada.
     * @param view
     */
    private void onFinishClick(View view) {
        // The spinner position indexes alarmList directly, which only works because buildAlarmList
        // adds to alarmList and alarmNames in the same order. With every alarm hidden there is
        // nothing to choose.
        if (alarmList.isEmpty())
            return;
        // Ids match those given in buildAlarmList: 1 panic, 2 fire, 3 assistance. Any other id
        // returns here without sending a request.
        int alarmId = alarmList.get(alarmSpinner.getSelectedItemPosition()).getAlarmId();
        String alarmType = "";
        switch (alarmId) {
            case 1:
                alarmType = AlarmTypes.ACTION_PANIC;
                break;
            case 2:
                alarmType = AlarmTypes.ACTION_FIRE;
                break;
            case 3:
                alarmType = AlarmTypes.ACTION_ASSISTANCE;
                break;
            default:
                return;
        }
        associateAction(alarmType);
    }

    /***
     * Boton para cerrar la actividad.
     * @param view
     */
    private void onCloseClick(View view) {
        // 202: asociación cancelada
        setResult(202, callerIntent);
        finish();
    }

    /***
     * Enviar la acción seleccionada y almacenarla localmente.
     * @param action
     */
    private void associateAction(final String action) {
        // The null check guards only show(); the request below is sent whatever it finds.
        if (progressDialog != null)
            progressDialog.show();
            //Enviar asociación.
            ButtonActionService actionService = new ButtonActionServiceImpl();
            // An empty stored id means the button has no association yet, so one is created;
            // otherwise the stored association is updated with the new action.
            if (Session.getAssociationId().equals("")) {
                // Arguments after the callback are server ip, port, button address, action, button
                // name, device id and an empty string; the port is parsed from the config string
                // here, so a non-numeric port throws before any request is made.
                actionService.associateButton(new ServiceCallback() {
                    @Override
                    public void onError() {
                        // A failed request is answered as an empty response: retry toast.
                        onResult(null);
                    }

                    @Override
                    public void onResult(Object object) {
                        // A null or empty response counts as failure; the activity stays open so
                        // the user can choose again.
                        if (object == null || object.equals("")) {
                            progressDialog.hide();
                            Toast.makeText(SelectActionBtActivity.this,
                                    "Hubo un problema al asociar la acción. Por favor, reintente.",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // The response must be a String holding a JSON object with an Id;
                                // anything else lands in the catch below, which hides the dialog
                                // without a toast.
                                JSONObject jsonObject = new JSONObject((String) object);
                                String associationId = jsonObject.getString("Id");
                                if (associationId == null || associationId.equals("")) {
                                    progressDialog.dismiss();
                                    Toast.makeText(SelectActionBtActivity.this,
                                        "Hubo un problema al asociar la acción. Por favor, reintente.",
                                        Toast.LENGTH_SHORT).show();
                                } else {
                                    //Asociado con exito.
                                    Session.setAssociated(true);
                                    // Stored in Session so the next visit takes the update branch
                                    // and buildAlarmList preselects this action.
                                    Session.setAssociationId(associationId);
                                    Session.setAction(action);
                                    Toast.makeText(SelectActionBtActivity.this,
                                            getString(R.string.bt_success),
                                            Toast.LENGTH_SHORT).show();
                                    // 201: asociación exitosa
                                    setResult(201, callerIntent);
                                    progressDialog.dismiss();
                                    finish();
                                }
                            } catch (Exception e) {
                                progressDialog.hide();
                                e.printStackTrace();
                            }
                        }
                    }
                }, RenvaTroApplication.getServerConfig().getIp(),
                        Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()),
                        Session.getButtonAddress(),
                        action,
                        Session.getButtonName(),
                        AppUtils.getDeviceId(this),
                        "");
            } else {
                // The update call passes the stored association id twice, around the button
                // address and action, then device id and an empty string; unlike the create call
                // it sends no button name and leaves the associated flag as it is.
                actionService.updateButtonAssociation(new ServiceCallback() {
                                  @Override
                                  public void onError() {
                                      // A failed request is answered as an empty response: retry
                                      // toast.
                                      onResult(null);
                                  }

                                  @Override
                                  public void onResult(Object object) {
                                      if (object == null || object.equals("")) {
                                          progressDialog.dismiss();
                                          Toast.makeText(SelectActionBtActivity.this,
                                                  "Hubo un problema al asociar la acción. Por favor, reintente.",
                                                  Toast.LENGTH_SHORT).show();
                                      } else {
                                          try {
                                              JSONObject jsonObject = new JSONObject((String) object);

                                              // A missing Id is caught here with a retry toast; a
                                              // response that is not valid JSON fails in the outer
                                              // try and only closes the dialog.
                                              try {
                                                  String associationId = jsonObject.getString("Id");

                                                  if (associationId == null || associationId.equals("")) {
                                                      progressDialog.dismiss();
                                                      Toast.makeText(SelectActionBtActivity.this,
                                                              "Hubo un problema al asociar la acción. Por favor, reintente.",
                                                              Toast.LENGTH_SHORT).show();
                                                  } else {
                                                      //Asociado con exito.
                                                      Session.setAssociationId(associationId);
                                                      Session.setAction(action);
                                                      // 201: asociación exitosa
                                                      setResult(201, callerIntent);
                                                      progressDialog.dismiss();
                                                      finish();
                                                  }

                                              } catch (JSONException e) {
                                                  e.printStackTrace();
                                                  progressDialog.dismiss();
                                                  Toast.makeText(SelectActionBtActivity.this,
                                                          "Hubo un problema al asociar la acción. Por favor, reintente.",
                                                          Toast.LENGTH_SHORT).show();
                                              }
                                          } catch (Exception e) {
                                              progressDialog.dismiss();
                                              e.printStackTrace();
                                          }
                                      }
                                  }
                },
                        RenvaTroApplication.getServerConfig().getIp(),
                                Integer.parseInt(RenvaTroApplication.getServerConfig().getPort()),
                                Session.getAssociationId(),
                                Session.getButtonAddress(),
                                action,
                                Session.getAssociationId(),
                                AppUtils.getDeviceId(this),
                                "");
            }
    }

    /**
     * Shows alarmNames in the spinner and preselects the item marked selected; if several were
     * marked, the last one wins.
     */
    public void fillSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.spinner_item, alarmNames);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        alarmSpinner.setAdapter(adapter);
        for (int i = 0; i < this.alarmList.size(); i++) {
            if (alarmList.get(i).isSelected()) {
                alarmSpinner.setSelection(i);
            }
        }
    }

    /**
     * Runs after setContentView so the views exist; it also keeps the starting intent for the
     * result codes.
     */
    protected void bindViews() {
        alarmSpinner = findViewById(R.id.sAlarmas);
        finishButton = findViewById(R.id.btnFinish);
        finishButton.setOnClickListener((view -> onFinishClick(view)));
        callerIntent = getIntent();
        closeButton =findViewById(R.id.btnCerrar);
        closeButton.setOnClickListener((view -> onCloseClick(view)));
    }

    /***
     * Verificar las alarmas que están habilitadas y en caso de estar habilitada
     * agregar el item correspondiente a la lista.
     */
    public void buildAlarmList() {

        // Modes 0 and 2 keep an alarm out of the list.
        panicMode = RenvaTroApplication.getReaderConfig().getSosButtonVisible();
        assistanceMode = RenvaTroApplication.getReaderConfig().getEmergencyButtonVisible();
        fireMode = RenvaTroApplication.getReaderConfig().getFireButtonVisible();
        AlarmItem alarmItem = null;
        String selectedAction = null;

        //Buscar la acción ya almacenada localmente.
        if (Session.isAssociated()) {
            // A stored action counts only while the button is associated and the action is
            // non-empty; otherwise selectedAction stays null and each listed alarm keeps its
            // configured mode.
            if (!Session.getAction().equals(""))
                selectedAction = Session.getAction();
        }

        // alarmList is cleared rather than recreated, while alarmNames gets a fresh list that
        // fillSpinner later hands to the adapter.
        alarmList.clear();
        alarmNames = new ArrayList<>();

        //Revisar según el modo de las alarmas (0 y 2 no se listan).
        if (panicMode != 0 && panicMode != 2) {
            boolean isSelected = false;
            int mode = panicMode;
            // With an action stored, the matching alarm is marked selected and every other listed
            // alarm gets mode 2. Example: stored fire action and panic mode 1 give a panic item
            // with mode 2, not selected, and a fire item that is selected with its own mode.
            if (selectedAction != null) {
                if (selectedAction.equals(AlarmTypes.ACTION_PANIC)) {
                    isSelected = true;
                } else {
                    mode = 2;
                }
            }
            alarmItem = new AlarmItem(1,
                    getString(R.string.panic),
                    R.drawable.alarm_panico_edited,
                    getResources().getColor(R.color.alarm_panico),
                    mode, isSelected);
            alarmList.add(alarmItem);
            alarmNames.add(getString(R.string.panic));
        }
        if (fireMode != 0 && fireMode != 2) {
            // A non-empty configured fire label, upper-cased, replaces the default name and icon;
            // each branch adds to alarmNames and the item is added to alarmList once after, so
            // positions stay aligned.
            String alarmName = RenvaTroApplication.getReaderConfig().getBtnFire().toUpperCase();
            boolean isSelected = false;
            int mode = fireMode;
            if (selectedAction != null) {
                if (selectedAction.equals(AlarmTypes.ACTION_FIRE)) {
                    isSelected = true;
                } else {
                    mode = 2;
                }
            }
            if (!alarmName.equals("")) {
                alarmItem = new AlarmItem(2,
                        alarmName,
                        R.drawable.alarm_name_edited,
                        getResources().getColor(R.color.alarm_fuego),
                        mode, isSelected);
                alarmNames.add(alarmName);
            } else {
                alarmItem = new AlarmItem(2,
                        getString(R.string.fire),
                        R.drawable.alarm_fuego_edited,
                        getResources().getColor(R.color.alarm_fuego),
                        mode, isSelected);
                alarmNames.add(getString(R.string.fire));
            }
            alarmList.add(alarmItem);
        }

        // Assistance is added after fire, so spinner positions follow panic, fire, assistance with
        // hidden ones skipped; with panic hidden, position 0 is fire.
        if (assistanceMode != 0 && assistanceMode != 2) {
            boolean isSelected = false;
            int mode = assistanceMode;
            if (selectedAction != null) {
                if (selectedAction.equals(AlarmTypes.ACTION_ASSISTANCE)) {
                    isSelected = true;
                } else {
                    mode = 2;
                }
            }

            // Same rule as fire: a non-empty configured assistance label, upper-cased, replaces
            // the default name and icon.
            String alarmName = RenvaTroApplication.getReaderConfig().getBtnAssistance().toUpperCase();
            if (!alarmName.equals("")) {
                alarmItem = new AlarmItem(3,
                        alarmName,
                        R.drawable.alarm_name_edited,
                        getResources().getColor(R.color.alarm_asistencia),
                        mode, isSelected);
                alarmNames.add(alarmName);
            } else {
                alarmItem = new AlarmItem(3,
                        getString(R.string.assistance),
                        R.drawable.alarm_asistencia_edited,
                        getResources().getColor(R.color.alarm_asistencia),
                        mode, isSelected);
                alarmNames.add(getString(R.string.assistance));
            }
            alarmList.add(alarmItem);
        }

        // Rebuilds the adapter from the lists just filled, so a later call would refresh the
        // spinner.
        fillSpinner();
    }

    @Override
    public void onBackPressed() {
        // 202: asociación cancelada; set before super finishes the activity, which sends it.
        setResult(202, callerIntent);
        super.onBackPressed();
        // Dismisses a dialog still showing from a request in progress, as onDestroy also does.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Runs before setContentView, so the layout inflates after the language is set.
        RenvaTroApplication.getInstance().setLanguage(RenvaTroApplication.getInstance().getLanguage());
        setContentView(R.layout.config_bt_select_action_activity);
        // Created here because buildAlarmList clears this list but never creates it.
        alarmList = new ArrayList<>();
        init();
        bindViews();
        // Must follow bindViews, since filling the spinner needs alarmSpinner bound.
        setupAlarms();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
