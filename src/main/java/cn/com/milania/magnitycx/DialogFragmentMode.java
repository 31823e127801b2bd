/*
 * Shows a full-width panel pinned to the top of the screen, with a go-back button and two mode
 * buttons that share one click listener. onCreate applies a full-screen, no-title theme.
 * onCreateView inflates the layout and then adjusts the dialog window. onStart sets the dim behind
 * the panel once the window is showing.
 */
package cn.com.milania.magnitycx;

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

public class DialogFragmentMode extends DialogFragment {
  private ImageButton btnGoBack_;
  private ImageButton btnModeIr_;
  private ImageButton btnModePip_;

  private ModeClickListener modeClickListener_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(
        DialogFragment.STYLE_NORMAL,
        android.R.style.Theme_Black_NoTitleBar_Fullscreen
    );

    modeClickListener_ = new ModeClickListener();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.dialog_fragment_mode, container);
    btnGoBack_ = (ImageButton
        ) rootView.findViewById(R.id.id_goback);
    btnModeIr_ = (ImageButton
        ) rootView.findViewById(R.id.id_mode_ir);
    btnModePip_ = (ImageButton
        ) rootView.findViewById(R.id.id_mode_pip);

    btnGoBack_.setOnClickListener(modeClickListener_);
    btnModeIr_.setOnClickListener(modeClickListener_);
    btnModePip_.setOnClickListener(modeClickListener_);

    // Called from onCreateView because the dialog already exists at that point but has no content
    // yet, which requestWindowFeature requires.
    setDialogProperty();
    return (rootView);
  }

  private void setDialogProperty() {
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    getDialog().setCanceledOnTouchOutside(true);
    Window window = getDialog().getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // Full width and content height, combined with top gravity, make the window a strip along the
    // top edge. R.style.ThemeDialog supplies its enter and exit animations.
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    window.setAttributes(params);
    window.setGravity(Gravity.TOP);
    window.setWindowAnimations(R.style.ThemeDialog);
  }

  @Override
  public void onStart() {
    super.onStart();
    Window window = getDialog().getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // Set in onStart, after super.onStart has shown the dialog. The screen behind is dimmed by 40
    // percent while the panel itself stays fully opaque.
    params.dimAmount = 0.4f;
    params.alpha = 1.0f;
    window.setAttributes(params);
  }

  private class ModeClickListener implements View.OnClickListener {

    public ModeClickListener() {
      super();
    }

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.id_goback:
          // Dismissing removes both the fragment and its dialog.
          dismiss();
          break;
      }
    }

  }
}
