/*
 * Shows a confirm/cancel dialog built from a caller-chosen layout and reports the choice to the
 * hosting activity. newInstance stores the layout resource id in the fragment arguments, onCreate
 * reads it back, and onCreateDialog inflates that layout and wires both buttons to one shared
 * listener. A click yields 1 for the OK button or 0 otherwise, reaches the activity only when it
 * implements DelegateQueryResult, and then dismisses the dialog.
 */
package cn.com.milania.magnitycx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class QueryDialogFragment extends DialogFragment {
    private static final String RESID = "resid";
    private int resId_;
    private MagOnClickListener magOnClickListener_;

    /**
     * The id is kept in the arguments bundle rather than only a field, so it is restored when the
     * system recreates the fragment.
     */
    public static QueryDialogFragment newInstance(int resId) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESID, resId);

        QueryDialogFragment dlg = new QueryDialogFragment();
        dlg.setArguments(bundle);

        return dlg;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            resId_ = bundle.getInt(RESID);
        }

        magOnClickListener_ = new MagOnClickListener();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout must contain views with ids id_btn_cancel and id_btn_ok; otherwise
        // findViewById returns null and the next lines throw.
        View view = inflater.inflate(resId_, null);

        Button btnCancel = view.findViewById(R.id.id_btn_cancel);
        Button btnOk = view.findViewById(R.id.id_btn_ok);
        btnCancel.setOnClickListener(magOnClickListener_);
        btnOk.setOnClickListener(magOnClickListener_);

        builder.setView(view);

        return builder.create();
    }

    private class MagOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks from any other view fall through the default case and report 0, the same as
            // cancel.
            int result = 0;

            switch (view.getId()) {
                case R.id.id_btn_ok: {
                    result = 1;
                    break;
                }

                case R.id.id_btn_cancel: {
                    result = 0;
                    break;
                }
                default: break;
            }

            if (getActivity() instanceof DelegateQueryResult) {
                ((DelegateQueryResult)getActivity()).onQueryResult(result);
            }

            QueryDialogFragment.this.dismiss();
        }
    }

    public interface DelegateQueryResult {
        void onQueryResult(int result);
    }
}
