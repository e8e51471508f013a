/*
 * Shows a form for suggesting a client and mails the entered name, surname, email and phone to the
 * configured reader address through the server's REST mail endpoint. onCreateView inflates the
 * layout and calls initViews, which binds the fields and wires both buttons. The suggest button
 * checks that all four fields are filled, builds an HTML body, shows the loading overlay and calls
 * sendSuggestion. Its asynchronous callback hides the overlay, reports the result in a toast and
 * pops the fragment on success; the close button pops it without sending.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.SuggestionMail;

import net.PostRequest;
import http.RequestCallback;

import util.QueryBuilder;

public class SuggestClientFragment extends Fragment
{
    static final String TAG = SuggestClientFragment.class.getSimpleName();

    private ImageView closeButton;
    private AppCompatEditText nameInput;
    private AppCompatEditText surnameInput;
    private AppCompatEditText mailInput;
    private AppCompatEditText phoneInput;
    private CardView suggestButton;
    private RelativeLayout loadingLayout;

    /**
     * All view fields are assigned only here, so the other methods depend on this having run on
     * the inflated layout first.
     */
    protected void initViews(View view)
    {
        nameInput = view.findViewById(R.id.inputName);
        surnameInput = view.findViewById(R.id.inputSurname);
        mailInput = view.findViewById(R.id.inputMail);
        phoneInput = view.findViewById(R.id.inputTel);
        closeButton = view.findViewById(R.id.btnCerrar);
        closeButton.setOnClickListener(v -> onCloseClick(v));
        loadingLayout = view.findViewById(R.id.view_loading);
        suggestButton = view.findViewById(R.id.buttonSuggest);
        suggestButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only an exactly empty string fails this check, so a field holding just spaces
                // passes; if any field is empty, a toast is shown and nothing is sent.
                if (!nameInput.getText().toString().equals("")
                        && !surnameInput.getText().toString().equals("")
                        && !mailInput.getText().toString().equals("")
                        && !phoneInput.getText().toString().equals("")) {
                    // Typed values are HTML-encoded before being placed in the mail body
                    String msg = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">" +
                            "\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n <head>\n"+
                                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n"+
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n" +
                                    "</head><body>" +
                            getString(R.string.name_2_android).replace("*", "") + ": " + TextUtils.htmlEncode(nameInput.getText().toString()) + "<br>" +
                            getString(R.string.required_surname_android).replace("*", "") + ": " + TextUtils.htmlEncode(surnameInput.getText().toString()) + "<br>" +
                            getString(R.string.required_email_android).replace("*", "") + ": " + TextUtils.htmlEncode(mailInput.getText().toString()) + "<br>" +
                            getString(R.string.phone_android).replace("*", "") + ": " + TextUtils.htmlEncode(phoneInput.getText().toString()) + "<br><br>" +
                            "<br>" +
                            getString(R.string.user).replace("*", "") + "<br>" +
                            getString(R.string.name_2_android).replace("*", "") + ": " + RenvaTroApplication.getServerConfig().getName() + "<br>" +
                            getString(R.string.phone_android).replace("*", "") + ": " + RenvaTroApplication.getServerConfig().getPhone() + "<br>" +
                            "</body></html>";

                    // The overlay is made visible before the request so the callback can hide it
                    // once the result arrives.
                    showLoading();
                    sendSuggestion(RenvaTroApplication.getReaderConfig().getEmail(), getString(R.string.suggest_client_2), msg);
                } else
                    Toast.makeText(requireContext(), getString(R.string.complete_all_fields), Toast.LENGTH_LONG).show();
            }
        });
    }

    void sendSuggestion(String to, String subject, String info)
    {
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String urlGlobal = RenvaTroApplication.getServerConfig().getIp() + ":" + port + "/" + "Rest" + "/" + "SmartMailProgram" + "/" + QueryBuilder.build(true);
        String json;
        try {
            // SuggestionMail takes (to, info, subject), not this method's (to, subject, info)
            // order; if building the JSON throws, a toast is shown and no request is made.
            json = new SuggestionMail(to, info, subject).getJson().toString();
        } catch (Exception e) {
            Toast.makeText(requireContext(), getString(R.string.suggest_send_error), Toast.LENGTH_LONG).show();
            return;
        }

        // Get token for rest
        String token = RenvaTroApplication.getInstance().getAwccToken();
        // execute starts the request and returns at once, so the debug log below runs before
        // onResult does.
        new PostRequest(urlGlobal, "application/json;charset=UTF-8", json,token, new RequestCallback()
        {
            @Override
            public void onResult(boolean isOk, String payload)
            {
                // The form was closed meanwhile: there is no screen left to tell.
                if (!isAdded())
                    return;

                // isShown is true only when the overlay and all its ancestors are visible, so
                // hideLoading runs just when the overlay is actually on screen.
                if (loadingLayout.isShown())
                    hideLoading();

                if (!isOk)
                    Toast.makeText(requireContext(), getString(R.string.suggest_send_error), Toast.LENGTH_LONG).show();
                else {
                    Toast.makeText(requireContext(), getString(R.string.suggest_send_ok), Toast.LENGTH_LONG).show();
                    // Only a successful send closes the form; after a failure it stays open with
                    // the typed values so the user can try again.
                    getParentFragmentManager().popBackStack();
                }
            }
        }).execute();

        Log.d("JSON SendEmail", json);
    }

    private void onCloseClick(View v)
    {
        // Leaves without sending; a request already under way still finishes, and its callback
        // then returns early because the fragment is no longer added.
        getParentFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.config_sugerir_cliente_fragment, container, false);
        initViews(view);
        return view;
    }

    private void showLoading()
    {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        // GONE also removes the overlay from layout, unlike INVISIBLE, which would keep its space.
        loadingLayout.setVisibility(View.GONE);
    }
}
