/*
 * Process-wide setup and shared state. onCreate configures the universal image loader once, before
 * any activity runs, with memory and disk caching by default. The static fields hold the signed-in
 * user and token for the whole app. The static helpers build server URLs from
 * R.string.server_base_url and load avatars as circles.
 */
package fr.velsara.mywonderland.params;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.models.data.Profile;
import fr.velsara.mywonderland.utils.sdf.Token;

import java.util.Locale;

public class CustomApplication extends Application {

    /**
     * Filled by LoginActivity: credentials first, then the server's user info.
     */
    public static Profile currentUser = new Profile();
    /**
     * Null until setCurrentUserCredentials runs.
     */
    public static Token currentUserToken;
    /**
     * Also the loader's default, so loads without options are cached as well.
     */
    public static DisplayImageOptions imageLoaderOptions;
    /**
     * No cache, so that an avatar loaded again after a change shows the new one.
     */
    private static DisplayImageOptions roundedOptions;

    @Override
    public void onCreate() {
        super.onCreate();
        imageLoaderOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        roundedOptions = new DisplayImageOptions.Builder().displayer(new CircleBitmapDisplayer()).build();
        // ImageLoader must be initialised before any displayImage call; doing it in
        // Application.onCreate puts it ahead of every activity.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(imageLoaderOptions).build());
    }

    /**
     * Replaces login, password and token together; the other profile fields keep their earlier
     * values.
     */
    public static void setCurrentUserCredentials(String login, String pass, Token token) {
        currentUser.setLogin(login);
        currentUser.setPass(pass);
        currentUserToken = token;
    }

    /**
     * The app's texts are French, whatever the device's language.
     */
    public static Locale getLocale() {
        return Locale.FRENCH;
    }

    public static String buildImageUrl(Context context, int id, boolean thumb) {
        // Example: id 42 with thumb gives the base URL followed by /media/42_thumb.jpg.
        return context.getString(R.string.server_base_url) + "/media/" + id + (thumb ? "_thumb" : "") + ".jpg";
    }

    public static String buildAvatarUrl(Context context, int id) {
        return context.getString(R.string.server_base_url) + "/avatars/" + id + ".jpg";
    }

    public static void loadRoundedImage(Context context, String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, roundedOptions);
    }

    /**
     * Starts the app again from its launcher, on top of a cleared task.
     */
    public void restartApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TASK takes effect only with NEW_TASK, and NEW_TASK is needed to start an activity
        // from the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
