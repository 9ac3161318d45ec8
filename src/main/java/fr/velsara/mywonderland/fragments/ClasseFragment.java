package fr.velsara.mywonderland.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fr.velsara.mywonderland.R;
import fr.velsara.mywonderland.models.DataHolder;
import fr.velsara.mywonderland.models.data.Classe;
import fr.velsara.mywonderland.params.CustomApplication;

/**
 * Displays one class: name upper-cased with the app locale, description and image.
 */
public class ClasseFragment extends Fragment {

	public Classe classe;
	
	/**
	 * Must be called with a non-null class before the fragment is added. Its id is kept in the
	 * arguments, so that a fragment the system creates again finds its class in DataHolder.
	 */
	public void setClasse(Classe classe) {
		this.classe = classe;
		Bundle args = new Bundle();
		args.putInt("classe", classe.id);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_classe, container, false);
		if (classe == null) {
			classe = DataHolder.getClasse(getArguments().getInt("classe"));
		}

		((TextView)v.findViewById(R.id.name)).setText(classe.name.toUpperCase(CustomApplication.getLocale()));
		((TextView)v.findViewById(R.id.description)).setText(this.classe.description);
		// Picasso loads the image asynchronously into the view.
		Picasso.with(getActivity()).load(classe.image).into((ImageView)v.findViewById(R.id.img));
		
		return v;
	}
	
}
