package net.lantalix.priceeye.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import simpledialog.SimpleDialogFragment;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.obj.PriceWatch;

/**
 * The message, a text field prefilled with the report info, a clear button, and the caller's
 * Send (positive) and Cancel (negative) buttons, answered like any button.
 */
public class ReportDialogFragment extends SimpleDialogFragment {

    public static final String ARG_PRICE_WATCH = "pricewatch";
    public static final String ARG_REPORT_INFO = "query";

    EditText textField;
    // The request code, which ClearClickListener answers with.
    int requestCode;

    public static PriceWatchFragmentBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new PriceWatchFragmentBuilder(context, fragmentManager);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestCode = getRequestCode();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, CharSequence message) {
        View view = inflater.inflate(R.layout.dialog_report, null);
        ((TextView) view.findViewById(R.id.dialog_tx_message)).setText(message);
        textField = (EditText) view.findViewById(R.id.dialog_et_report);
        textField.setText(getArguments().getString(ARG_REPORT_INFO));
        view.findViewById(R.id.dialog_ibn_clear).setOnClickListener(new ClearClickListener(this));
        return view;
    }

    /** Send also posts the watch and the text to the report server, off the main thread. */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            PriceWatch priceWatch = getArguments().getParcelable(ARG_PRICE_WATCH);
            new ReportSendThread(getActivity(), priceWatch, getReportInfo()).start();
        }
        super.onClick(dialog, which);
    }

    public String getReportInfo() {
        if (textField == null) {
            return getArguments().getString(ARG_REPORT_INFO);
        }
        return textField.getText().toString();
    }
}
