/*
 * Shows another user's profile, named by the "username" intent extra, as a wall. onCreate sets a
 * loader overlay as the whole content and sends a compressed GET to the user endpoint. The JSON
 * object callback parses the reply into a Profile and adds a WallFragment for it with its profile
 * buttons hidden. A reply missing a field gives a toast and closes the screen, and the string and
 * array callbacks do nothing.
 */
package fr.velsara.mywonderland;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.Toast;

import fr.velsara.commons.log.L;
import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.mywonderland.adapters.WallAdapter;
import fr.velsara.mywonderland.fragments.WallFragment;
import fr.velsara.mywonderland.models.data.Profile;
import fr.velsara.mywonderland.utils.Loader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends FragmentActivity implements HttpSimpleRequest.HttpSimpleRequestListener {
    private RecyclerView gridView;
    private WallAdapter adapter;
    private FrameLayout loaderOverlay;
    private String username;
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        username = getIntent().getStringExtra("username");
        // The title's "..." placeholder is replaced by the username, so a title "... wall" for
        // user zoe becomes "zoe wall".
        setTitle(getTitle().toString().replace("...", username));

        super.onCreate(savedInstanceState);

        // This full-screen frame holding the loader becomes the content. It stays underneath when
        // the wall fragment is later added to the same content area.
        loaderOverlay = new FrameLayout(this);
        loaderOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        loaderOverlay.addView(getLayoutInflater().inflate(R.layout.loader, null));
        setContentView(loaderOverlay);

        Loader.configureLoader(this, loaderOverlay.findViewById(R.id.loader));

        loadProfile();
    }

    private void loadProfile() {
        // Request key 0 is not checked by the callbacks. The username is attached as the
        // "username" parameter, and the reply is read as a JSON object.
        NewHttpRequester http = new NewHttpRequester(0, getString(R.string.server_api_url) + "user", "GET", this);
        http.setResponseType(HttpSimpleRequest.TYPE_JSON_OBJECT).setResponseIsCompressed(true).addParam("username", username).execute();
    }

    private void displayProfile() {
        WallFragment fragment = new WallFragment();
        fragment.setProfile(profile);
        fragment.hideProfileButtons();

        // The fragment is added rather than replaced, so it sits on top of the loader frame in the
        // window's content view.
        getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
    }

    @Override
    public void onRequestResult(int requestKey, int resultCode, String stringResponse) {

    }

    @Override
    public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {
        L.main("onRequestResult :");
        L.main(jsonResponse);

        try {
            // Any missing field throws JSONException: the user is told, and the screen closes.
            profile = new Profile();
            profile.setId(jsonResponse.getInt("ID"));
            profile.setDisplayName(jsonResponse.getString("display_name"));
            profile.setClasse(jsonResponse.getInt("classe"));
            // A value of 1 means the user has an avatar; any other integer gives false.
            profile.setHasAvatar((jsonResponse.getInt("has_avatar") == 1) ? true : false);

            displayProfile();
        } catch (JSONException ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Désolé, ce profil n'a pas pu être chargé.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {

    }
}
