/*
 * Shows a media file's details in an alert dialog built from a custom layout, with an OK button
 * that dismisses it. newInstance stores the string list in the fragment arguments, onCreate reads
 * it back, and onCreateDialog walks it by position, filling each labelled row through
 * fillCategory. The list order is a video flag, then name, time, size, duration, resolution and
 * path.
 */
package cn.com.milania.magnitycx;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.milania.magnitycx.log.Logging;

import java.util.ArrayList;

public class DialogFragmentMediaInfo extends DialogFragment {
  /**
   * Argument key for the info list; newInstance and onCreate must use the same key.
   */
  private static final String MEDIAFILEINFO = "mediaFileInfo";
  private ArrayList<String> mediaInfos_;

  private MagOnClickListener magOnClickListener_;

  public static DialogFragmentMediaInfo newInstance(ArrayList<String> info) {
    Bundle bundle = new Bundle();
    bundle.putStringArrayList(MEDIAFILEINFO, info);
    DialogFragmentMediaInfo dlg = new DialogFragmentMediaInfo();
    dlg.setArguments(bundle);
    return (dlg);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    if (bundle != null) {
      mediaInfos_ = bundle.getStringArrayList(MEDIAFILEINFO);
    }

    magOnClickListener_ = new MagOnClickListener();
  }

  @SuppressLint("InflateParams")
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View v = inflater.inflate(R.layout.dialog_fragment_media_info, null);

// Set the event listener
    Button btnOk = (Button
        ) v.findViewById(R.id.id_btn_ok);
    btnOk.setOnClickListener(magOnClickListener_);

// Fill the parameters
    try {
      // Position 0 holds a number where any nonzero value means video, so "1" shows the duration
      // row and "0" hides it.
      int index = 0;
      boolean isVideo = Integer.parseInt(mediaInfos_.get(index++)) != 0;

      fillCategory(v, R.id.id_media_info_name, R.string.mediaInfoName, mediaInfos_.get(index++));
      fillCategory(v, R.id.id_media_info_time, R.string.mediaInfoTime, mediaInfos_.get(index++));
      fillCategory(v, R.id.id_media_info_size, R.string.mediaInfoSize, mediaInfos_.get(index++));

      if (isVideo) {
        fillCategory(v, R.id.id_media_info_duration, R.string.mediaInfoDuration, mediaInfos_.get(index++));
      } else {
        v.findViewById(R.id.id_media_info_duration).setVisibility(View.GONE);
        // Skips the duration slot so that resolution and path are still read from positions 5 and
        // 6. For non-video files the list therefore keeps a placeholder in that slot.
        index++;
      }

      fillCategory(v, R.id.id_media_info_resolution, R.string.mediaInfoResolution, mediaInfos_.get(index++));
      fillCategory(v, R.id.id_media_info_path, R.string.mediaInfoPath, mediaInfos_.get(index++));
    } catch (Exception e) {
      Logging.trace("Fail to get media info");
    }

    builder.setView(v);
    return (builder.create());
  }

  /**
   * Each row is an included layout with a left caption view and a right value view; rootId selects
   * which row to fill.
   */
  private void fillCategory(View v, int rootId, int captionId, String content) {
    View rootView = v.findViewById(rootId);
    TextView tvCaption = (TextView
        ) rootView.findViewById(R.id.id_text_item_left);
    tvCaption.setText(captionId);
    TextView tvText = (TextView
        ) rootView.findViewById(R.id.id_text_item_right);
    tvText.setText(content);
  }

  private class MagOnClickListener implements View.OnClickListener {

    public MagOnClickListener() {
      super();
    }

    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.id_btn_ok:
          dismiss();
          break;
      }
    }

  }
}
