/*
 * Offers to buy an element, its show, or one of the two chosen by radio button, and opens the
 * chosen purchase URL with an ACTION_VIEW intent. Callers go through setInfo, which wraps each
 * element in a parcelable Info snapshot of price, currency, URL and kind. These snapshots drive
 * both the visible text and getUrl. They are also saved to the instance-state bundle along with
 * the message, so a restore rebuilds the same layout. When both options exist, a radio group with
 * the show preselected is shown; otherwise a single text line is shown.
 */
package com.zenveria.android.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zenveria.android.Zenveria;
import com.zenveria.android.R;
import com.zenveria.android.pieces.AbstractConsumableElement;
import com.zenveria.android.pieces.AbstractDocumentEpisode;
import com.zenveria.android.pieces.Episode;
import com.zenveria.android.pieces.Show;

/**
 * Presents two purchasing options, for Show and Episode, if both are available
 */
class DialogMustPurchase extends Dialog implements View.OnClickListener {
    /**
     * setMessage is the only writer; the field exists so the text can be saved and restored.
     */
    private String message;
    /**
     * Null when that option is not offered; which of this field and showToPurchase is non-null
     * decides the layout setInfo shows and the URL getUrl returns.
     */
    private Info elementToPurchase;
    private Info showToPurchase;
    /**
     * Snapshot of what is needed to display and open one purchase, so the dialog keeps no
     * reference to the element itself and can put its state into a Bundle.
     */
    static class Info implements Parcelable {
        static final int SHOW = 1;
        static final int EPISODE = 2;
        static final int DOCUMENT = 3;

        final String price;
        final String currency;
        final String purchaseUrl;
        final int type;

        /**
         * Episode is tested before Show; anything that is neither becomes DOCUMENT.
         */
        public Info(AbstractConsumableElement element) {
            this.price = element.getPrice();
            this.currency = element.getCurrency();
            this.purchaseUrl = element.getPurchaseUrl();
            if (element instanceof Episode) {
                type = EPISODE;
            } else if (element instanceof Show) {
                type = SHOW;
            } else {
                type = DOCUMENT;
            }
        }

        /**
         * Reads the fields in the same order writeToParcel writes them (price, currency,
         * purchaseUrl, type); changing one order without the other scrambles restored state.
         */
        public Info(Parcel in) {
            this.price = in.readString();
            this.currency = in.readString();
            this.purchaseUrl = in.readString();
            this.type = in.readInt();
        }

        public int describeContents() {
            return 0;
        }
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(price);
            dest.writeString(currency);
            dest.writeString(purchaseUrl);
            dest.writeInt(type);
        }
        /**
         * Bundle.getParcelable uses this CREATOR to rebuild Info during onRestoreInstanceState.
         */
        public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
            public Info createFromParcel(Parcel in) {
                return new Info(in);
            }
            public Info[] newArray(int size) {
                return new Info[size];
            }
        };
    }

    /**
     * Each template holds an "XXX" placeholder that generateText replaces with the price and
     * currency.
     */
    private final String buyEpisodeTemplate;
    private final String buyShowTemplate;
    private final String buyDocumentTemplate;
    private String buyString;

    private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    private static final String EXTRA_ELEMENT = "EXTRA_ELEMENT";
    private static final String EXTRA_SHOW = "EXTRA_SHOW";

    public DialogMustPurchase(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase_dialog);

        Resources resources = getContext().getResources();
        buyEpisodeTemplate = resources.getString(R.string.ca_buy_episode);
        buyShowTemplate = resources.getString(R.string.ca_buy_show);
        buyDocumentTemplate = resources.getString(R.string.ca_buy_document);

        this.findViewById(R.id.buy).setOnClickListener(this);
        this.findViewById(R.id.no_thanks).setOnClickListener(this);

        // The trailing space separates the buy word from the template text that generateText
        // appends.
        buyString = resources.getString(R.string.ca_buy) + " ";
    }

    /**
     * A null argument stays null, so the other overload can tell which options are offered.
     */
    void setInfo(AbstractDocumentEpisode elementToPurchase, Show showToPurchase) {
        setInfo(elementToPurchase != null ? new Info(elementToPurchase) : null,
                showToPurchase != null ? new Info(showToPurchase) : null);
    }

    void setInfo(Info elementToPurchase, Info showToPurchase) {
        this.showToPurchase = showToPurchase;
        this.elementToPurchase = elementToPurchase;
        // With both options, the radio group replaces the single line, and the show option is
        // checked by default.
        if (elementToPurchase != null && showToPurchase != null) {
            findViewById(R.id.one_option).setVisibility(View.GONE);
            findViewById(R.id.radio_group).setVisibility(View.VISIBLE);
            RadioButton buyElement = (RadioButton) findViewById(R.id.rb_buy_element);
            RadioButton buyShow = (RadioButton) findViewById(R.id.rb_buy_show);
            buyShow.setChecked(true);
            buyElement.setText(generateText(elementToPurchase));
            buyShow.setText(generateText(showToPurchase));
        } else {
            // With one option, the element is shown if present; otherwise the show is shown.
            findViewById(R.id.radio_group).setVisibility(View.GONE);
            TextView textView = (TextView) findViewById(R.id.one_option);
            textView.setVisibility(View.VISIBLE);
            if (elementToPurchase != null) {
                textView.setText(generateText(elementToPurchase));
            } else {
                textView.setText(generateText(showToPurchase));
            }
        }
    }

    /**
     * For example, an EPISODE with price "1.99" and currency "USD" gives buyString followed by the
     * episode template with every "XXX" replaced by "1.99 USD".
     */
    String generateText(Info element) {
        String template;
        if (element.type == Info.EPISODE) {
            template = buyEpisodeTemplate;
        } else if (element.type == Info.SHOW) {
            template = buyShowTemplate;
        } else {
            template = buyDocumentTemplate;
        }
        return buyString + template.replace("XXX", element.price + " " + element.currency);
    }

    /**
     * Overridden to add dialog text to instance state bundle
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Info is Parcelable, so the snapshots go straight into the bundle, including null for an
        // absent option.
        bundle.putParcelable(EXTRA_ELEMENT, elementToPurchase);
        bundle.putParcelable(EXTRA_SHOW, showToPurchase);
        bundle.putString(EXTRA_MESSAGE, message);
        return bundle;
    }

    /**
     * Overridden to restore the dialog text
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after super restores the view state, and setInfo checks the show radio button
        // again, so after a restore the show option is the one selected.
        setInfo((Info) savedInstanceState.getParcelable(EXTRA_ELEMENT),
                (Info) savedInstanceState.getParcelable(EXTRA_SHOW));
        setMessage(savedInstanceState.getString(EXTRA_MESSAGE));
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // There is no break here: after starting the viewer, or after the error toast, control
            // falls into the no_thanks case, so Buy also dismisses the dialog.
            case R.id.buy:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getUrl()));
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // this should never happen on an Android phone, but we'll
                    // handle it
                    // just in case.
                    Zenveria.error(getContext().getString(R.string.err_unknowntype));
                    Toast.makeText(getContext(), R.string.err_unknowntype, Toast.LENGTH_SHORT)
                            .show();
                }
            case R.id.no_thanks:
                dismiss();
        }
    }

    /**
     * With both options, the checked radio button decides, and any id other than rb_buy_element
     * selects the show's URL. With one option, the element's URL is returned if the element is
     * present; otherwise the show's URL is returned.
     */
    private String getUrl() {
        if (elementToPurchase != null && showToPurchase != null) {
            RadioGroup group = (RadioGroup) findViewById(R.id.radio_group);
            return (group.getCheckedRadioButtonId() == R.id.rb_buy_element ? elementToPurchase.purchaseUrl
                    : showToPurchase.purchaseUrl);
        }
        return (elementToPurchase != null ? elementToPurchase.purchaseUrl
                : showToPurchase.purchaseUrl);
    }

    public void setMessage(String message) {
        this.message = message;
        TextView text = (TextView) findViewById(R.id.message);
        text.setText(message);
    }

    /**
     * Convenience method. Parses the Episode to find the appropriate Show and Episode and then
     * calls <code>setInfo(AbstractDocumentEpisode, Show)</code>.
     */
    public void setInfo(Episode mustPurchaseEpisode) {
        // A null episode or a missing ppvModel returns early and leaves the dialog's contents
        // unchanged.
        if (mustPurchaseEpisode == null) {
            return;
        }
        String ppvModel = mustPurchaseEpisode.ppvModel;
        if (ppvModel == null) {
            return;
        }
        Show show = null;
        Episode episode = null;
        // ppvModel is matched by substring: "Show" looks the show up in the database, and
        // "Episode" offers the episode itself. A value containing both, such as "ShowEpisode",
        // offers both options and so shows the radio group.
        if (ppvModel.contains("Show")) {
            show = Zenveria.databaseManager.getShowForItem(mustPurchaseEpisode);
        }
        if (ppvModel.contains("Episode")) {
            episode = mustPurchaseEpisode;
        }
        setInfo(episode, show);
    }
}
