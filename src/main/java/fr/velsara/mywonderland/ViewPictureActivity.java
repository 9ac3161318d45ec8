/*
 * Shows one picture in full, taken from DataHolder by the integer "id" extra, with its caption,
 * date, author, avatar, class icon and like count. Once laid out, the image is made square. On
 * Lollipop and later it first loads the URL built with true as the shared-element target, then
 * swaps to the URL built with false when the enter transition ends; older versions load only the
 * false URL. A background request fetches a fresh like count, and the like button sends add_like
 * after a local check. Tapping the author opens their profile.
 */
package fr.velsara.mywonderland;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Transition;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.velsara.commons.log.L;
import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.commons.utils.ViewUtils;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Picture;
import fr.velsara.mywonderland.params.CustomApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewPictureActivity extends Activity implements Transition.TransitionListener {
    private int numLikes;
    private Picture picture;
    private TextView txtLikes;
    private boolean hasLiked = false;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_picture);

        int id = getIntent().getIntExtra("id", -1);
        // Every view below reads from this picture, so it has to be present in DataHolder for the
        // id passed.
        picture = DataHolder.getPicture(id);

        ((TextView) findViewById(R.id.titre)).setText(picture.getContent());
        ((TextView) findViewById(R.id.date_lieu)).setText(String.valueOf(picture.getDate()));
        ((TextView) findViewById(R.id.author)).setText(picture.getAuthorName());


        ImageView img = (ImageView) findViewById(R.id.img);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shared-element transitions pair views by this name, so the launching screen's view
            // needs the same string, for example "image_42" for picture 42.
            img.setTransitionName("image_" + picture.getId());
        }
        ViewUtils.setupViewReadyListener(img, new ViewUtils.ViewReadyListener() {
            @Override
            public void viewReady(View view, int width, int height) {
                // The height is set to the measured width to make the image square, so a view 1080
                // px wide becomes 1080 px high. requestLayout applies the change.
                view.getLayoutParams().height = view.getWidth();
                view.requestLayout();

                L.main("view ready ! " + view.getWidth() + " x " + view.getHeight());
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageLoader.getInstance().displayImage(
                    CustomApplication.buildImageUrl(this, picture.getId(), true),
                    img,
                    CustomApplication.imageLoaderOptions);

            // The listener is registered only on this branch because onTransitionEnd performs the
            // later image swap. Below Lollipop there is no shared-element transition to wait for.
            getWindow().getSharedElementEnterTransition().addListener(this);
        } else {
            ImageLoader.getInstance().displayImage(
                    CustomApplication.buildImageUrl(this, picture.getId(), false),
                    img,
                    CustomApplication.imageLoaderOptions);
        }


        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        ImageLoader.getInstance().displayImage(
            CustomApplication.buildAvatarUrl(this, picture.getAuthorId()),
            avatar,
            CustomApplication.imageLoaderOptions
        );

        // The class icon URL comes from the class entry that matches the picture's class number.
        ImageView classe = (ImageView) findViewById(R.id.classe);
        ImageLoader.getInstance().displayImage(
                DataHolder.getClasse(picture.getClasse()).imgAccronyme,
                classe,
                CustomApplication.imageLoaderOptions
        );

        txtLikes = (TextView) findViewById(R.id.num_likes);
        txtLikes.setText(String.valueOf(picture.getNumLikes()));

        // The like button starts in its active state when the picture is already marked as liked.
        if (picture.wasLiked) {
            ((ImageView)findViewById(R.id.btn_like)).setImageDrawable(getResources().getDrawable(R.drawable.btn_like_active));
        }

        // Only the string callback is used. The body is expected to be a plain integer, and it
        // replaces both the shown count and the local count; a failed request or any other body
        // leaves both as they are.
        new NewHttpRequester(999, getString(R.string.server_api_url) + "get_like", "GET", new HttpSimpleRequest.HttpSimpleRequestListener() {
            @Override
            public void onRequestResult(int requestKey, int resultCode, String stringResponse) {
                L.main("response : " + stringResponse);
                try {
                    picture.setNumLikes(Integer.valueOf(stringResponse));
                    txtLikes.setText(stringResponse);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {
            }
            @Override
            public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {
            }
        })
            .setResponseType(HttpSimpleRequest.TYPE_STRING)
            .setResponseIsCompressed(true)
            .addParam("id_media", picture.getId())
            .execute();
    }

    public void onClickLike(View v) {

        if (!hasLiked) {
            // likeIfYouCan decides locally whether this like is allowed. Only when it returns true
            // is the count redrawn from the picture, the button set to active and the server told.
            boolean success = picture.likeIfYouCan();

            if (success) {
                txtLikes.setText(String.valueOf(picture.getNumLikes()));

                ((ImageView)findViewById(R.id.btn_like)).setImageDrawable(getResources().getDrawable(R.drawable.btn_like_active));

                (new NewHttpRequester(0, getString(R.string.server_api_url) + "add_like", "GET", null))
                        .addParam("id_media", picture.getId())
                        .execute();



                // The add_like request has no listener, so this thanks toast appears without
                // waiting for the server's reply or checking it.
                Toast.makeText(this, "Merci d'avoir voté pour cette cette image !", Toast.LENGTH_SHORT).show();
            } else {
                // Shown whenever likeIfYouCan returns false; the count and the button stay as they
                // were.
                Toast.makeText(this, "Vous ne pouvez voter qu'une seule fois pour une image, désolé !", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onClickClose(View v) {
        finish();
    }

    /**
     * Only the end of the transition triggers any work; the start, cancel, pause and resume
     * callbacks are empty.
     */
    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        L.main("onTransition End");

        ImageView img = (ImageView) findViewById(R.id.img);

        // Reloads the same view with the URL built with false, replacing the image that was loaded
        // for the transition.
        ImageLoader.getInstance().displayImage(
                CustomApplication.buildImageUrl(this, picture.getId(), false),
                img,
                CustomApplication.imageLoaderOptions,
                null
        );
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }

    public void onClickAuthor(View v) {
        // The author's name is passed under the "username" key, which is the extra ProfileActivity
        // reads to set its title and fetch the profile.
        String username = picture.getAuthorName();

        Intent intent = new Intent(this, ProfileActivity.class);
        intent.putExtra("username", username);
        startActivity(intent);
    }
}
