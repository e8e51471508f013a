package request;

import com.google.gson.Gson;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import utils.AppUtils;

/**
 * The body of the automatic login, which names this device: {"imei": ...}.
 */
public class LoginBody {

    private final String imei = AppUtils.getImei(RenvaTroApplication.getInstance());

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
