package app.media;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.application.ServerSettings;
import com.renvatro.android.smartpanicsNG.domain.ContactPhoto;

/**
 * Where the server keeps a user's profile photo: the gallery file "<account>_<user>.jpg" that the
 * profile photo upload stores.
 */
public class AppIdentity {

    public static String imageUrl(String accountId, String userId) {
        ServerSettings server = RenvaTroApplication.getServerConfig();
        return server.getIp() + ":" + server.getPort() + "/gallery/" + accountId + "_" + userId + ".jpg";
    }

    public static String getImageUrl(String accountId, String userId) {
        return imageUrl(accountId, userId);
    }

    public static String getPhotoUrl(ContactPhoto photo) {
        return imageUrl(photo.getAccountId(), photo.getUserId());
    }
}
