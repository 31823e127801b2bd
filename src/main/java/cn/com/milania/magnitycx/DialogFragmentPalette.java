/*
 * Shows a grid of color palette choices in a translucent dialog, highlights the selected one, and
 * applies a new choice to the device. Palette positions 0 to 11 map to item layout ids through
 * mapIndex2Id_, and mapId2Index_ is its exact inverse, so the two maps must be edited together.
 * The chosen index is kept in SharedPreferences under paletteIndex, with a default of 2. That
 * stored index draws the initial highlight and is cleared on each click. A click highlights the
 * new item, sends its index to DeviceController between Lock and Unlock, and then commits it.
 */
package cn.com.milania.magnitycx;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;

import java.util.HashMap;

public class DialogFragmentPalette extends DialogFragment implements View.OnClickListener {
  private View rootView_;
  /**
   * Keys are the palette indices passed to DeviceController.setColorPalette; values are the layout
   * ids of the matching items.
   */
  private HashMap<Object, Object> mapIndex2Id_ = new HashMap<Object, Object>() {{
    put(0, R.id.id_palette_white_hot);
    put(1, R.id.id_palette_black_hot);
    put(2, R.id.id_palette_iron_bow);
    put(3, R.id.id_palette_rain_bow);
    put(4, R.id.id_palette_glow_bow);
    put(5, R.id.id_palette_autumn);
    put(6, R.id.id_palette_winter);
    put(7, R.id.id_palette_hot_metal);
    put(8, R.id.id_palette_jet);
    put(9, R.id.id_palette_red_saturation);
    put(10, R.id.id_palette_high_contrast);
    put(11, R.id.id_palette_ret_hot);
  }};
  private HashMap<Object, Object> mapId2Index_ = new HashMap<Object, Object>() {{
    put(R.id.id_palette_white_hot, 0);
    put(R.id.id_palette_black_hot, 1);
    put(R.id.id_palette_iron_bow, 2);
    put(R.id.id_palette_rain_bow, 3);
    put(R.id.id_palette_glow_bow, 4);
    put(R.id.id_palette_autumn, 5);
    put(R.id.id_palette_winter, 6);
    put(R.id.id_palette_hot_metal, 7);
    put(R.id.id_palette_jet, 8);
    put(R.id.id_palette_red_saturation, 9);
    put(R.id.id_palette_high_contrast, 10);
    put(R.id.id_palette_ret_hot, 11);
  }};

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView_ = inflater.inflate(R.layout.dialog_fragment_palette, container);
    initPalette(rootView_);

    // The dialog has no title, closes when touched outside, and uses the liveBackground color as
    // its background.
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    getDialog().setCanceledOnTouchOutside(true);
    getDialog().getWindow().setBackgroundDrawable(
        new ColorDrawable(getResources().getColor(R.color.liveBackground)));

    return (rootView_);
  }

  @Override
  public void onStart() {
    super.onStart();
    Window window = getDialog().getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // Nothing behind the window is dimmed, and the window itself is drawn at 70 percent opacity.
    params.dimAmount = 0.0f;
    params.alpha = 0.7f;
    window.setAttributes(params);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  private void initPalette(View rootView) {
    fillPalette(rootView, R.id.id_palette_white_hot, R.mipmap.palette_white_hot, R.string.paletteWhiteHot);
    fillPalette(rootView, R.id.id_palette_black_hot, R.mipmap.palette_black_hot, R.string.paletteBlackHot);
    fillPalette(rootView, R.id.id_palette_iron_bow, R.mipmap.palette_iron_bow, R.string.paletteIronBow);
    fillPalette(rootView, R.id.id_palette_rain_bow, R.mipmap.palette_rain_bow, R.string.paletteRainBow);
    fillPalette(rootView, R.id.id_palette_glow_bow, R.mipmap.palette_glow_bow, R.string.paletteGlowBow);
    fillPalette(rootView, R.id.id_palette_autumn, R.mipmap.palette_autumn, R.string.paletteAutumn);
    fillPalette(rootView, R.id.id_palette_winter, R.mipmap.palette_winter, R.string.paletteWinter);
    fillPalette(rootView, R.id.id_palette_hot_metal, R.mipmap.palette_hot_metal, R.string.paletteHotMetal);
    fillPalette(rootView, R.id.id_palette_jet, R.mipmap.palette_jet, R.string.paletteJet);
    fillPalette(rootView, R.id.id_palette_red_saturation, R.mipmap.palette_red_saturation, R.string.paletteRedSaturation);
    fillPalette(rootView, R.id.id_palette_high_contrast, R.mipmap.palette_high_contrast, R.string.paletteHighContrast);
    fillPalette(rootView, R.id.id_palette_ret_hot, R.mipmap.palette_red_hot, R.string.paletteRedhot);
    // Clears item 0 and highlights the stored index. fillPalette has already made every item
    // transparent, so clearing item 0 changes nothing. If the stored index is 0, the
    // clear-then-paint order still leaves it lit.
    updateSelectionUi(0,
      SharedPreferencesManager.getInt("paletteIndex", 2));
  }

  private void fillPalette(View rootView, int layoutId, int imgId, int strId) {
    View v = rootView.findViewById(layoutId);
    // Each item starts unhighlighted; updateSelectionUi later paints the selected one.
    v.setBackgroundColor(Color.TRANSPARENT);

    ImageButton viewer = (ImageButton
        ) v.findViewById(R.id.id_palette_image);
    viewer.setImageResource(imgId);
    // All image buttons share this fragment as their listener and the same id, id_palette_image,
    // so onClick tells them apart by the enclosing item layout.
    viewer.setOnClickListener(this);

    TextView tv = (TextView
        ) v.findViewById(R.id.id_palette_label);
    tv.setText(strId);
  }

  void updateSelectionUi(int formerSelected, int currentSelected) {
    // Clears the former item before painting the current one, so when both indices are equal the
    // item stays highlighted.
    View v = rootView_.findViewById((Integer) mapIndex2Id_.get(formerSelected));
    v.setBackgroundColor(Color.TRANSPARENT);

    v = rootView_.findViewById((Integer) mapIndex2Id_.get(currentSelected));
    // Translucent white highlight
    int highlightColor = 0x3fffffff;
    v.setBackgroundColor(highlightColor);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.id_palette_image:
        // The button sits two levels inside its palette item, so its grandparent carries the item
        // layout id that keys mapId2Index_.
        ViewGroup parent = (ViewGroup) view.getParent().getParent();
        if (parent != null) {
          int selected = (Integer) mapId2Index_.get(parent.getId());
          // The former choice is read from preferences rather than from the views, so it is
          // whatever index was last committed.
          int formerSelected = SharedPreferencesManager.getInt("paletteIndex",
            2);
          updateSelectionUi(formerSelected, selected);

          DeviceController.Lock();
          DeviceController.setColorPalette(selected);
          DeviceController.Unlock();

          // The index is committed only after the device call returns. The next click and the next
          // opening of the dialog then treat it as the current selection.
          SharedPreferencesManager.putIntWithCommit("paletteIndex", selected);
        }
        break;
    }
  }
}
