package app.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.chat.ChatListResponse;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import app.chats.ChatListFragment;
import app.executor.JobExecutor;
import inbox.InboxFragment;
import app.messages.model.Message;
import app.messages.usecase.GetMessagesUseCase;
import app.polls.PollsFragment;
import app.polls.model.PollsResponse;
import app.polls.usecase.GetPollsUseCase;

import network.HttpRequest;
import http.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import text.ResourceText;

import app.preferences.FeatureFlags;

import callback.ResponseCallback;

import app.ui.UiThread;

public class NotificationCenterFragment extends Fragment {

    private LinearLayout messageLayout;
    private LinearLayout surveysLayout;
    private LinearLayout chatLayout;
    private LinearLayout estoyAquiLayout;

    private TextView chatText;
    private TextView estoyAquiText;
    private View rootView;

    /**
     * Static, so the last survey count is shared by every instance and by updateBadges.
     */
    private static int pendingSurveyCount = 0;

    /**
     * Static badge views, reassigned by each bindViews call. The null-listener check paths write
     * to whichever view was bound last.
     */
    private static ImageView messageBadge;
    private static ImageView surveyBadge;
    private static ImageView chatBadge;

    /**
     * Created lazily by the static checks when no fragment has set it yet, and replaced on each
     * onViewCreated.
     */
    private static FeatureFlags featureFlags;

    /**
     * The listener handed to checkMessages is a lambda, not the caller's listener, so a false from
     * messages starts the chat check. If a step fails, nothing further runs and the caller's
     * listener is never called.
     */
    public static void updateBadges(HomeActivity.NotificationBadgeListener callback) {
        NotificationCenterFragment.checkMessages(result -> handleMessagesResult(callback, result));
    }

    private void bindViews() {
        // Must run after rootView is assigned, which onViewCreated does just before calling this.
        this.chatText = this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.tvChat);
        this.estoyAquiText = this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.tvEstoyAqui);
        this.messageLayout = this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.llMessage);
        this.surveysLayout = this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.llSurveys);
        this.chatLayout = this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.llChat);
        this.estoyAquiLayout = this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.llEstoyAqui);
        // Assigning static fields here is what lets the static checks reach this screen's badges.
        messageBadge = (ImageView)this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.tvMessageAvailable);
        surveyBadge = (ImageView)this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.tvSurveyAvailable);
        chatBadge = (ImageView)this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.tvChatAvailable);
        this.chatText.setText(ResourceText.format(this.getString(com.renvatro.android.AlertaDelta2.R.string.chat)));
    }


    private static void checkChats(HomeActivity.NotificationBadgeListener callback) {
        // The chat query goes to the server IP and port from the app's server config and asks for
        // status 1 chats of this SmartPanic id, sent with the AWCC token.
        String spId = String.valueOf(RenvaTroApplication.getReaderConfig().getSmartPanicId());
        String port = String.valueOf(RenvaTroApplication.getServerConfig().getPort());
        String url = RenvaTroApplication.getServerConfig().getIp() + ":" + port;
        url = url + "/rest/search/getSmartpanicChats?spid=" + spId;
        url = url + "&status=1";
        String token = RenvaTroApplication.getInstance().getAwccToken();
        HttpRequest request = new HttpRequest(url, token, new RequestCallback() {
            @Override
            public void onResult(boolean result, String json) {
                // A false result from the request reaches neither the badge nor the listener.
                if (result) {
                    try {
                        Gson gson = new Gson();
                        ChatListResponse response = gson.fromJson(json, ChatListResponse.class);
                        // Any row at all counts as pending. A null response, or rows that are not
                        // an ArrayList, throw and end in the catch below with no report.
                        if (((ArrayList<?>) response.getRows()).size() > 0) {
                            if (callback == null) {
                                NotificationCenterFragment.chatBadge.setVisibility(View.VISIBLE);
                            } else {
                                if (featureFlags == null) {
                                    featureFlags = new FeatureFlags();
                                }
                                // With a listener, rows count only when chat is enabled in the
                                // flags; otherwise false is reported.
                                if (featureFlags.getChatEnabled() != 0) {
                                    callback.onBadgeChanged(true);
                                } else {
                                    callback.onBadgeChanged(false);
                                }
                            }
                        } else if (callback == null) {
                            NotificationCenterFragment.chatBadge.setVisibility(View.GONE);
                        } else {
                            callback.onBadgeChanged(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        request.execute();
    }

    /**
     * Reports true at the first unread message. An empty or all-read list reports false. In both
     * cases dispose runs inside the first onSuccess.
     */
    private static void checkMessages(HomeActivity.NotificationBadgeListener callback) {
        final GetMessagesUseCase useCase = new GetMessagesUseCase(JobExecutor.getInstance(), UiThread.getInstance());
        useCase.execute(new ResponseCallback<List<Message>>() {
            @Override
            public void onError(Throwable t) {
                // The try absorbs the failure when no view has bound messageBadge yet. A listener,
                // if given, is not told of the error.
                try {
                    NotificationCenterFragment.messageBadge.setVisibility(View.GONE);
                } catch (Exception ignored) {
                }

            }

            @Override
            public void onSuccess(List<Message> list) {
                for(int i = 0; i < list.size(); ++i) {
                    if (!(list.get(i)).isRead()) {
                        if (callback != null) {
                            if (featureFlags == null) {
                                featureFlags = new FeatureFlags();
                            }

                            // An unread message with messages turned off in the flags reports
                            // false, which in updateBadges moves the chain on to chats.
                            if (featureFlags.getMessagesEnabled() != 0) {
                                callback.onBadgeChanged(true);
                            } else {
                                callback.onBadgeChanged(false);
                            }
                        } else {
                            NotificationCenterFragment.messageBadge.setVisibility(View.VISIBLE);
                        }

                        useCase.dispose();
                        return;
                    }
                }

                if (callback != null) {
                    callback.onBadgeChanged(false);
                } else {
                    NotificationCenterFragment.messageBadge.setVisibility(View.GONE);
                }

                useCase.dispose();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Second link in the chain: a chat hit ends it with true; otherwise surveys give the final
     * answer.
     */
    private static void handleChatResult(HomeActivity.NotificationBadgeListener callback, boolean hasChats) {
        if (hasChats) {
            callback.onBadgeChanged(true);
        } else {
            NotificationCenterFragment.checkSurveys(callback);
        }

    }

    /**
     * First link, fed by checkMessages: true is passed straight on, and false triggers the chat
     * check.
     */
    private static void handleMessagesResult(HomeActivity.NotificationBadgeListener callback, boolean hasMessages) {
        if (hasMessages) {
            callback.onBadgeChanged(true);
        } else {
            NotificationCenterFragment.checkChats(result -> handleChatResult(callback, result));
        }

    }

    /**
     * Each opener pushes a new fragment onto the parent manager through HomeActivity; the clicked
     * view is not used.
     */
    private void openMessages(View view) {
        HomeActivity.addFragment(this.getParentFragmentManager(), new InboxFragment());
    }

    private void openSurveys(View view) {
        HomeActivity.addFragment(this.getParentFragmentManager(), new PollsFragment());
    }

    private void openChat(View view) {
        HomeActivity.addFragment(this.getParentFragmentManager(), new ChatListFragment());
    }

    private void openEstoyAqui(View view) {
        HomeActivity.addFragment(this.getParentFragmentManager(), new EventosEstoyAquiFragment());
    }

    /**
     * Queries polls for this device (getImei()) with enr_estado "0". The response is stored in the
     * app config even when nothing is pending.
     */
    private static void checkSurveys(HomeActivity.NotificationBadgeListener callback) {
        GetPollsUseCase request = new GetPollsUseCase(JobExecutor.getInstance(), UiThread.getInstance());
        HashMap<String, String> params = new HashMap<>();
        params.put("enr_eprcuser", RenvaTroApplication.getConfig().getImei());
        params.put("enr_estado", "0");
        request.setParams(params);
        request.execute(new ResponseCallback<PollsResponse>() {
            // Errors are dropped, so neither the badge nor the listener changes.
            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onSuccess(PollsResponse response) {
                // The response is stored first and then read back, so pendingSurveyCount follows
                // whatever the app instance holds, or 0 when that is null.
                RenvaTroApplication.getInstance().setPollsResponse(response);
                if (RenvaTroApplication.getInstance().getPollsResponse() != null) {
                    NotificationCenterFragment.pendingSurveyCount = RenvaTroApplication.getInstance().getPollsResponse().getCount();
                } else {
                    NotificationCenterFragment.pendingSurveyCount = 0;
                }

                // One or more pending polls count. A count of 0 or less reports false or hides the
                // badge.
                if (NotificationCenterFragment.pendingSurveyCount >= 1) {
                    if (callback != null) {
                        if (featureFlags == null) {
                            featureFlags = new FeatureFlags();
                        }

                        // Messages and chats accept any non-zero flag, but polls require exactly 1
                        // here.
                        if (featureFlags.getPollsEnabled() == 1) {
                            callback.onBadgeChanged(true);
                        } else {
                            callback.onBadgeChanged(false);
                        }
                    } else {
                        NotificationCenterFragment.surveyBadge.setVisibility(View.VISIBLE);
                    }
                } else if (callback != null) {
                    callback.onBadgeChanged(false);
                } else {
                    NotificationCenterFragment.surveyBadge.setVisibility(View.GONE);
                }

            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Called on every onResume, so each call replaces the previous listeners. It runs after the
     * here-I-am swap, so the click goes to the layout currently held in the field.
     */
    private void setClickListeners() {
        this.messageLayout.setOnClickListener((view) -> {
            this.openMessages(view);
        });
        this.surveysLayout.setOnClickListener((view) -> {
            this.openSurveys(view);
        });
        this.chatLayout.setOnClickListener((view) -> {
            this.openChat(view);
        });
        this.estoyAquiLayout.setOnClickListener((view) -> {
            this.openEstoyAqui(view);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fresh flags are made on each view creation, before onResume reads them.
        featureFlags = new FeatureFlags();
        this.rootView = view;
        this.bindViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.renvatro.android.AlertaDelta2.R.layout.fragment_notification_center, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isShown also needs every ancestor to be visible, so the message check runs only when the
        // section is actually displayed.
        this.messageLayout.setVisibility(featureFlags.getMessagesEnabled() == 0 ? View.GONE : View.VISIBLE);
        if (this.messageLayout.isShown()) {
            checkMessages(null);
        }

        // Enabled polls leave surveysLayout at its existing visibility, and only a disabled flag
        // hides it. The survey check runs whether or not the section is shown.
        if (featureFlags.getPollsEnabled() == 1) {
            checkSurveys(null);
        } else {
            this.surveysLayout.setVisibility(View.GONE);
        }

        this.chatLayout.setVisibility(featureFlags.getChatEnabled() == 0 ? View.GONE : View.VISIBLE);
        if (this.chatLayout.isShown()) {
            checkChats(null);
        }

        // With all three sections shown, the alternate "here I am" views are used
        if (this.messageLayout.isShown() && this.surveysLayout.isShown() && this.chatLayout.isShown()) {
            // The swapped references stay in the fields, so later resumes keep using the alternate
            // views even if a section is hidden by then.
            this.estoyAquiLayout = this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.llEstoyAquiD);
            this.estoyAquiText = this.rootView.findViewById(com.renvatro.android.AlertaDelta2.R.id.tvEstoyAquiD);
        }

        TextView labelView = this.estoyAquiText;
        String label;
        // An empty flag label falls back to the here_i_am string resource.
        if (featureFlags.getHereIAmLabel().isEmpty()) {
            label = this.getString(com.renvatro.android.AlertaDelta2.R.string.here_i_am);
        } else {
            label = featureFlags.getHereIAmLabel();
        }

        labelView.setText(ResourceText.format(label));
        // Visibility is set on whichever layout the field holds after the swap above.
        this.estoyAquiLayout.setVisibility(featureFlags.getHereIAmEnabled() == 0 ? View.GONE : View.VISIBLE);
        this.setClickListeners();
    }
}
