/*
 * Builds a settings screen whose rows show the values held in the shared
 * MagApplication.magParameter and hides the rows that do not apply to the connected device type.
 * initUi fills every row from the current values and attaches one shared click listener. Tapping a
 * toggle row flips its flag straight away. Tapping a choice row opens a DialogOption that starts
 * on the current index and reports the pick through onOptionSelected. That method routes by row id
 * to an update method, which writes magParameter, commits the value through
 * SharedPreferencesManager and refreshes the row's second text. Some update methods also push the
 * value to DeviceController or post a MsgBus message, and all of them read rootView_, so they rely
 * on onCreateView having run first.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.milania.magnitycx.sdk.DelegateOptionSelected;
import cn.com.milania.magnitycx.sdk.DeviceController;
import cn.com.milania.magnitycx.sdk.ExtPara;
import cn.com.milania.magnitycx.sdk.MsgBus;
import cn.com.milania.magnitycx.sdk.SharedPreferencesManager;
import cn.com.milania.magnitycx.sdk.UsbConnection;
import cn.com.milania.magnitycx.sdk.MagParameter;
import cn.com.milania.magnitycx.sdk.UsbCommunication;

import com.baidu.mobstat.StatService;

/**
 * Settings screen. Each row is built in initUi from the values in MagApplication.magParameter.
 * Taps on plain rows go to SettingClickListener, and choices made in option dialogs come back
 * through onOptionSelected.
 */
public class FragmentSetting extends Fragment implements DelegateOptionSelected {
	/**
	 * Inflated layout, kept so the update methods can find rows again when a dialog answers or a
	 * toggle is tapped after initUi.
	 */
	private View rootView_;
	/**
	 * A single listener serves every clickable row and tells them apart by view id.
	 */
	private SettingClickListener settingClickListener_;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onCreate runs before onCreateView, so the listener already exists when initUi attaches
		// it to the rows.
		settingClickListener_ = new SettingClickListener();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is inflated without a parent; the fragment manager attaches the returned view
		// itself.
		rootView_ = inflater.inflate(R.layout.fragment_setting, null);
		initUi(rootView_);

		return rootView_;
	}

	private void initUi(View rootView) {
		// The device type is read once here and decides which trace, EX, emissivity, fps and
		// moving-cross rows stay visible.
		int devType = MagApplication.magParameter.basePara1.devType;

		// visible related
		setText1_(rootView, R.id.id_setting_subheader_visible, R.string.settingsVisible);
		// If visWndSize matches none of the three constants, the row shows the small label.
		int id = R.string.settingsVisibleSizeSmall;
		switch (MagApplication.magParameter.visWndSize) {
		case MagParameter.VISWND_SMALL:
			id = R.string.settingsVisibleSizeSmall;
			break;
		case MagParameter.VISWND_MEDIUM:
			id = R.string.settingsVisibleSizeMedium;
			break;
		case MagParameter.VISWND_LARGE:
			id = R.string.settingsVisibleSizeLarge;
			break;
		}
		// setTextIcon returns the row view, so the click listener can be chained onto it.
		setTextIcon(rootView, R.id.id_setting_item_visiblesize, R.string.settingsVisibleSize, id, R.mipmap.expand_more)
				  .setOnClickListener(settingClickListener_);

		// max & min temperature & trace
		setText1_(rootView, R.id.id_setting_subheader_maxmintrace, R.string.settingsTempTrace);
		// An unknown maxMinTrace value falls through to the max label. This matches the default in
		// updateTempTraceUi and index 1 in the click listener.
		switch (MagApplication.magParameter.maxMinTrace) {
			case MagParameter.TRACE_NONE:
				id = R.string.settingsNoneTrace;
				break;
			default:
			case MagParameter.TRACE_MAX:
				id = R.string.settingsMaxTrace;
				break;
			case MagParameter.TRACE_MIN:
				id = R.string.settingsMinTrace;
				break;
			case MagParameter.TRACE_MAXMIN:
				id = R.string.settingsMaxMinTrace;
				break;
		}
		setTextIcon(rootView, R.id.id_setting_item_maxmintrace, R.string.settingsTraceTarget, id, R.mipmap.expand_more)
				  .setOnClickListener(settingClickListener_);
		// The trace section depends on the connection. The C1 family and unknown types hide only
		// the ROI row and its two dividers. C3 hides the whole section, and C3P adds the ROI
		// toggle. With no connection the whole section is hidden whatever devType holds.
		if (UsbConnection.getInstance().isConnected()) {
			switch (devType) {
				case MagParameter.TYPE_C1:
				case MagParameter.TYPE_C1Pro:
				case MagParameter.TYPE_C1ProLite:
					// An analytics event is logged each time this screen is built while a
					// C1-family device is connected.
					StatService.onEvent(getContext(), MagParameter.EVENT_C1_ID, MagParameter.EVENT_C1);
					rootView.findViewById(R.id.trace_divider3).setVisibility(View.GONE);
					rootView.findViewById(R.id.trace_divider4).setVisibility(View.GONE);
					rootView.findViewById(R.id.id_setting_item_roitrace).setVisibility(View.GONE);
					break;
				case MagParameter.TYPE_C3:
					StatService.onEvent(getContext(), MagParameter.EVENT_C3_ID, MagParameter.EVENT_C3);
					rootView.findViewById(R.id.trace_divider1).setVisibility(View.GONE);
					rootView.findViewById(R.id.trace_divider2).setVisibility(View.GONE);
					rootView.findViewById(R.id.trace_divider3).setVisibility(View.GONE);
					rootView.findViewById(R.id.trace_divider4).setVisibility(View.GONE);
					rootView.findViewById(R.id.id_setting_subheader_maxmintrace).setVisibility(View.GONE);
					rootView.findViewById(R.id.id_setting_item_maxmintrace).setVisibility(View.GONE);
					rootView.findViewById(R.id.id_setting_item_roitrace).setVisibility(View.GONE);
					break;
				case MagParameter.TYPE_C3P:
					StatService.onEvent(getContext(), MagParameter.EVENT_C3_ID, MagParameter.EVENT_C3);
					// The ROI row has no second text, and its icon shows whether isTraceRoi is on.
					setTextIcon(rootView, R.id.id_setting_item_roitrace, R.string.settingsTraceROI, "", MagApplication.magParameter.isTraceRoi ? R.mipmap.media_selected : R.mipmap.media_unselected)
							  .setOnClickListener(settingClickListener_);
					break;
				default: // other device
					rootView.findViewById(R.id.trace_divider3).setVisibility(View.GONE);
					rootView.findViewById(R.id.trace_divider4).setVisibility(View.GONE);
					rootView.findViewById(R.id.id_setting_item_roitrace).setVisibility(View.GONE);
					break;
			}
		} else {
			rootView.findViewById(R.id.trace_divider1).setVisibility(View.GONE);
			rootView.findViewById(R.id.trace_divider2).setVisibility(View.GONE);
			rootView.findViewById(R.id.trace_divider3).setVisibility(View.GONE);
			rootView.findViewById(R.id.trace_divider4).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_subheader_maxmintrace).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_item_maxmintrace).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_item_roitrace).setVisibility(View.GONE);
		}
		

		// image flip related
		setText1_(rootView, R.id.id_setting_subheader_imageflip, R.string.settingsImageFlip);
		// imageFlip is a bitmask, and each flip row tests only its own bit. A value with both
		// FLIP_HOR and FLIP_VER set shows both rows selected.
		int imageFlip = MagApplication.magParameter.imageFlip;
		setTextIcon(rootView, R.id.id_setting_item_imageHorflip, R.string.settingsImageFlipHor, "", ((imageFlip & MagParameter.FLIP_HOR) != 0) ? R.mipmap.media_selected : R.mipmap.media_unselected)
				  .setOnClickListener(settingClickListener_);
		setTextIcon(rootView, R.id.id_setting_item_imageVerflip, R.string.settingsImageFlipVer, "", ((imageFlip & MagParameter.FLIP_VER) != 0) ? R.mipmap.media_selected : R.mipmap.media_unselected)
				  .setOnClickListener(settingClickListener_);

		// image ex related
		if ((UsbConnection.getInstance().isConnected() && devType == MagParameter.TYPE_C3P) || (devType == MagParameter.TYPE_C3)) {
			// Indices 0 to 4 map, in order, to the five EX labels used by the dialog; any other
			// value shows the first label.
			switch (MagApplication.magParameter.imageEX) {
				case 0:
				default:
					id = R.string.settingsEX1;
					break;
				case 1:
					id = R.string.settingsEX2;
					break;
				case 2:
					id = R.string.settingsEX4;
					break;
				case 3:
					id = R.string.settingsEX8;
					break;
				case 4:
					id = R.string.settingsEX16;
					break;
			}
			setTextIcon(rootView, R.id.id_setting_item_imageEX, R.string.settingsImageEX, id, R.mipmap.expand_more)
					  .setOnClickListener(settingClickListener_);
		} else {
			rootView.findViewById(R.id.id_imageEX_divider).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_item_imageEX).setVisibility(View.GONE);
		}

		// emissivity related
		if (UsbConnection.getInstance().isConnected() && devType == MagParameter.TYPE_C3P) {
			setText1_(rootView, R.id.id_setting_subheader_emissivity, R.string.settingsTemperature);
			// The default case sits before EM_LEVEL1, so an unknown value shows the first
			// emissivity label.
			switch (MagApplication.magParameter.emissivity) {
				default:
				case MagParameter.EM_LEVEL1:
					id = R.string.settingsEM1;
					break;
				case MagParameter.EM_LEVEL2:
					id = R.string.settingsEM2;
					break;
				case MagParameter.EM_LEVEL3:
					id = R.string.settingsEM3;
					break;
				case MagParameter.EM_LEVEL4:
					id = R.string.settingsEM4;
					break;
			}
			setTextIcon(rootView, R.id.id_setting_item_emissivity, R.string.settingsEmissivity, id, R.mipmap.expand_more)
					  .setOnClickListener(settingClickListener_);
		} else {
			rootView.findViewById(R.id.id_emissivity_divider1).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_subheader_emissivity).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_emissivity_divider2).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_item_emissivity).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_emissivity_divider3).setVisibility(View.GONE);
		}

		// fps related
		if (UsbConnection.getInstance().isConnected() && (devType == MagParameter.TYPE_C3 || devType == MagParameter.TYPE_C3P)) {
			setText1_(rootView, R.id.id_setting_subheader_fps, R.string.settingsFps);
			switch (MagApplication.magParameter.fpsMode) {
				default:
				case MagParameter.FPS_HIGH:
					id = R.string.settingsFpsHigh;
					break;
				case MagParameter.FPS_LOW:
					id = R.string.settingsFpsLow;
					break;
			}
			setTextIcon(rootView, R.id.id_setting_item_fps, R.string.settingsFps, id, R.mipmap.expand_more)
					  .setOnClickListener(settingClickListener_);
		} else {
			rootView.findViewById(R.id.id_fps_divider1).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_subheader_fps).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_fps_divider2).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_item_fps).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_fps_divider3).setVisibility(View.GONE);
		}

		// moving cross related
		if (UsbConnection.getInstance().isConnected() && devType == MagParameter.TYPE_C3) {
			setText1_(rootView, R.id.id_setting_subheader_moving_cross, R.string.settingsMovingCross);
			setTextIcon(rootView, R.id.id_setting_item_moving_cross, R.string.settingsMovingCrossOn, "", MagApplication.magParameter.isShowMovingCross ? R.mipmap.media_selected : R.mipmap.media_unselected)
					  .setOnClickListener(settingClickListener_);
		} else {
			rootView.findViewById(R.id.id_moving_cross_divider1).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_subheader_moving_cross).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_moving_cross_divider2).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_setting_item_moving_cross).setVisibility(View.GONE);
			rootView.findViewById(R.id.id_moving_cross_divider3).setVisibility(View.GONE);
		}

		// about product
		setText1_(rootView, R.id.id_setting_subheader_about, R.string.settingsAbout);
		// The two about rows are always shown and open activities instead of dialogs.
		setTextIcon(rootView, R.id.id_setting_item_aboutProduct, R.string.settingsAboutProduct, "", R.mipmap.expand_more)
				  .setOnClickListener(settingClickListener_);
		setTextIcon(rootView, R.id.id_setting_item_aboutAbout, R.string.settingsAboutAbout, "", R.mipmap.expand_more)
				  .setOnClickListener(settingClickListener_);
	}

	/**
	 * opt is the dialog index in the order small, medium, large. Any other index falls to medium.
	 * The value is stored in memory, committed, and then shown on the row.
	 */
	private void updateVisibleUi(int opt) {
		int id = R.string.settingsVisibleSizeSmall;
		switch (opt) {
		case 0:
			MagApplication.magParameter.visWndSize = MagParameter.VISWND_SMALL;
			SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_VISWNDSIZE, MagParameter.VISWND_SMALL);
			id = R.string.settingsVisibleSizeSmall;
			break;
		case 1:
		default:
			MagApplication.magParameter.visWndSize = MagParameter.VISWND_MEDIUM;
			SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_VISWNDSIZE, MagParameter.VISWND_MEDIUM);
			id = R.string.settingsVisibleSizeMedium;
			break;
		case 2:
			MagApplication.magParameter.visWndSize = MagParameter.VISWND_LARGE;
			SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_VISWNDSIZE, MagParameter.VISWND_LARGE);
			id = R.string.settingsVisibleSizeLarge;
			break;
		}
		View item = rootView_.findViewById(R.id.id_setting_item_visiblesize);
		TextView txtView = (TextView)item.findViewById(R.id.id_setting_item_text2);
		txtView.setText(id);

		// Only in PIP display mode is the static visible-image viewer of FragmentMainCenter set
		// invisible and then visible again, so it ends up VISIBLE.
		if (MagApplication.magParameter.dispMode == MagParameter.DISPMODE_PIP) {
			FragmentMainCenter.imgViewerVisible_.setVisibility(View.INVISIBLE);
			FragmentMainCenter.imgViewerVisible_.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * opt follows the dialog order none, max, min, max-and-min, and an unknown index stores
	 * TRACE_MAX. For example, opt 3 stores TRACE_MAXMIN and shows its label.
	 */
	private void updateTempTraceUi(int opt) {
		int id = R.string.settingsMaxTrace;
		switch (opt) {
		case 0:
			MagApplication.magParameter.maxMinTrace = MagParameter.TRACE_NONE;
			SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_MAXMINTRACE, MagParameter.TRACE_NONE);
			id = R.string.settingsNoneTrace;
			break;
		case 1:
		default:
			MagApplication.magParameter.maxMinTrace = MagParameter.TRACE_MAX;
			SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_MAXMINTRACE, MagParameter.TRACE_MAX);
			id = R.string.settingsMaxTrace;
			break;
		case 2:
			MagApplication.magParameter.maxMinTrace = MagParameter.TRACE_MIN;
			SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_MAXMINTRACE, MagParameter.TRACE_MIN);
			id = R.string.settingsMinTrace;
			break;
		case 3:
			MagApplication.magParameter.maxMinTrace = MagParameter.TRACE_MAXMIN;
			SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_MAXMINTRACE, MagParameter.TRACE_MAXMIN);
			id = R.string.settingsMaxMinTrace;
			break;
		}
		View item = rootView_.findViewById(R.id.id_setting_item_maxmintrace);
		TextView txtView = (TextView)item.findViewById(R.id.id_setting_item_text2);
		txtView.setText(id);
	}

	/**
	 * The label is picked first. The row text, stored value, preference and device are changed
	 * only when DeviceController.isProcessImage() is true; otherwise the pick is dropped and the
	 * row keeps its old text. opt is stored as the raw index, not mapped to a constant.
	 */
	private void updateImageEX(int opt) {
		int id = R.string.settingsEX1;
		switch (opt) {
		case 0:
		default:
			id = R.string.settingsEX1;
			break;
		case 1:
			id = R.string.settingsEX2;
			break;
		case 2:
			id = R.string.settingsEX4;
			break;
		case 3:
			id = R.string.settingsEX8;
			break;
		case 4:
			id = R.string.settingsEX16;
			break;
		}

		if (DeviceController.isProcessImage()) {
			View item = rootView_.findViewById(R.id.id_setting_item_imageEX);
			TextView txtView = (TextView) item.findViewById(R.id.id_setting_item_text2);
			txtView.setText(id);
			MagApplication.magParameter.imageEX = opt;
			SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_EXMODE, opt);
			// EX is centred on the sensor frame using integer halves. A 160 x 120 frame gives 80,
			// 60; an odd width such as 161 also gives 80.
			DeviceController.setEX(opt, MagApplication.magParameter.basePara1.fpaWidth / 2, MagApplication.magParameter.basePara1.fpaHeight / 2);
		}
	}

	/**
	 * The default label is placed before case 0, so any index outside 0 to 3 stores EM_LEVEL1.
	 */
	private void updateEmissivity(int opt) {
		int id = R.string.settingsEM1;
		switch (opt) {
			default:
			case 0:
				MagApplication.magParameter.emissivity = MagParameter.EM_LEVEL1;
				SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_EMISSIVITY, MagParameter.EM_LEVEL1);
				id = R.string.settingsEM1;
				break;
			case 1:
				MagApplication.magParameter.emissivity = MagParameter.EM_LEVEL2;
				SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_EMISSIVITY, MagParameter.EM_LEVEL2);
				id = R.string.settingsEM2;
				break;
			case 2:
				MagApplication.magParameter.emissivity = MagParameter.EM_LEVEL3;
				SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_EMISSIVITY, MagParameter.EM_LEVEL3);
				id = R.string.settingsEM3;
				break;
			case 3:
				MagApplication.magParameter.emissivity = MagParameter.EM_LEVEL4;
				SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_EMISSIVITY, MagParameter.EM_LEVEL4);
				id = R.string.settingsEM4;
				break;
		}

		// Lock and Unlock bracket the read of the ambient temperature and the emissivity write, so
		// both happen inside one locked section. getExtParameter fills param, and its
		// intCurrentEnvTemperature is passed along with the new level.
		DeviceController.Lock();
		ExtPara param = new ExtPara();
		DeviceController.getExtParameter(param);
		DeviceController.setEmissivity(MagApplication.magParameter.emissivity, param.intCurrentEnvTemperature);
		DeviceController.Unlock();

		// The row label is refreshed only after the device call returns.
		View item = rootView_.findViewById(R.id.id_setting_item_emissivity);
		TextView txtView = (TextView) item.findViewById(R.id.id_setting_item_text2);
		txtView.setText(id);
	}

	/**
	 * Index 0 stores FPS_HIGH and index 1 stores FPS_LOW, with any other index treated as 0. The
	 * fps dialog opens on fpsMode used directly as an index, so it starts on the right option only
	 * while those constants equal 0 and 1.
	 */
	private void updateFpsUi(int opt) {
		int id = R.string.settingsFpsHigh;
		switch (opt) {
		default:
		case 0:
			MagApplication.magParameter.fpsMode = MagParameter.FPS_HIGH;
			id = R.string.settingsFpsHigh;
			StatService.onEvent(getContext(), MagParameter.EVENT_FRAME_RATE_HIGH_ID, MagParameter.EVENT_FRAME_RATE_HIGH);
			break;
		case 1:
			MagApplication.magParameter.fpsMode = MagParameter.FPS_LOW;
			id = R.string.settingsFpsLow;
			StatService.onEvent(getContext(), MagParameter.EVENT_FRAME_RATE_LOW_ID, MagParameter.EVENT_FRAME_RATE_LOW);
			break;
		}
		// The preference is written from magParameter after the switch, so it always matches what
		// was stored in memory.
		SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_FPSMODE, MagApplication.magParameter.fpsMode);
		View item = rootView_.findViewById(R.id.id_setting_item_fps);
		TextView txtView = (TextView) item.findViewById(R.id.id_setting_item_text2);
		txtView.setText(id);

		// The new mode is not sent through DeviceController here; posting MSG_SET_BASEPARAMETER on
		// MsgBus passes it on.
		MsgBus.getInstance().postEmptyMsg(UsbCommunication.MSG_SET_BASEPARAMETER);
	}
	

	/**
	 * Each call flips isTraceRoi, commits it and redraws the row icon. The hint toast and the
	 * analytics event occur only when tracing is switched on.
	 */
	private void updateRoiTraceParameter(int itemId, int stringId) {
		boolean isTraceRoi = !MagApplication.magParameter.isTraceRoi;
		MagApplication.magParameter.isTraceRoi = isTraceRoi;
		SharedPreferencesManager.putBooleanWithCommit(MagParameter.KEY_TRACEROI, isTraceRoi);

		setTextIcon(rootView_, itemId, stringId, "", isTraceRoi ? R.mipmap.media_selected : R.mipmap.media_unselected);
		if(isTraceRoi) {
			Toast.makeText(getContext(), R.string.tipTraceRoi, Toast.LENGTH_LONG).show();
			StatService.onEvent(getContext(), MagParameter.EVENT_ROIT_TRACE_ID, MagParameter.EVENT_ROIT_TRACE);
		}
	}

	/**
	 * selected is true when the mode bit was clear, so the bit gets set and the icon shows
	 * selected. With imageFlip 0 and FLIP_HOR the bit becomes set; a second tap clears it. The
	 * other flip bit is never touched.
	 */
	private void updateFlipParameter(int mode, int itemId, int stringId) {
		int oldFlip = MagApplication.magParameter.imageFlip;
		int imageFlip = oldFlip;
		boolean selected = ((oldFlip & mode) == 0);
		if (selected) {
			imageFlip |= mode;
		} else {
			imageFlip &= ~mode;
		}

		MagApplication.magParameter.imageFlip = imageFlip;
		SharedPreferencesManager.putIntWithCommit(MagParameter.KEY_FLIPMODE, imageFlip);
		setTextIcon(rootView_, itemId, stringId, "", selected ? R.mipmap.media_selected : R.mipmap.media_unselected);

		// The get and set both happen under the lock, so the device's other extended fields are
		// read and written back unchanged, with only dwFlip replaced.
		ExtPara param = new ExtPara();
		DeviceController.Lock();
		DeviceController.getExtParameter(param);
		param.dwFlip = imageFlip;
		DeviceController.setExtParameter(param);
		DeviceController.Unlock();
	}

	/**
	 * Only the stored flag and the row icon change; no device call is made here.
	 */
	private void updateMovingCrossValue(int itemId, int stringId) {
		boolean selected = !MagApplication.magParameter.isShowMovingCross;
		MagApplication.magParameter.isShowMovingCross = selected;

		SharedPreferencesManager.putBooleanWithCommit(MagParameter.KEY_SHOWMOVINGCROSS, selected);

		setTextIcon(rootView_, itemId, stringId, "", selected ? R.mipmap.media_selected : R.mipmap.media_unselected);
	}

	/**
	 * Sets only the header text of a row and returns the row.
	 */
	private View setText1_(View rootView, int itemId, int stringId) {
		View item = rootView.findViewById(itemId);
		TextView txtView = (TextView)item.findViewById(R.id.id_setting_item_text);
		txtView.setText(stringId);

		return item;
	}

	/**
	 * Fills both texts from string resources and sets the icon. The String overload below does the
	 * same but takes literal text, and toggle rows pass "" to blank the second line.
	 */
	private View setTextIcon(View rootView, int itemId, int stringId1, int stringId2, int iconId) {
		View item = rootView.findViewById(itemId);
		TextView txtView = (TextView)item.findViewById(R.id.id_setting_item_text);
		txtView.setText(stringId1);

		txtView = (TextView)item.findViewById(R.id.id_setting_item_text2);
		txtView.setText(stringId2);

		ImageView iv = (ImageView)item.findViewById(R.id.id_setting_icon);
		iv.setImageResource(iconId);

		return item;
	}

	private View setTextIcon(View rootView, int itemId, int stringId1, String text, int iconId) {
		View item = rootView.findViewById(itemId);
		TextView txtView = (TextView)item.findViewById(R.id.id_setting_item_text);
		txtView.setText(stringId1);

		txtView = (TextView)item.findViewById(R.id.id_setting_item_text2);
		txtView.setText(text);

		ImageView iv = (ImageView)item.findViewById(R.id.id_setting_icon);
		iv.setImageResource(iconId);

		return item;
	}

	/**
	 * itemId is the row id handed to DialogOption.newInstance, so each dialog's answer reaches the
	 * matching update method, and opt is the chosen index. Toggle rows and the about rows never
	 * arrive here and fall to the empty default.
	 */
	@Override
	public void onOptionSelected(int itemId, int opt) {
		switch (itemId) {
		case R.id.id_setting_item_visiblesize:
			updateVisibleUi(opt);
			break;
		case R.id.id_setting_item_maxmintrace:
			updateTempTraceUi(opt);
			break;
		case R.id.id_setting_item_imageEX:
			updateImageEX(opt);
			break;
		case R.id.id_setting_item_emissivity:
			updateEmissivity(opt);
			break;
		case R.id.id_setting_item_fps:
			updateFpsUi(opt);
			break;
		default:
			break;
		}
	}

	/**
	 * Inner, not static, so it can call the fragment's private update methods and pass
	 * FragmentSetting.this as the dialog's delegate.
	 */
	private class SettingClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.id_setting_item_aboutProduct:
				// intent is declared in this case and reused in the next one, because all cases of
				// a switch share one scope.
				Intent intent = new Intent(getActivity(), AboutProductActivity.class);
				StatService.onEvent(getContext(), MagParameter.EVENT_CLICK_PRODUCT_ID, MagParameter.EVENT_CLICK_PRODUCT);
				startActivity(intent);
				break;
			case R.id.id_setting_item_aboutAbout:
				intent = new Intent(getActivity(), AboutAboutActivity.class);
				StatService.onEvent(getContext(), MagParameter.EVENT_CLICK_ABOUT_ID, MagParameter.EVENT_CLICK_ABOUT);
				startActivity(intent);
				break;
			case R.id.id_setting_item_visiblesize:
				// index is declared here and reused by the later dialog cases. Its analytics
				// events record the value held when the dialog opens, not the one the user then
				// picks.
				int index = 0;
				switch (MagApplication.magParameter.visWndSize) {
				case MagParameter.VISWND_SMALL:
					index = 0;
					StatService.onEvent(getContext(), MagParameter.EVENT_VISWND_SMALL_ID, MagParameter.EVENT_VISWND_SMALL);
					break;
				default:
				case MagParameter.VISWND_MEDIUM:
					index = 1;
					StatService.onEvent(getContext(), MagParameter.EVENT_VISWND_MIDDLE_ID, MagParameter.EVENT_VISWND_MIDDLE);
					break;
				case MagParameter.VISWND_LARGE:
					index = 2;
					StatService.onEvent(getContext(), MagParameter.EVENT_VISWND_LARGE_ID, MagParameter.EVENT_VISWND_LARGE);
					break;
				}

				// The dialog carries the row id and the option labels; their order must match the
				// index mapping in updateVisibleUi.
				DialogFragment dlg = DialogOption.newInstance(R.string.visibleSizeOptionText, R.id.id_setting_item_visiblesize,
						new int[]{R.string.settingsVisibleSizeSmall, R.string.settingsVisibleSizeMedium, R.string.settingsVisibleSizeLarge}, index, FragmentSetting.this, 0);
				dlg.show(getActivity().getSupportFragmentManager(), "dialogOptionVisible");
				break;
			case R.id.id_setting_item_maxmintrace:
				index = 0;
				switch (MagApplication.magParameter.maxMinTrace) {
					case MagParameter.TRACE_NONE:
						index = 0;
						StatService.onEvent(getContext(), MagParameter.EVENT_TRACE_NONE_ID, MagParameter.EVENT_TRACE_NONE);
						break;
					default:
					case MagParameter.TRACE_MAX:
						index = 1;
						StatService.onEvent(getContext(), MagParameter.EVENT_TRACE_MAX_ID, MagParameter.EVENT_TRACE_MAX);
						break;
					case MagParameter.TRACE_MIN:
						index = 2;
						StatService.onEvent(getContext(), MagParameter.EVENT_TRACE_MIN_ID, MagParameter.EVENT_TRACE_MIN);
						break;
					case MagParameter.TRACE_MAXMIN:
						index = 3;
						StatService.onEvent(getContext(), MagParameter.EVENT_TRACE_MAXMIN_ID, MagParameter.EVENT_TRACE_MAXMIN);
						break;
				}

				// The labels follow the order none, max, min, max-and-min expected by
				// updateTempTraceUi.
				dlg = DialogOption.newInstance(R.string.settingsTraceTarget, R.id.id_setting_item_maxmintrace,
						new int[]{R.string.settingsNoneTrace, R.string.settingsMaxTrace, R.string.settingsMinTrace, R.string.settingsMaxMinTrace}, index, FragmentSetting.this, 0);
				dlg.show(getActivity().getSupportFragmentManager(), "dialogOptionMaxMinTrace");
				break;
			case R.id.id_setting_item_roitrace:
				// Toggle rows act at once, with no dialog.
				updateRoiTraceParameter(R.id.id_setting_item_roitrace, R.string.settingsTraceROI);
				break;
			case R.id.id_setting_item_imageHorflip:
				// The flip event is logged on every tap, whether the bit is being set or cleared.
				StatService.onEvent(getContext(), MagParameter.EVENT_FLIP_HORIZONTAL_ID, MagParameter.EVENT_FLIP_HORIZONTAL);
				updateFlipParameter(MagParameter.FLIP_HOR, R.id.id_setting_item_imageHorflip, R.string.settingsImageFlipHor);
				break;
			case R.id.id_setting_item_imageVerflip:
				StatService.onEvent(getContext(), MagParameter.EVENT_FLIP_VERTICAL_ID, MagParameter.EVENT_FLIP_VERTICAL);
				updateFlipParameter(MagParameter.FLIP_VER, R.id.id_setting_item_imageVerflip, R.string.settingsImageFlipVer);
				break;
			case R.id.id_setting_item_imageEX:
				// The starting index comes from DeviceController.getEX(), not from
				// magParameter.imageEX, so the dialog shows the device's current EX setting.
				dlg = DialogOption.newInstance(R.string.settingsImageEX, R.id.id_setting_item_imageEX,
						new int[]{R.string.settingsEX1, R.string.settingsEX2, R.string.settingsEX4, R.string.settingsEX8, R.string.settingsEX16}, DeviceController.getEX(), FragmentSetting.this, 0);
				dlg.show(getActivity().getSupportFragmentManager(), "dialogOptionImageEx");
				break;
			case R.id.id_setting_item_emissivity:
				index = 0;
				switch (MagApplication.magParameter.emissivity) {
					default:
					case MagParameter.EM_LEVEL1:
						index = 0;
						StatService.onEvent(getContext(), MagParameter.EVENT_EMISSIVITY_NONE_ID, MagParameter.EVENT_EMISSIVITY_NONE);
						break;
					case MagParameter.EM_LEVEL2:
						index = 1;
						StatService.onEvent(getContext(), MagParameter.EVENT_EMISSIVITY_DARK_ID, MagParameter.EVENT_EMISSIVITY_DARK);
						break;
					case MagParameter.EM_LEVEL3:
						index = 2;
						StatService.onEvent(getContext(), MagParameter.EVENT_EMISSIVITY_HALF_ID, MagParameter.EVENT_EMISSIVITY_HALF);
						break;
					case MagParameter.EM_LEVEL4:
						index = 3;
						StatService.onEvent(getContext(), MagParameter.EVENT_EMISSIVITY_LIGHT_ID, MagParameter.EVENT_EMISSIVITY_LIGHT);
						break;
				}
				// The label order matches the index mapping in updateEmissivity.
				dlg = DialogOption.newInstance(R.string.settingsEmissivity, R.id.id_setting_item_emissivity,
						new int[]{R.string.settingsEM1, R.string.settingsEM2, R.string.settingsEM3, R.string.settingsEM4}, index, FragmentSetting.this, 0);
				dlg.show(getActivity().getSupportFragmentManager(), "dialogOptionEmissivity");
				break;
			case R.id.id_setting_item_fps:
				// This dialog alone passes a tip string as its last argument; the others pass 0.
				dlg = DialogOption.newInstance(R.string.settingsFps, R.id.id_setting_item_fps,
						new int[]{R.string.settingsFpsHigh, R.string.settingsFpsLow}, MagApplication.magParameter.fpsMode, FragmentSetting.this, R.string.settingsFpsTip);
				dlg.show(getActivity().getSupportFragmentManager(), "dialogOptionFps");
				break;
			case R.id.id_setting_item_moving_cross:
				// The moving-cross toggle only changes stored state and the row icon.
				updateMovingCrossValue(R.id.id_setting_item_moving_cross, R.string.settingsMovingCrossOn);
				break;
			default:
				break;
			}
		}
	}
}
