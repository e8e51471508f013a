/*
 * Shows the device's inbox. Each resume loads the messages through GetMessagesUseCase and then
 * either fills the list with a new InboxAdapter or shows the empty card. Tapping an unread message
 * sends a PUT that marks it read on the server. When that succeeds, the local flag is flipped, the
 * list is redrawn and, inside HomeActivity, the notification badge is refreshed. The callbacks
 * check getView() because they can arrive after the view is gone.
 */
package inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import java.util.List;

import app.executor.JobExecutor;
import app.messages.model.Message;
import app.messages.usecase.GetMessagesUseCase;
import app.ui.UiThread;
import callback.ResponseCallback;
import http.RequestCallback;
import requests.PutRequest;
import util.QueryBuilder;

/**
 * The messages the monitoring station sent to this device, newest first. Unread ones stand out;
 * tapping one marks it read on the server.
 */
public class InboxFragment extends Fragment {

    private RecyclerView messagesList;
    private CardView noMessagesCard;
    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messagesList = view.findViewById(R.id.rvMessages);
        noMessagesCard = view.findViewById(R.id.cvNoMessages);
        loadingView = view.findViewById(R.id.layout_loading);
        messagesList.setLayoutManager(new LinearLayoutManager(requireContext()));

        CardView backCard = view.findViewById(R.id.btnVolver);
        // The back card is hidden when the parent's back stack is empty, since popBackStack would
        // then have nothing to return to.
        if (getParentFragmentManager().getBackStackEntryCount() == 0) {
            backCard.setVisibility(View.GONE);
        }
        backCard.setOnClickListener(v -> getParentFragmentManager().popBackStack());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading on every resume, not only once, brings in messages that arrived or were read
        // while the fragment was away.
        loadMessages();
    }

    private void loadMessages() {
        loadingView.setVisibility(View.VISIBLE);
        new GetMessagesUseCase(JobExecutor.getInstance(), UiThread.getInstance()).execute(new ResponseCallback<List<Message>>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(List<Message> messages) {
                // The answer can arrive after the view has been destroyed; the view fields would
                // then belong to a dead layout, so nothing is drawn.
                if (getView() == null) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                noMessagesCard.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                // Each load replaces the adapter; markRead later changes objects in this same
                // list.
                messagesList.setAdapter(new InboxAdapter(messages, message -> markRead(message)));
            }

            @Override
            public void onError(Throwable error) {
                if (getView() == null) {
                    return;
                }
                loadingView.setVisibility(View.GONE);
                // A failed load looks the same as an empty inbox, and nothing retries until the
                // next resume.
                noMessagesCard.setVisibility(View.VISIBLE);
            }
        });
    }

    private void markRead(final Message message) {
        // A message that is already read sends no request, so tapping it again does nothing.
        if (message.isRead()) {
            return;
        }
        // The url is server ip, colon, port, /rest/mensajes/ and the message id, followed by
        // QueryBuilder.build(true); the loaders use false instead.
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/mensajes/" + message.getId() + QueryBuilder.build(true);
        new PutRequest(url, "application/json", "{\"read\":true}", RenvaTroApplication.getInstance().getAwccToken(), new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // On failure, or when the view is gone, the message stays unread locally, so a
                // later tap sends the request again.
                if (result && getView() != null) {
                    message.setRead(true);
                    // The whole list is redrawn, which drops the bold title and the marker of the
                    // tapped row.
                    messagesList.getAdapter().notifyDataSetChanged();
                    // The badge is refreshed only when the host is a HomeActivity.
                    if (getActivity() instanceof HomeActivity) {
                        HomeActivity.refreshNotificationBadge();
                    }
                }
            }
        }).execute();
    }
}
