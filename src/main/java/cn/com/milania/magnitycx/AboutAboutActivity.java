/*
 * Shows an About screen that fills labelled rows with the device's product type, the app's version
 * name, a rights string, firmware and hardware versions and a company link, and lets the user
 * long-press a barcode image to decode it. Device rows are filled from
 * MagApplication.magParameter.basePara1 only while UsbConnection reports a connection; otherwise
 * they are blank. The barcode image is registered for a context menu in onCreate and unregistered
 * in onDestroy. Choosing the menu entry reports an event through StatService, decodes the image
 * with ZXing's QR reader and opens StoreActivity with the decoded text. onPause and onPostResume
 * pair StatService session calls.
 */
package cn.com.milania.magnitycx;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.milania.magnitycx.sdk.UsbConnection;
import cn.com.milania.magnitycx.sdk.MagParameter;

import com.baidu.mobstat.StatService;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;

public class AboutAboutActivity extends AppCompatActivity {
	/**
	 * Set to null when the package manager cannot find this app's own package, in which case the
	 * software version row is left unset.
	 */
	private PackageInfo packInfo_;

	private ImageView imageView_;
	
	private TextView tvProductTypeCaption_;
	private TextView tvProductType_;
	
	private TextView tvSWVersionCaption_;
	private TextView tvSWVersion_;

	private TextView tvRightCaption_;
	private TextView tvRight_;

	private TextView tvFWVersionCaption_;
	private TextView tvFWVersion_;

	private TextView tvHWVersionCaption_;
	private TextView tvHWVersion_;

	private TextView tvCompanyCaption_;
	private TextView tvCompany_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_about);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.settingsAboutAbout);


		PackageManager packageManager = getPackageManager();
		try {
			packInfo_ = packageManager.getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			packInfo_ = null;
		}

// Product type
		tvProductTypeCaption_ = (TextView)findViewById(R.id.id_text1);
		tvProductTypeCaption_.setText(R.string.productType);
	    tvProductType_ = (TextView)findViewById(R.id.id_text2);
        // devType is read only while connected, because these parameters describe the attached
        // device. A type that this switch does not list gets an empty label, the same as a
        // disconnected device.
        if (UsbConnection.getInstance().isConnected()) {
            switch (MagApplication.magParameter.basePara1.devType) {
                case MagParameter.TYPE_C1:
                    tvProductType_.setText(R.string.c1);
                    break;
	            case MagParameter.TYPE_C3:
		            tvProductType_.setText(R.string.c3);
		            break;
	            case MagParameter.TYPE_C3P:
		            tvProductType_.setText(R.string.c3p);
		            break;
                case MagParameter.TYPE_160CORE:
                    tvProductType_.setText(R.string.core160);
                    break;
	            case MagParameter.TYPE_C1Pro:
		            tvProductType_.setText(R.string.c1pro);
		            break;
	            case MagParameter.TYPE_C1ProLite:
		            tvProductType_.setText(R.string.c1prolite);
		            break;
                default:
                    tvProductType_.setText("");
                    break;
            }
        }
		else {
			tvProductType_.setText("");
		}

// SW version
		View view = findViewById(R.id.id_swVersion);
	    tvSWVersionCaption_ = (TextView)view.findViewById(R.id.id_text1);
	    tvSWVersionCaption_.setText(R.string.swVersion);
	    tvSWVersion_ = (TextView)view.findViewById(R.id.id_text2);
		if (packInfo_ != null) {
			tvSWVersion_.setText(packInfo_.versionName);
		}

// Right
	    view = findViewById(R.id.id_right);
	    tvRightCaption_ = (TextView)view.findViewById(R.id.id_text1);
	    tvRightCaption_.setText(R.string.right);
	    tvRight_ = (TextView)view.findViewById(R.id.id_text2);
	    tvRight_.setText(R.string.juge);

// FW version
		view = findViewById(R.id.id_fwVersion);
	    tvFWVersionCaption_ = (TextView)view.findViewById(R.id.id_text1);
	    tvFWVersionCaption_.setText(R.string.fwVersion);
	    tvFWVersion_ = (TextView)view.findViewById(R.id.id_text2);
		if (UsbConnection.getInstance().isConnected()) {
			// Firmware and hardware versions are shown as plain decimal integers, so a swVersion
			// of 105 displays as "105".
			tvFWVersion_.setText(Integer.toString(MagApplication.magParameter.basePara1.swVersion));
		}
		else {
			tvFWVersion_.setText("");
		}

// HW version 
		view = findViewById(R.id.id_hwVersion);
	    tvHWVersionCaption_ = (TextView)view.findViewById(R.id.id_text1);
	    tvHWVersionCaption_.setText(R.string.hwVersion);
	    tvHWVersion_ = (TextView)view.findViewById(R.id.id_text2);
        if (UsbConnection.getInstance().isConnected()) {
            tvHWVersion_.setText(Integer.toString(MagApplication.magParameter.basePara1.hwVersion));
        }
		else {
			tvHWVersion_.setText("");
		}

// Company 
		view = findViewById(R.id.id_company);
	    tvCompanyCaption_ = (TextView)view.findViewById(R.id.id_text1);
	    tvCompanyCaption_.setText(R.string.company);
		tvCompany_ = (TextView)view.findViewById(R.id.id_text2);
		tvCompany_.setText("http://www.milania.com.cn");
		tvCompany_.setTextColor(Color.rgb(69, 170, 136));
		tvCompany_.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		// The listener is attached to the whole company row, whose id is id_company; that id is
		// what MagClickListener switches on.
		view.setOnClickListener(new MagClickListener());

// Barcode
		imageView_ = (ImageView)findViewById(R.id.id_barcodeView);
		// A long press on the barcode image opens the menu built in onCreateContextMenu.
		registerForContextMenu(imageView_);
	}

	@Override
	protected void onDestroy() {
		// Undoes registerForContextMenu from onCreate, so the image view stops routing long
		// presses to this activity.
		unregisterForContextMenu(imageView_);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds one entry in group 0 with item id 2 and order 1. onContextItemSelected matches on
		// that id to run readBarcode.
		menu.add(0, 2, 1, R.string.menu_read_barcode);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case 1:
				shareOnlineImage(imageView_);
				break;
			case 2:
				// Send event{enter wechat store} to baidu
				StatService.onEvent(getApplicationContext(), "ENTER_WECHAT_STORE",
						"\u8fdb\u5165\u5fae\u5e97");
				readBarcode(imageView_);
				break;
			default:
				break;
		}

		// The superclass result is returned whether or not an entry was handled above.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause is reported to StatService so it pairs with the resume reported in
		// onPostResume.
		StatService.onPause(this);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		StatService.onResume(this);
	}

	/**
	 * Opens the company address in whichever app handles ACTION_VIEW for that URI.
	 */
	private class MagClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.id_company:
					Uri uri = Uri.parse("http://www.milania.com.cn");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					break;
			}
		}
	}

	/**
	 * Writes the displayed bitmap as a full-quality JPEG into a temp folder under the app's
	 * external files directory, then offers it through a share chooser. The file name is fixed, so
	 * each call overwrites the previous file. Any failure while getting the bitmap or writing the
	 * file returns without feedback, including a drawable that is not a BitmapDrawable.
	 */
	private void shareOnlineImage(ImageView v) {
		Drawable draw = v.getDrawable();
		Bitmap bmp = ((BitmapDrawable)draw).getBitmap();
		File file;
		try
		{
			File dir = getExternalFilesDir("temp");
			file = new File(dir, "barcode.jpg");
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		}
		catch (Exception e)
		{
			return;
		}
		
		if (file.exists())
		{
			Intent intent = new Intent(Intent.ACTION_SEND);  
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        intent.setType("image/*");  
	        startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_share_barcode)));
		}
		
	}

	/**
	 * Decodes a QR code from the displayed image. On success it shows a toast with the decoded
	 * text and starts StoreActivity with that text; on a failed decode it shows a failure toast.
	 */
	private void readBarcode(ImageView v) {
		Result rawResult = null;
		
		try
		{
			Drawable draw = v.getDrawable();
			Bitmap bmp = ((BitmapDrawable)draw).getBitmap();
			int bitmapWidth = bmp.getWidth();
			int bitmapHeight = bmp.getHeight();
			// Holds one ARGB int per pixel in row-major order, so a 300x300 bitmap needs 90,000
			// entries. The stride passed to getPixels equals the width, so rows are packed back to
			// back.
			int []pixels = new int[bitmapWidth * bitmapHeight];
			bmp.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

			RGBLuminanceSource source = new RGBLuminanceSource(bitmapWidth, bitmapHeight, pixels);
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
			QRCodeReader reader = new QRCodeReader();

			// Not-found, checksum and format errors only leave rawResult null, which leads to the
			// failure toast below. Any other exception, such as a drawable that is not a bitmap,
			// returns with no toast at all.
			try {
				rawResult = reader.decode(binaryBitmap);
			} catch (NotFoundException e) {
				e.printStackTrace();
			} catch (ChecksumException e) {
				e.printStackTrace();
			} catch (FormatException e) {
				e.printStackTrace();
			}
		}
		catch (Exception e)
		{
			return;
		}
		
		if (rawResult == null) {
			Toast.makeText(this, R.string.tip_barcode_fail, Toast.LENGTH_SHORT).show();
		}
		else {
			// The tip resource is a format pattern that takes the decoded text as its single
			// argument.
			Toast.makeText(this, 
					String.format(getResources().getString(R.string.tip_goto_store), rawResult.getText()), 
					Toast.LENGTH_SHORT).show();
			StoreActivity.actionStart(this, rawResult.getText());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow in the action bar acts like the back key, and the superclass result is
			// still returned afterwards.
			case android.R.id.home:
				super.onBackPressed();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
