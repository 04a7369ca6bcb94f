/*
 * Shows the premium-upgrade screen and records an upgrade by writing 1 under PREFKEY_EDITION in
 * the default shared preferences. onCreate starts billing through the base class, then reads the
 * stored edition to choose the detail texts and to hide both buttons once upgraded. The base class
 * later calls back into this class. getSkuDetails shows the price, setPremium runs when the store
 * already holds the premium purchase, and completePurchasePremium runs after a new purchase. Every
 * path that stores the upgrade ends with a dialog whose OK button returns to MainActivity.
 */
package org.vallador.bookmarkapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.vallador.bookmarkapp.billing.util.Inventory;
import org.vallador.bookmarkapp.billing.util.SkuDetails;

public class AboutPremiumActivity extends BillingActivity implements View.OnClickListener {

    private Button buttonUpgrade;
    private Button buttonCancel;
    /**
     * Cached copy of PREFKEY_EDITION: 0 means not upgraded, 1 means premium. It is read in
     * onCreate and again in setPremium.
     */
    private int edition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.msg_upgrade_price));

        // Starts billing setup. When the inventory query finishes, the base class may call
        // getSkuDetails, which looks up R.id.textTPrice in the layout set just below.
        setupBilling();

        setContentView(R.layout.about_premium);
        buttonUpgrade = (Button) findViewById(R.id.buttonUpgrade);
        buttonUpgrade.setOnClickListener(this);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as 0, the not-upgraded state. Any value other than 0 or 1 leaves the
        // layout's own texts and both buttons unchanged.
        edition = sp.getInt("PREFKEY_EDITION", 0);

        TextView textDetail1 = (TextView) findViewById(R.id.textDetail1);
        TextView textDetail2 = (TextView) findViewById(R.id.textDetail2);

        if (edition == 0) {
            textDetail1.setText(R.string.msg_premium_detail1);
            textDetail2.setText(R.string.msg_premium_detail2);
        } else if (edition == 1) {
            buttonUpgrade.setVisibility(View.GONE);
            buttonCancel.setVisibility(View.GONE);
            textDetail1.setText(getString(R.string.msg_premium_detail0)
                    + "\n");
            textDetail2.setText(R.string.msg_premium_detail2);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the clicked view is matched by reference.
        if (v == buttonUpgrade) {
            requestBilling();
        } else if (v == buttonCancel) {
            finish();
        }
    }

    @Override
    protected void completePurchasePremium() {
        upgradePremium();
    }

    @Override
    protected void setPremium() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        edition = sp.getInt("PREFKEY_EDITION", 0);

        if (edition != 1) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.msg_upgrade)
                    .setMessage(R.string.msg_confirm_upgraded)
                    .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            upgradePremium();
                        }
                    })
                    .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            returnMain();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            returnMain();
                        }
                    })
                    .show();
        }
    }

    private void upgradePremium() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("PREFKEY_EDITION", 1);
        // commit writes synchronously, so the new edition is saved before the dialog can lead back
        // to MainActivity.
        editor.commit();

        dialog(R.string.msg_premium_set);
    }

    private void returnMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and closes the activities above
        // it. finish then ends this screen as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Message dialog whose single OK button leads back to MainActivity.
     */
    protected void dialog(int rid) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(getString(rid));
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnMain();
            }
        });
        bld.create().show();
    }

    @Override
    protected void getSkuDetails(Inventory inventory) {
        // The price is shown only to users who have not upgraded. details is null when the
        // inventory holds no details for the premium SKU.
        if (edition != 1) {
            SkuDetails details = inventory.getSkuDetails("premium");
            if (details != null) {
                String price = details.getPrice();
                TextView textPrice = (TextView) findViewById(R.id.textTPrice);
                textPrice.setText(getString(R.string.msg_upgrade_price) + "   " + price);
            }
        }
    }
}
