/*
 * Shows the help screen with two rows, product information and about, and forwards taps on them to
 * the host activity's showHelp or showAbout.
 */
package cn.com.milania.magnitycx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * {@link android.support.v4.app.Fragment} 实现保修支持界面。
 */
public class FragmentSupport extends Fragment {
    private SupportClickListener supportClickListener_; // 点击事件

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportClickListener_ = new SupportClickListener();
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, null);

        // Both rows use the same item layout, so each row is found by its own id and then filled
        // through its id_icon and id_text children.
        View view = rootView.findViewById(R.id.id_product);
        view.setOnClickListener(supportClickListener_);
        ((ImageView) view.findViewById(R.id.id_icon)).setImageResource(R.mipmap.help);
        ((TextView) view.findViewById(R.id.id_text)).setText(R.string.labelProductInfo);

        view = rootView.findViewById(R.id.id_about);
        view.setOnClickListener(supportClickListener_);
        ((ImageView) view.findViewById(R.id.id_icon)).setImageResource(R.mipmap.about);
        ((TextView) view.findViewById(R.id.id_text)).setText(R.string.labelAbout);

        return rootView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.labelHelp);
    }

    // ====================================== Support OnClickListener ======================================
    private class SupportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The host must be a SupportActivity; with any other activity the cast below throws a
            // ClassCastException.
            switch (v.getId()) {
                case R.id.id_product:
                    ((SupportActivity)getActivity()).showHelp();
                    break;
                case R.id.id_about:
                    ((SupportActivity)getActivity()).showAbout();
                    break;
            }
        }
    }
}
