package tasks;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.concurrent.TimeUnit;

import api.ApiClientFactory;
import app.login.model.LoginResponse;
import base.Stoppable;
import callback.ResponseCallback;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import request.LoginCredentials;
import scheduler.SchedulerProvider;
import usecase.LoginRequestExecutor;

/**
 * Keeps the server session of the home screen alive: every session timeout of the account
 * (minutes) it logs in again and stores the answer, until stopped.
 */
public class SessionRenewalTask implements Stoppable {

    private final Disposable renewal;

    public SessionRenewalTask(ApiClientFactory apiClientFactory, SchedulerProvider schedulerProvider) {
        long minutes = sessionTimeout();
        if (minutes <= 0) {
            renewal = null;
            return;
        }
        renewal = Observable.interval(minutes, minutes, TimeUnit.MINUTES, schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(tick -> renewSession(apiClientFactory, schedulerProvider));
    }

    private static long sessionTimeout() {
        try {
            return Long.parseLong(RenvaTroApplication.getLoginResponse().getConfig().getSessionTimeout().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private void renewSession(ApiClientFactory apiClientFactory, SchedulerProvider schedulerProvider) {
        LoginRequestExecutor executor = new LoginRequestExecutor(apiClientFactory, schedulerProvider);
        executor.setCredentials(new LoginCredentials(RenvaTroApplication.getServerConfig().getUsername(), RenvaTroApplication.getServerConfig().getPassword()));
        executor.execute(new ResponseCallback<LoginResponse>() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onSuccess(LoginResponse response) {
                if (response.getSmartPanic() != null) {
                    RenvaTroApplication.getInstance().setLoginResponse(response, false);
                }
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    @Override
    public void stop() {
        if (renewal != null) {
            renewal.dispose();
        }
    }
}
