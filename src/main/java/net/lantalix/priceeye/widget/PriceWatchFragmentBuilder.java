/*
 * Builds a report dialog through the base dialog builder, adding a price watch and report text to
 * the argument bundle the base class prepares. The setters return the builder so calls can chain,
 * and both must run before prepareArguments. Otherwise that key holds null.
 */
package net.lantalix.priceeye.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import simpledialog.SimpleDialogBuilder;

import net.lantalix.priceeye.obj.PriceWatch;

public class PriceWatchFragmentBuilder extends SimpleDialogBuilder {
    private PriceWatch priceWatch;
    private String reportInfo;

    protected PriceWatchFragmentBuilder(Context context,
                                          FragmentManager fragmentManager) {
        super(context, fragmentManager, ReportDialogFragment.class);
    }

    public PriceWatchFragmentBuilder setPriceWatch(PriceWatch priceWatch) {
        this.priceWatch=priceWatch;
        return this;
    }

    @Override
    protected Bundle prepareArguments() {
        // The base arguments are extended, not replaced, so the shared dialog settings stay in the
        // bundle.
        Bundle args= super.prepareArguments();

        args.putParcelable(ReportDialogFragment.ARG_PRICE_WATCH, priceWatch);
        args.putString(ReportDialogFragment.ARG_REPORT_INFO, reportInfo);
        return(args);
    }

    public PriceWatchFragmentBuilder setReportInfo(String reportInfo) {
        this.reportInfo=reportInfo;
        return this;
    }
}
