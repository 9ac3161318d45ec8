/*
 * Keeps the app's shared catalogue of classes, pictures and illustrations in static fields and
 * fills it from the server API through a fixed chain of three GET requests. loadData starts with
 * the classes. Each response is routed by its request key through requestListener to a handler
 * that parses the JSON array into a list and then starts the next request, so pictures are fetched
 * only after the classes parse, and illustrations only after the pictures. After the
 * illustrations, end() marks the data loaded and calls the stored listener. The context and
 * listener are held statically, so a call made while a load is pending replaces the listener that
 * end() will notify.
 */
package fr.velsara.mywonderland.models;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import fr.velsara.commons.log.L;
import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.models.data.Classe;
import fr.velsara.mywonderland.models.data.Illustration;
import fr.velsara.mywonderland.models.data.Picture;
import fr.velsara.mywonderland.models.data.Profile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHolder {

    /**
     * Request keys passed to each NewHttpRequester and read back in onRequestJSONArrayResult to
     * pick the handler for the response.
     */
    private static final int REQUEST_CLASSES = 0;
    private static final int REQUEST_PICTURES = 1;
    private static final int REQUEST_ILLUSTRATIONS = 2;

    /**
     * loadData replaces these with new empty collections before a fresh load, so a caller holding
     * a reference to an old list does not see the new data.
     */
    public static ArrayList<Classe> classes = new ArrayList<>();
    public static HashMap<Integer, Profile> profiles = new HashMap<>();
    public static ArrayList<Picture> pictures = new ArrayList<>();
    public static ArrayList<Illustration> illustrations = new ArrayList<>();

    /**
     * Set by each load entry point and cleared by end(). The handlers use it for the server URL
     * and, on a parse error, to show a toast and finish it as an Activity.
     */
    private static Context context;
    private static DataLoadedListener listener;

    /**
     * Set only by end(). While it is false, loadData sends the requests again instead of answering
     * from the lists.
     */
    public static boolean loaded = false;

    //<editor-fold desc="GETTERS">
    public static Classe getClasse(int id) {
        for (Classe classe : classes) {
            if(classe.id == id) {
                return classe;
            }
        }
        // With no matching id, a NullClasse object is returned rather than null, unlike
        // getPicture, which returns null.
        return new Classe.NullClasse();
    }

    public static Picture getPicture(int id) {
        for (Picture picture : pictures) {
            if(picture.getId() == id) {
                return picture;
            }
        }
        return null;
    }

    public static ArrayList<Picture> getAuthorPictures(int authorId) {
        ArrayList<Picture> res = new ArrayList<>();
        for (Picture picture : pictures) {
            if(picture.getAuthorId() == authorId) {
                res.add(picture);
            }
        }
        return res;
    }

    public static ArrayList<Illustration> getIllustrations(int classeId) {
        ArrayList<Illustration> res = new ArrayList<>();
        for (Illustration illustration : illustrations) {
            // An illustration whose classe is 0 is returned for every classeId. Because classe is
            // read with optInt, an entry without that key also gets 0.
            if (illustration.classe == classeId || illustration.classe == 0) {
                res.add(illustration);
            }
        }
        return res;
    }
    //</editor-fold>

    //<editor-fold desc="LOAD">
    public static void loadData(Context ctx, DataLoadedListener l) {
        L.main("loadData");
        DataHolder.context = ctx;
        listener = l;

        // When the data is already loaded, the listener is called synchronously and no request is
        // sent.
        if(loaded) {
            l.onDataLoaded(true);
        } else {
            // The lists are replaced, so entries left by an earlier load that stopped before end()
            // are not duplicated.
            classes = new ArrayList<>();
            profiles = new HashMap<>();
            pictures = new ArrayList<>();
            illustrations = new ArrayList<>();

            loadClasses();
        }
    }

    public static void reloadData(Context ctx, DataLoadedListener l) {
        L.main("reloadData");
        DataHolder.context = ctx;
        listener = l;
        // Clearing the flag makes loadData empty the lists and request everything again, even
        // after a completed load.
        loaded = false;
        loadData(ctx, l);
    }

    /**
     * Fetches only the pictures and the illustrations again; the classes are kept.
     */
    public static void reloadPictures(Context ctx, DataLoadedListener l) {
        context = ctx;
        listener = l;
        // The pictures handler goes on to request illustrations again and then calls end(), which
        // notifies this listener, so both lists are emptied.
        pictures.clear();
        illustrations.clear();

        loadPictures();
    }

    private static void loadClasses() {
        L.main("loadClasses");
        // The URL is the server_api_url string resource followed by the endpoint name. The
        // compressed response is delivered as a JSON array to requestListener under
        // REQUEST_CLASSES.
        new NewHttpRequester(REQUEST_CLASSES, context.getString(R.string.server_api_url) + "cat", "GET", requestListener)
                .setResponseIsCompressed(true)
                .setResponseType(HttpSimpleRequest.TYPE_JSON_ARRAY)
                .execute();
    }

    private static void handleResultsClasses(JSONArray data) {
        L.main("handleResultsClasses");
        try {
            // Every key read below is required. A missing key or a wrong type throws JSONException
            // and stops the whole chain, and the classes parsed up to that point stay in the list.
            for (int i = 0; i < data.length(); i++) {
                JSONObject obj = data.getJSONObject(i);
                Classe c = new Classe();
                c.id = obj.getInt("term_id");
                c.name = obj.getString("name");
                c.description = obj.getString("description");
                c.image = obj.getJSONObject("big").getString("url");
                c.marker = obj.getJSONObject("marker").getString("url");
                c.thumb = obj.getJSONObject("thumb").getString("url");
                c.accronyme = obj.getString("accronyme");
                c.imgAccronyme = obj.getJSONObject("img_accronyme").getString("url");
                c.background = obj.getJSONObject("background").getString("url");
                classes.add(c);
            }
            // The next request starts only after every class has parsed.
            loadPictures();
        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed data, the user sees a toast and the activity is finished. end() is not
            // reached, so loaded stays false and the listener is never called.
            Toast.makeText(context, "Erreur lors du chargement des données, le format semble incorrect. Le problème a été signalé à notre équipe et devrait bientôt être résolu... Merci de votre patience !", Toast.LENGTH_LONG).show();
            ((Activity) context).finish();
        }
    }

    private static void loadPictures() {
        L.main("loadPictures");
        // Same medias endpoint with full=1 as in PicturesLoader, but the results go into the
        // static pictures list.
        new NewHttpRequester(REQUEST_PICTURES, context.getString(R.string.server_api_url) + "medias", "GET", requestListener)
                .addParam("full", 1)
                .setResponseIsCompressed(true)
                .setResponseType(HttpSimpleRequest.TYPE_JSON_ARRAY)
                .execute();
    }

    private static void handleResultsPictures(JSONArray results) {
        L.main("handleResultsPictures");
        try {
            int numResults = results.length();
            for (int i = 0; i < numResults; i++) {
                JSONObject obj = results.getJSONObject(i);
                Picture p = new Picture();
                p.setId(obj.getInt("id"));
                // Coordinates arrive as doubles under la and ln and are narrowed to float, which
                // keeps only about seven significant digits.
                p.setLatitude((float) obj.getDouble("la"));
                p.setLongitude((float) obj.getDouble("ln"));
                p.setTitle(obj.getString("t"));
                p.setContent(obj.getString("c"));
                p.setAuthorId(obj.getInt("u"));
                p.setAuthorName(obj.getString("un"));
                p.setFullyLoaded(true);
                p.setClasse(obj.getInt("cat"));
                p.setNumLikes(obj.getInt("l"));
                pictures.add(p);
            }

            // Illustrations are requested only once every picture has parsed.
            loadIllustrations();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "Erreur lors du chargement des données, le format semble incorrect. Le problème a été signalé à notre équipe et devrait bientôt être résolu... Merci de votre patience !", Toast.LENGTH_LONG).show();
            ((Activity) context).finish();
        }
    }

    private static void loadIllustrations () {
        L.main("loadIllustrations");
        new NewHttpRequester(REQUEST_ILLUSTRATIONS, context.getString(R.string.server_api_url) + "illustrations", "GET", requestListener)
                .setResponseIsCompressed(true)
                .setResponseType(HttpSimpleRequest.TYPE_JSON_ARRAY)
                .execute();
    }

    private static void handleResultsIllustrations(JSONArray results) {
        L.main("handleResultsIllustrations");
        try {
            for (int i = 0; i < results.length(); i++) {
                JSONObject o = results.getJSONObject(i);
                Illustration ill = new Illustration();
                // optInt yields 0 for a missing or non-numeric value, so id defaults to 0 and
                // classe becomes 0, which getIllustrations treats as belonging to every class.
                ill.classe = o.optInt("classe");
                ill.id = o.optInt("id");
                // Unlike classe and id, the image.sizes keys are required: a missing large or
                // thumbnail entry throws and stops the load.
                ill.path = o.getJSONObject("image").getJSONObject("sizes").getString("large");
                ill.thumb = o.getJSONObject("image").getJSONObject("sizes").getString("thumbnail");
                illustrations.add(ill);
            }

            end();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, "Erreur lors du chargement des données, le format semble incorrect. Le problème a été signalé à notre équipe et devrait bientôt être résolu... Merci de votre patience !", Toast.LENGTH_LONG).show();
            ((Activity) context).finish();
        }
    }

    private static void end() {
        // Dropping the static context stops it from being held after loading, so any later load
        // has to pass a new one.
        context = null;
        loaded = true;
        // Every call to the listener in this class passes true; a parse failure finishes the
        // activity instead of calling it.
        listener.onDataLoaded(true);
        L.main("data fully loaded");
    }
    //</editor-fold>

    private static HttpSimpleRequest.HttpSimpleRequestListener requestListener = new HttpSimpleRequest.HttpSimpleRequestListener() {
        @Override
        public void onRequestResult(int requestKey, int resultCode, String response) {

        }

        @Override
        public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray response) {
            // Only the three known keys are handled. A response delivered as a string or a JSON
            // object reaches the empty callbacks, so the chain stops without calling the listener.
            switch (requestKey) {
                case REQUEST_CLASSES:
                    handleResultsClasses(response);
                    break;

                case REQUEST_PICTURES:
                    handleResultsPictures(response);
                    break;

                case REQUEST_ILLUSTRATIONS:
                    handleResultsIllustrations(response);
                    break;
            }
        }

        @Override
        public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject response) {

        }
    };

    public interface DataLoadedListener {
        void onDataLoaded(boolean loaded);
    }
}
