/*
 * Shows a title-less dialog telling the user that location access is off, with Cancel and Enable
 * buttons. Colors, text sizes and texts come from an optional ARG_BUNDLE_CONFIG bundle in the
 * fragment arguments. When a locale is given, missing texts fall back to locale-specific string
 * resources. The host activity is captured as the listener in onAttach. Enable closes the dialog
 * and then calls onEnable, while Cancel only closes it.
 */
package org.fenberex.obfuscated;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.fenberex.dialmyapp.util.StringsUtil;
import org.fenberex.dialmyapp.webview.R;

public class NoLocationAccessDialog extends DialogFragment {

    /**
     * Gray shown behind either button while it is pressed, whatever background colors were
     * configured.
     */
    private static final String BACKGROUND_PRESSED_COLOR = "#AAAAAA";

    public NoLocationAccessListener listener;

    public interface NoLocationAccessListener {
        void onEnable();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Precondition: the host activity must implement NoLocationAccessListener, or this cast
        // throws ClassCastException when the fragment attaches.
        listener = (NoLocationAccessListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set on the window, so this runs
        // right after the dialog is created. Dropping the platform title leaves the layout's own
        // title strip as the only heading.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every view ID looked up in onViewCreated; a missing one yields
        // null and a NullPointerException on first use there.
        return inflater.inflate(R.layout.dma_fragment_dialog_no_location_access, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The literals below are used where the ARG_BUNDLE_CONFIG bundle is absent or lacks the key.
        String locale = null;
        String profileId = null;

        String titleBgrndColor = "#EBEBEB";
        String titleTextColor = "#2D80C2";
        int titleTextSize = 22;
        String popupBgrndColor = "#FFFFFF";
        String popupTextColor = "#E7E7E7";
        int popupTextSize = 22;
        String cancelBgrndColor = "#FFFFFF";
        String cancelTextColor = "#7F7F7F";
        int cancelTextSize = 22;
        String enableBgrndColor = "#FFFFFF";
        String enableTextColor = "#1F1F1F";
        int enableTextSize = 22;
        String lineHorizontalColor = "#F1B520";
        String lineVerticalColor = "#F1B520";

        // These four texts start null and are filled only inside the bundle branch, so with no
        // config bundle every label is set to null.
        String popupNoLocationAccessText = null;
        String popupNeedAccessToLocationText = null;
        String buttonEnableText = null;
        String buttonCancelText = null;

        // If the config bundle is present, every value below that it holds replaces its default. A
        // missing color or size key keeps the default; a missing text key becomes null.
        if ((getArguments() != null) && (getArguments().getBundle("ARG_BUNDLE_CONFIG") != null)){
            Bundle bundleConfigs = getArguments().getBundle("ARG_BUNDLE_CONFIG");
            // The locale drives the fallback for the four texts below: each resource is looked up
            // only when its own key is missing and a locale was given.
            locale = bundleConfigs.getString("locale");
            profileId = bundleConfigs.getString("map-profile");
            // Bundle.getString with a default also returns the default when the key maps to null,
            // so an explicit null cannot clear a color.
            titleBgrndColor = bundleConfigs.getString("map-popup-title-background", titleBgrndColor);
            titleTextColor = bundleConfigs.getString("map-popup-title-color", titleTextColor);
            // getInt returns the default when the key is missing or holds a non-int value, so a
            // size stored as a string keeps 22.
            titleTextSize = bundleConfigs.getInt("map-popup-title-size", titleTextSize);
            popupBgrndColor = bundleConfigs.getString("map-popup-text-background", popupBgrndColor);
            popupTextColor = bundleConfigs.getString("map-popup-text-color", popupTextColor);
            popupTextSize = bundleConfigs.getInt("map-popup-text-size", popupTextSize);
            lineHorizontalColor = bundleConfigs.getString("map-popup-hor-line-color", lineHorizontalColor);
            lineVerticalColor = bundleConfigs.getString("map-popup-ver-line-color", lineVerticalColor);
            buttonCancelText = bundleConfigs.getString("map-popup-button-cancel-text");
            if ((buttonCancelText == null) && (locale != null)){
                buttonCancelText = StringsUtil.getStringByLocale(getActivity(),
                        R.string.fragment_dialog_no_location_access_cancel, locale);
            }
            cancelBgrndColor = bundleConfigs.getString("map-popup-button-cancel-background", cancelBgrndColor);
            cancelTextColor = bundleConfigs.getString("map-popup-button-cancel-color", cancelTextColor);
            cancelTextSize = bundleConfigs.getInt("map-popup-button-cancel-size", cancelTextSize);
            buttonEnableText = bundleConfigs.getString("map-popup-button-enable-text");
            if ((buttonEnableText == null) && (locale != null)){
                buttonEnableText = StringsUtil.getStringByLocale(getActivity(),
                        R.string.fragment_dialog_no_location_access_enable, locale);
            }
            enableBgrndColor = bundleConfigs.getString("map-popup-button-enable-background", enableBgrndColor);
            enableTextColor = bundleConfigs.getString("map-popup-button-enable-color", enableTextColor);
            enableTextSize = bundleConfigs.getInt("map-popup-button-enable-size", enableTextSize);
            popupNeedAccessToLocationText = bundleConfigs.getString("map-popup-need-access-to-loc-text");
            if ((popupNeedAccessToLocationText == null) && (locale != null)){
                popupNeedAccessToLocationText = StringsUtil.getStringByLocale(getActivity(),
                        R.string.fragment_dialog_no_location_access_text, locale);
            }
            popupNoLocationAccessText = bundleConfigs.getString("map-popup-loc-access-disabled-text");
            if ((popupNoLocationAccessText == null) && (locale != null)){
                popupNoLocationAccessText = StringsUtil.getStringByLocale(getActivity(),
                        R.string.fragment_dialog_no_location_access_title, locale);
            }
        }
        if (profileId == null){
            profileId = getString(R.string.app_name);
        }

        LinearLayout wrapperTitle = view.findViewById(R.id.fragment_dialog_no_location_access_title_wrapper);
        // Color.parseColor throws IllegalArgumentException for any string it cannot read. Every
        // configured color must therefore be in #RRGGBB or #AARRGGBB form, or be a color name it
        // supports.
        wrapperTitle.setBackgroundColor(Color.parseColor(titleBgrndColor));
        TextView popupTitle = view.findViewById(R.id.fragment_dialog_no_location_access_title);
        // COMPLEX_UNIT_DIP scales with screen density, so a size of 22 means 22
        // density-independent pixels.
        popupTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
        popupTitle.setTextColor(Color.parseColor(titleTextColor));
        popupTitle.setText(popupNoLocationAccessText);

        LinearLayout wrapperContent = view.findViewById(R.id.fragment_dialog_no_location_access_text_wrapper);
        wrapperContent.setBackgroundColor(Color.parseColor(popupBgrndColor));
        TextView popupContent = view.findViewById(R.id.fragment_dialog_no_location_access_text);
        popupContent.setText(popupNeedAccessToLocationText);
        popupContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, popupTextSize);
        popupContent.setTextColor(Color.parseColor(popupTextColor));

        LinearLayout lineHor = view.findViewById(R.id.fragment_dialog_no_location_horizontal_line);
        lineHor.setBackgroundColor(Color.parseColor(lineHorizontalColor));

        LinearLayout lineVer = view.findViewById(R.id.fragment_dialog_no_location_vertical_line);
        lineVer.setBackgroundColor(Color.parseColor(lineVerticalColor));

        Button buttonCancel = view.findViewById(R.id.fragment_dialog_no_location_access_cancel);
        StateListDrawable stateBacCancel = new StateListDrawable();
        // The pressed state is added before WILD_CARD because StateListDrawable uses the first
        // matching entry. In the reverse order the wildcard would match every state and the
        // pressed gray would never show.
        stateBacCancel.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(BACKGROUND_PRESSED_COLOR)));
        stateBacCancel.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(cancelBgrndColor)));
        // Replaces any background the layout gave the button, including its default pressed
        // feedback.
        buttonCancel.setBackgroundDrawable(stateBacCancel);
        buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, cancelTextSize);
        buttonCancel.setTextColor(Color.parseColor(cancelTextColor));
        buttonCancel.setText(buttonCancelText);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() goes through the dialog's cancel path, which DialogFragment's onCancel
                // sees; no listener method is called for Cancel.
                getDialog().cancel();
            }
        });

        Button buttonEnable = view.findViewById(R.id.fragment_dialog_no_location_access_enable);
        StateListDrawable stateBacEnable = new StateListDrawable();
        stateBacEnable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor(BACKGROUND_PRESSED_COLOR)));
        stateBacEnable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.parseColor(enableBgrndColor)));
        buttonEnable.setBackgroundDrawable(stateBacEnable);
        buttonEnable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, enableTextSize);
        buttonEnable.setTextColor(Color.parseColor(enableTextColor));
        buttonEnable.setText(buttonEnableText);
        buttonEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is cancelled first and the host is notified after it, so onEnable
                // runs with the dialog already closed.
                getDialog().cancel();
                listener.onEnable();
            }
        });
    }
}
