/*
 * Shows a settings panel as a dialog pinned to the top of the screen, full width and as tall as
 * its content, with a back button and a text-settings button. onCreate picks the style and builds
 * the one click listener before onCreateView inflates the layout and wires both buttons to it.
 * onCreateView also sets the window's size, position and animation. onStart then sets the dim
 * behind the dialog each time it is shown. The back button only closes the panel; the other button
 * opens SupportActivity and then closes it.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

public class DialogFragmentSetting extends DialogFragment {
    private ImageButton btnGoBack_;
    private ImageButton btnSettingInText_;

    private SettingClickListener settingClickListener_;

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built, or the fullscreen theme would
        // not apply.
        setStyle(DialogFragment.STYLE_NORMAL,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        settingClickListener_ = new SettingClickListener();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_fragment_setting,container);
        btnGoBack_ = (ImageButton)root.findViewById(R.id.id_goback);
        btnSettingInText_ = (ImageButton)root.findViewById(R.id.id_setting_in_text);
        btnGoBack_.setOnClickListener(settingClickListener_);
        btnSettingInText_.setOnClickListener(settingClickListener_);
        // getDialog() already returns the built dialog at this point, so its window can be changed
        // before the view is returned.
        setDialogProperty();
        return root;
    }

    void setDialogProperty(){
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams wp = window.getAttributes();
        // Full width, content height and top gravity together make a strip across the top of the
        // screen rather than a centred box.
        wp.width = ViewGroup.LayoutParams.FILL_PARENT;
        wp.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wp);
        window.setGravity(Gravity.TOP);
        window.setWindowAnimations(R.style.ThemeDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Done after super.onStart() so it applies once the dialog is shown: the screen behind is
        // darkened by 0.4, and the dialog itself stays fully opaque.
        params.dimAmount = 0.4f;
        params.alpha = 1.0f;
        window.setAttributes(params);
    }

    private class SettingClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.id_goback:
                    dismiss();
                    break;
                case R.id.id_setting_in_text:
                    // The activity is started before dismiss() so the launch still runs from the
                    // attached host activity.
                    Intent intent = new Intent(getActivity(),SupportActivity.class);
                    startActivity(intent);
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

}
