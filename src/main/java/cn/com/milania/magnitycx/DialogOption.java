/*
 * Shows a single-choice list of up to five options in an AlertDialog, with a title, an optional
 * tip line and a cancel button. newInstance packs six values into the argument bundle in a fixed
 * order, and onCreate reads them back by that same order. onCreateDialog then fills the layout:
 * each name goes into a row with a selected or unselected icon, and unused rows are hidden.
 * Tapping a row passes the dialog's item id and the row's zero-based position to the delegate,
 * then closes the dialog. Cancel closes it without calling the delegate.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.milania.magnitycx.sdk.DelegateOptionSelected;

import java.util.ArrayList;

public class DialogOption extends DialogFragment {
    private int titleId_;
    private int itemId_;
    private int[] listNames_;
    private int initSel_;
    private DelegateOptionSelected intf_;
    private int tipId_;
    /**
     * Row views in display order; a row's position here is the index reported on click and
     * compared with the initial selection, so no more than five names fit.
     */
    private static final int[] LIST_ITEMS = {
            R.id.id_option_sel1,R.id.id_option_sel2,R.id.id_option_sel3,R.id.id_option_sel4,R.id.id_option_sel5
    };
    private static final String ARGUMENT_LIST = "ARGUMENT_LIST";
    /**
     * The order of the adds below is the contract that onCreate reads back; a tipId of 0 means no
     * tip is shown.
     */
    public static DialogOption newInstance(int titleId,int itemId,int[] listNames,int initSel,DelegateOptionSelected intf,int tipId){
        Bundle bundle = new Bundle();
        ArrayList bundlelist = new ArrayList<>();
        bundlelist.add(titleId);
        bundlelist.add(itemId);
        bundlelist.add(listNames);
        bundlelist.add(initSel);
        bundlelist.add(intf);
        bundlelist.add(tipId);
        bundle.putParcelableArrayList(ARGUMENT_LIST,bundlelist);
        DialogOption dlg = new DialogOption();
        dlg.setArguments(bundle);
        return dlg;
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments every field keeps its zero or null default.
        if(bundle!=null){
            ArrayList list = bundle.getParcelableArrayList(ARGUMENT_LIST);
            // Read back in write order: title, item id, names, initial selection, delegate, tip.
            int index = 0;
            titleId_ = (int)list.get(index++);
            itemId_ = (int)list.get(index++);
            listNames_ = (int[])list.get(index++);
            initSel_ = (int)list.get(index++);
            intf_ = (DelegateOptionSelected)list.get(index++);
            tipId_ = (int)list.get(index++);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Removes the title bar and lets a tap outside the dialog close it; the content itself
        // comes from onCreateDialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_option,null);
        View vIter;
        MagClickListener magClickListener = new MagClickListener();
        int index = 0;
        vIter = v.findViewById(R.id.id_option_title);
        ((TextView)vIter).setText(titleId_);
        // For example, three names with initSel_ 1 fill rows sel1 to sel3, mark only sel2 as
        // selected and leave index at 3.
        for (int id :listNames_) {
            setText_(v,LIST_ITEMS[index],id,(initSel_==index)).setOnClickListener(magClickListener);
            ++index;
        }
        //hide the remaining option items that have no name
        for (int i = index ;i<LIST_ITEMS.length;++i){
            // Continuing that example, rows sel4 and sel5 are set to GONE, so they take no space.
            v.findViewById(LIST_ITEMS[i]).setVisibility(View.GONE);
        }
        // The tip text view is made visible only when a tip string id was given.
        if(tipId_!=0){
            vIter = v.findViewById(R.id.id_text);
            vIter.setVisibility(View.VISIBLE);
            ((TextView)vIter).setText(tipId_);
        }

        View cancel = v.findViewById(R.id.id_btn_cancel);
        cancel.setOnClickListener(magClickListener);
        // The view was inflated with no parent because the AlertDialog hosts it.
        builder.setView(v);
        return builder.create();
    }

    /**
     * Sets the row's label and its selected or unselected icon, then returns the row so the caller
     * can attach the click listener.
     */
    private View setText_(View p, int itemId, int strId, boolean sel) {
        View v = p.findViewById(itemId);
        TextView t = (TextView) v.findViewById(R.id.id_setting_item_text);
        t.setText(strId);
        ImageView icon =(ImageView)v.findViewById(R.id.id_setting_icon);
        if (sel){
            icon.setImageResource(R.mipmap.item_selected);
        }else {
            icon.setImageResource(R.mipmap.item_unselected);
        }
        return v;
    }

    /**
     * Maps each row id to its position, sel1 to 0 through sel5 to 4, which matches the index in
     * LIST_ITEMS and the order of the names.
     */
    private class MagClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id){
                case R.id.id_option_sel1:
                    intf_.onOptionSelected(itemId_,0);
                    dismiss();
                    break;
                case R.id.id_option_sel2:
                    intf_.onOptionSelected(itemId_,1);
                    dismiss();
                    break;
                case R.id.id_option_sel3:
                    intf_.onOptionSelected(itemId_,2);
                    dismiss();
                    break;
                case R.id.id_option_sel4:
                    intf_.onOptionSelected(itemId_,3);
                    dismiss();
                    break;
                case R.id.id_option_sel5:
                    intf_.onOptionSelected(itemId_,4);
                    dismiss();
                    break;
                case R.id.id_btn_cancel:
                    dismiss();
                    break;
            }
        }
    }
}
