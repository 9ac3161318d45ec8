package fr.velsara.mywonderland.models;

import android.content.Context;

import fr.velsara.commons.log.L;
import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.mywonderland.MainActivity;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.models.data.Picture;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that fetches all pictures once and keeps them in the static allPictures. Later calls
 * are answered from that cache, filtered by author.
 */
public class PicturesLoader implements HttpSimpleRequest.HttpSimpleRequestListener {

    private static PicturesLoader instance;
    public static ArrayList<Picture> allPictures;
    private Context context;
    /**
     * -1 means no author filter.
     */
    private int authorId = -1;
    /**
     * The callers waiting for the pending request, each with its author filter.
     */
    private LinkedHashMap<PicturesLoaderListener, Integer> waitingListeners = new LinkedHashMap<>();

    private PicturesLoader() {

    }

    public static PicturesLoader getInstance() {
        if(instance != null) {
            return instance;
        } else {
            return instance = new PicturesLoader();
        }
    }

    public static Picture getPicture(int id) {
        // Only valid after a load has completed, because allPictures stays null until then.
        for (Picture picture : allPictures) {
            if(picture.getId() == id) {
                return picture;
            }
        }
        return null;
    }

    public void loadPictures(Context ctx, PicturesLoaderListener l, int aid) {
        context = ctx;
        // Each call replaces the author filter. A response still pending is delivered to every
        // caller waiting for it, each with its own filter.
        authorId = aid;
        if(allPictures != null) {
            // We already have the data
            l.onPicturesLoadComplete(getCachedPictures());
        } else {
            // Load from the server, once for all the callers that come before the answer
            waitingListeners.put(l, aid);
            if (waitingListeners.size() == 1) {
                NewHttpRequester req = new NewHttpRequester(0, ctx.getString(R.string.server_api_url) + "medias", "GET", this);
                req.addParam("full", 1);
                req.setResponseIsCompressed(true);
                req.setResponseType(HttpSimpleRequest.TYPE_JSON_ARRAY);
                req.execute();
            }
        }
    }

    private ArrayList<Picture> getCachedPictures() {
        ArrayList<Picture> arr;
        if(authorId == -1) {
            // With no filter, the cached list itself is returned, not a copy.
            arr = allPictures;
        } else {
            arr = new ArrayList<>();
            L.main("getCachedPicture for author " + authorId);
            for (Picture picture : allPictures) {
                if(picture.getAuthorId() == authorId) {
                    arr.add(picture);
                }
            }
        }
        return arr;
    }

    private void handleResults(JSONArray results) {
        MainActivity.speedTester.step("handleResults");
        int numResults = results.length();
        ArrayList<Picture> newList = new ArrayList<>(numResults);
        for (int i = 0; i < numResults; i++) {
            try {
                JSONObject obj = results.getJSONObject(i);
                Picture p = new Picture();
                p.setId(obj.getInt("id"));
                p.setLatitude((float) obj.getDouble("la"));
                p.setLongitude((float) obj.getDouble("ln"));
                p.setTitle(obj.getString("t"));
                p.setContent(obj.getString("c"));
                p.setAuthorId(obj.getInt("u"));
                p.setAuthorName(obj.getString("un"));
                p.setFullyLoaded(true);
                p.setClasse(obj.getInt("cat"));
                p.setNumLikes(obj.getInt("l"));
                newList.add(p);
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed entry is skipped; the others are cached and delivered.
                continue;
            }
        }
        allPictures = newList;
        for (Map.Entry<PicturesLoaderListener, Integer> waiting : waitingListeners.entrySet()) {
            authorId = waiting.getValue();
            waiting.getKey().onPicturesLoadComplete(getCachedPictures());
        }
        waitingListeners.clear();
    }

    @Override
    public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray response) {
        handleResults(response);
    }

    @Override
    public void onRequestResult(int requestKey, int resultCode, String response) {
        // Any response that is not a JSON array, or a failed request, is reported as an error to
        // every waiting caller. Nothing is cached, so the next call requests the pictures again.
        ArrayList<PicturesLoaderListener> waiting = new ArrayList<>(waitingListeners.keySet());
        waitingListeners.clear();
        for (PicturesLoaderListener l : waiting) {
            l.onPicturesLoadError();
        }
    }

    @Override
    public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject response) {
        onRequestResult(requestKey, resultCode, null);
    }

    public interface PicturesLoaderListener {
        void onPicturesLoadComplete(ArrayList<Picture> pictures);
        void onPicturesLoadError();
    }
}
