/*
 * Shows the classes from DataHolder.classes as swipeable pages, with a row of tappable thumbnails
 * beneath them, and sends the chosen class to the server. The pager adapter, the page-change
 * listener and the thumbnail loop all index the same list, so page i, thumbnail child i and list
 * entry i are the same class. Validating posts the current page's class id. On an OK reply the
 * local user gets that class and the screen closes.
 */
package fr.velsara.mywonderland;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.mywonderland.fragments.ClasseFragment;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Classe;
import fr.velsara.mywonderland.params.CustomApplication;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeClasseActivity extends BaseFragmentActivity implements HttpSimpleRequest.HttpSimpleRequestListener {
	private ViewPager viewPager;
	private LinearLayout illustrationThumbs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_change_classe);
		super.onCreate(savedInstanceState);
		illustrationThumbs = (LinearLayout) findViewById(R.id.illustrations_thumbs);
		// Each thumbnail gets weight 1, so a weight sum equal to the class count splits the row
		// evenly; with 4 classes each thumbnail takes a quarter.
		illustrationThumbs.setWeightSum(DataHolder.classes.size());
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				ClasseFragment cf = new ClasseFragment();
				// The adapter creates fragments on demand, and each page is bound to the class at
				// its own index.
				cf.setClasse(DataHolder.classes.get(position));
				return cf;
			}

			@Override
			public int getCount() {
				return DataHolder.classes.size();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				// Shows the focus marker only on the thumbnail whose index matches the new page;
				// this relies on the thumbnails having been added in list order.
				for (int i = 0; i < DataHolder.classes.size(); i++) {
					illustrationThumbs.getChildAt(i).findViewById(R.id.focus).setVisibility(i == position ? View.VISIBLE : View.INVISIBLE);
				}
			}
		});
		int i = 0;
		for (Classe c: DataHolder.classes) {
			LinearLayout thumb = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.classe_thumb_item, null);
			// The view id doubles as the page index, which the click listener reads back to move
			// the pager to this class.
			thumb.setId(i);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
			thumb.setLayoutParams(lp);
			// Picasso loads each class's thumb URI into the thumbnail's image view without
			// blocking this loop.
			Picasso.with(this).load(Uri.parse(c.thumb)).into((ImageView) thumb.findViewById(R.id.img));
			// Only the first thumbnail starts focused, matching the pager's initial page 0; later
			// changes come through onPageSelected.
			if (i > 0) {
				thumb.findViewById(R.id.focus).setVisibility(View.INVISIBLE);
			}
			thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					viewPager.setCurrentItem(view.getId());
				}
			});
			illustrationThumbs.addView(thumb);
			i++;
		}
	}

	public void onClickValider(View view) {
		// The request's key is the class sent: the user takes it once the server has saved it.
		int classe = DataHolder.classes.get(viewPager.getCurrentItem()).id;
		new NewHttpRequester(classe, getString(R.string.server_api_url)+"user_update_classe", "POST", this)
				.addParam("user_id", CustomApplication.currentUser.getId())
				.addParam("cat", classe)
				.addParam("access_token", CustomApplication.currentUserToken.getAccessToken())
				.setResponseType(HttpSimpleRequest.TYPE_STRING)
				.execute();
	}

	@Override
	public void onRequestResult(int requestKey, int resultCode, String stringResponse) {
		// Any code other than 200 counts as failure and leaves the user's local class unchanged.
		if (resultCode == HttpURLConnection.HTTP_OK) {
			// requestKey is the class id given to the requester, so the local user is set to
			// exactly the class that was sent.
			CustomApplication.currentUser.setClasse(requestKey);
			Toast.makeText(this, "Votre classe a bien été changée", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			Toast.makeText(this, "Désolé, votre classe n'a pas pu être changée.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {

	}

	@Override
	public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {

	}
}
