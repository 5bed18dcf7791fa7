/*
 * Shows an editable street and house-number form for a map location and hands the edited values
 * back to the host activity. onAttach stores the activity as the submit listener. onViewCreated
 * fills the fields from the fragment arguments and styles labels, fields and button from an
 * optional config bundle. onClick then passes the current text and the stored coordinates to that
 * listener. The host activity must implement OnAddressSubmitListener, or the cast in onAttach
 * throws ClassCastException.
 */
package org.fenberex.obfuscated;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import org.fenberex.dialmyapp.util.KnownLocales;
import org.fenberex.dialmyapp.util.StringsUtil;
import org.fenberex.dialmyapp.webview.R;

public class EditAddressFragment extends Fragment implements View.OnClickListener {
	public EditText addressEdit;
	public EditText numberEdit;
	/**
	 * The coordinates come only from the arguments and cannot be edited here; without arguments
	 * they stay 0.0.
	 */
	public double   latitude;
	public double   longitude;
	public Button   sendButton;

	/**
	 * Implemented by the host activity to receive the submitted street, number and location.
	 */
	public interface OnAddressSubmitListener {
		void onAddressSubmitted(String address, String number, LatLng location);
	}

	public OnAddressSubmitListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.listener = (OnAddressSubmitListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dma_fragment_edit_address, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RelativeLayout mainLayout = view.findViewById(R.id.fragment_edit_address_root);
		TextView txtStreet = view.findViewById(R.id.fragment_edit_address_textview_street);
		addressEdit = view.findViewById(R.id.fragment_edit_address_edittext_address);
		addressEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		TextView txtNumber = view.findViewById(R.id.fragment_edit_address_textview_number);
		numberEdit = view.findViewById(R.id.fragment_edit_address_edittext_number);
		numberEdit.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		// These defaults hold when there are no arguments or no config bundle; the label and
		// button texts then stay null.
		String locale = null;
		String mapEditBackground = "#aaaaaa";
		String mapEditStreetTextColor = "#ffffffff";
		String mapEditStreetEditTextColor = "#ff000000";
		String mapEditStreetText = null;
		String mapEditNumberText = null;
		String mapEditNumberTextColor = "#ffffffff";
		String mapEditNumberEditTextColor = "#ff000000";
		String mapButtonText = null;
		StateListDrawable button_shape_states = null;
		String mapButtonTextColor = "#FFFFFF";

		if(getArguments() != null) {
			String address = getArguments().getString("ARG_ADDRESS");
			String city = getArguments().getString("ARG_CITY");
			String number = getArguments().getString("ARG_NUMBER");
			// A missing address or city is joined as the text "null", so address "Main St" with no
			// city shows "Main St, null".
			addressEdit.setText( address + ", " + city );
			numberEdit.setText( number );
			// getDouble returns 0.0 for a missing key, so a missing coordinate becomes 0.0.
			latitude = getArguments().getDouble("ARG_LAT");
			longitude = getArguments().getDouble("ARG_LONG");
			Bundle configBundle = getArguments().getBundle("ARG_BUNDLE_CONFIG");
			if(configBundle != null) {
				locale = configBundle.getString("locale");
				// With a config bundle, each value read here replaces its default; a color whose key
				// is absent keeps its default.
				String mapButtonStartColor = configBundle.getString("map-button-start-color");
				String mapButtonEndColor = configBundle.getString("map-button-end-color");
				// getFloat gives 0 when the width key is absent.
				float mapButtonBorderWidth = configBundle.getFloat("map-button-border-width");
				String mapButtonBorderColor = configBundle.getString("map-button-border-color");
				mapButtonTextColor = configBundle.getString("map-button-text-color", mapButtonTextColor);
				// The custom button background is built only when the border, start and end colors
				// are all present; otherwise button_shape_states stays null.
				if (mapButtonBorderColor != null && mapButtonStartColor != null && mapButtonEndColor != null) {
					button_shape_states = ButtonDrawableFactory.create(mapButtonBorderWidth,
															  mapButtonBorderColor,
															  mapButtonStartColor,
															  mapButtonEndColor);
				}
				mapButtonText = configBundle.getString("map-button-text-send");
				// Each text is chosen in this order: an explicit config string first, then the
				// resource localized for the configured locale, and otherwise null.
				if(mapButtonText == null && locale != null) {
					mapButtonText = StringsUtil.getStringByLocale(getActivity(), R.string.activity_maps_send_position, locale);
				}

				mapEditBackground = configBundle.getString("map-edit-background", mapEditBackground);
				mapEditStreetText = configBundle.getString("map-edit-street-text");
				if(mapEditStreetText == null && locale != null) {
					mapEditStreetText = StringsUtil.getStringByLocale(getActivity(), R.string.fragment_edit_address_street, locale);
				}
				mapEditStreetTextColor = configBundle.getString("map-edit-street-text-color", mapEditStreetTextColor);
				mapEditStreetEditTextColor = configBundle.getString("map-edit-street-edittext-color", mapEditStreetEditTextColor);
				mapEditNumberText = configBundle.getString("map-edit-number-text");
				if(mapEditNumberText == null && locale != null) {
					mapEditNumberText = StringsUtil.getStringByLocale(getActivity(), R.string.fragment_edit_address_number, locale);
				}
				mapEditNumberTextColor = configBundle.getString("map-edit-number-text-color", mapEditNumberTextColor);
				mapEditNumberEditTextColor = configBundle.getString("map-edit-number-edittext-color", mapEditNumberEditTextColor);
			}
		} // if(getArguments() != null)

		// Color.parseColor throws IllegalArgumentException on a malformed color string, so one bad
		// config value stops the view setup here.
		mainLayout.setBackgroundColor(Color.parseColor(mapEditBackground));
		txtStreet.setText(mapEditStreetText);
		txtStreet.setTextColor(Color.parseColor(mapEditStreetTextColor));
		// Only the street label is right-aligned for a right-to-left locale; the number label and
		// both fields keep their layout gravity.
		if (KnownLocales.listRtlLocales.contains(locale)) {
			txtStreet.setGravity(Gravity.RIGHT);
		}
		addressEdit.setTextColor(Color.parseColor(mapEditStreetEditTextColor));
		txtNumber.setText(mapEditNumberText);
		txtNumber.setTextColor(Color.parseColor(mapEditNumberTextColor));
		numberEdit.setTextColor(Color.parseColor(mapEditNumberEditTextColor));
		sendButton = view.findViewById(R.id.fragment_edit_address_send_location);
		sendButton.setOnClickListener(this);
		// Without a config bundle or its button colors, the button keeps its layout background.
		if (button_shape_states!=null) {
			sendButton.setBackgroundDrawable(button_shape_states);
		}
		sendButton.setTextColor(Color.parseColor(mapButtonTextColor));
		sendButton.setText(mapButtonText);
	} // onViewCreated

	@Override
	public void onClick(View view) {
		// The text is read at click time, so the listener gets the user's edits rather than the
		// original arguments.
		String address = addressEdit.getText() != null ? addressEdit.getText().toString() : null;
		String number = numberEdit.getText() != null ? numberEdit.getText().toString() : null;
		LatLng latLong = new LatLng(latitude, longitude);
		listener.onAddressSubmitted(address, number, latLong);
	}
}
