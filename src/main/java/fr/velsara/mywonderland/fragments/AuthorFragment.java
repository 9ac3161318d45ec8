/*
 * Displays an author's name and classe, fetched from the server by username. setAuthor must be
 * called before the view is created, since onCreateView sends the GET request with that username.
 * The JSON reply fills a Profile, caches it in DataHolder.profiles by id, and then writes it into
 * the two text views.
 */
package fr.velsara.mywonderland.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.velsara.commons.log.L;
import fr.velsara.commons.network.HttpSimpleRequest;
import fr.velsara.commons.network.NewHttpRequester;
import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Profile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorFragment extends Fragment implements HttpSimpleRequest.HttpSimpleRequestListener {

	private Profile authorProfile = new Profile();
	private String username;
	
	public void setAuthor(String username) {
		this.username = username;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_author, container, false);
		
		loadProfile();
		
		return v;
	}
	
	
	private void loadProfile(){
		// Request key 0 is the only one this fragment issues, so the callbacks don't check it.
		NewHttpRequester r = new NewHttpRequester(0, getString(R.string.server_api_url) + "user", "GET", this);
		r.addParam("username", this.username);
		// The reply is read as a compressed JSON object, which arrives in
		// onRequestJSONObjectResult.
		r.setResponseIsCompressed(true).setResponseType(HttpSimpleRequest.TYPE_JSON_OBJECT).execute(); 
	}
	
	/**
	 * Needs an attached view; the classe label is the name DataHolder holds for the profile's
	 * classe id.
	 */
	private void updateView(){
		((TextView)getView().findViewById(R.id.author)).setText(this.authorProfile.getDisplayName());
		((TextView)getView().findViewById(R.id.classe)).setText(DataHolder.getClasse(this.authorProfile.getClasse()).name);
	}

	// Requests
	
	@Override
	public void onRequestJSONObjectResult(int requestKey, int resultCode, JSONObject jsonResponse) {
		L.main("result : " + jsonResponse);
		try {
			this.authorProfile.setClasse(jsonResponse.getInt("classe"));
			this.authorProfile.setId(jsonResponse.getInt("ID"));
			this.authorProfile.setDisplayName(jsonResponse.getString("display_name"));

			// Caches the profile under its server id, replacing any earlier entry for that id.
			DataHolder.profiles.put(this.authorProfile.getId(), this.authorProfile);

			// The user may have left the screen before the answer came: there is no view to fill.
			if (getView() != null) this.updateView();
		} catch (JSONException e) { e.printStackTrace(); }
	}
	@Override
	public void onRequestResult(int requestKey, int resultCode, String stringResponse) {}
	@Override
	public void onRequestJSONArrayResult(int requestKey, int resultCode, JSONArray jsonResponse) {		
	}


}
