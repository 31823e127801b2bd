/*
 * Builds the about screen as a column of caption and value rows, each filled from a different
 * source. The software version comes from the app's own package info, which onCreate reads once.
 * The product type and hardware version come from the device parameters and show empty text when
 * no USB connection is open. The company row is turned into a tappable link.
 */
package cn.com.milania.magnitycx;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.milania.magnitycx.sdk.UsbConnection;
import cn.com.milania.magnitycx.sdk.MagParameter;

public class FragmentSupportAbout extends Fragment {
    private AboutClickListener aboutClickListener_; // 点击事件

    private TextView tvProductTypeCaption_;
    private TextView tvProductType_;
    private TextView tvSWVersionCaption_;
    private TextView tvSWVersion_;
    private TextView tvHWVersionCaption_;
    private TextView tvHWVersion_;
    private TextView tvCompanyCaption_;
    private TextView tvCompany_;
    private TextView tvRightCaption_;
    private TextView tvRight_;

    private PackageInfo packInfo_;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aboutClickListener_ = new AboutClickListener();

        PackageManager packageManager = getActivity().getPackageManager();
        try {
            // Looks up this app's own package with no extra flags; if the lookup fails, packInfo_
            // stays null and the version row is not filled.
            packInfo_ = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            packInfo_ = null;
        }
    }


    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated against the container without attaching it, so the layout parameters from the
        // XML apply and the fragment manager adds the view itself.
        View rootView = inflater.inflate(R.layout.fragment_support_about, container, false);

        // Each row is a sub-layout found by its id, with id_text1 holding the caption and id_text2
        // the value.
        View view = rootView.findViewById(R.id.id_productType);
        tvProductTypeCaption_ = (TextView)view.findViewById(R.id.id_text1);
        tvProductTypeCaption_.setText(R.string.productType);
        tvProductType_ = (TextView)view.findViewById(R.id.id_text2);
        // The device type is read only while the USB connection reports connected; otherwise the
        // value is cleared.
        if (UsbConnection.getInstance().isConnected()) {
            // Each known device type maps to its own name string, and an unrecognised type shows
            // empty text.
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

        view = rootView.findViewById(R.id.id_swVersion);
        tvSWVersionCaption_ = (TextView)view.findViewById(R.id.id_text1);
        tvSWVersionCaption_.setText(R.string.swVersion);
        tvSWVersion_ = (TextView)view.findViewById(R.id.id_text2);
        // Without package info the value keeps whatever text the layout gives it.
        if (packInfo_ != null) {
            tvSWVersion_.setText(packInfo_.versionName);
        }

        view = rootView.findViewById(R.id.id_right);
        tvRightCaption_ = (TextView)view.findViewById(R.id.id_text1);
        tvRightCaption_.setText(R.string.right);
        tvRight_ = (TextView)view.findViewById(R.id.id_text2);
        tvRight_.setText(R.string.juge);

        view = rootView.findViewById(R.id.id_hwVersion);
        tvHWVersionCaption_ = (TextView)view.findViewById(R.id.id_text1);
        tvHWVersionCaption_.setText(R.string.hwVersion);
        tvHWVersion_ = (TextView)view.findViewById(R.id.id_text2);
        if (UsbConnection.getInstance().isConnected()) {
            // The hardware version is shown as its plain decimal integer, and only while
            // connected.
            tvHWVersion_.setText(Integer.toString(MagApplication.magParameter.basePara1.hwVersion));
        }
        else {
            tvHWVersion_.setText("");
        }

        view = rootView.findViewById(R.id.id_company);
        tvCompanyCaption_ = (TextView)view.findViewById(R.id.id_text1);
        tvCompanyCaption_.setText(R.string.company);
        tvCompany_ = (TextView)view.findViewById(R.id.id_text2);
        tvCompany_.setText("http://www.company.example");
        // Linkify.ALL together with LinkMovementMethod makes the address in this text clickable
        // and opens it when tapped.
        tvCompany_.setAutoLinkMask(Linkify.ALL);
        tvCompany_.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.labelAbout);
    }


    // ====================================== About OnClickListener ======================================
    private class AboutClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_productType:
                    break;
                case R.id.id_swVersion:
                    break;
            }
        }
    }
}
