/*
 * After a half-second delay, checks a saved consent flag and either opens the activity's menu or
 * shows a dialog built from the raw consent text. The dialog's two buttons write the answer into
 * private preferences. Declining also calls the activity's onDestroy, and accepting can open the
 * menu. hasConsent reads the same "GDPR" file and "OKTERMO" key that saveConsent writes, so the
 * check passes only after a YES has been saved.
 */
package doug.nasc.faceline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class ConsentManager
{
    /**
     * Each country appears as both its two- and three-letter code; the list is read only by
     * checkConsent's else-if branch.
     */
    ArrayList<String> euCountryCodes = new ArrayList<>(Arrays.asList("AT", "AUT", "BE", "BEL", "BG", "BGR", "HR", "HRV", "CY", "CYP", "CZ", "CZE", "DK", "DNK", "EE", "EST", "FI", "FIN", "FR", "FRA", "DE", "DEU", "GR", "GRC", "HU", "HUN", "IS", "ISL", "IE", "IRL", "IT", "ITA",
            "LV", "LVA", "LI", "LIE", "LT", "LTU", "LU", "LUX", "MT", "MLT", "NL", "NLD", "NO", "NOR", "PL", "POL", "PT", "PRT", "RO", "ROU", "SK", "SVK", "SI", "SVN", "ES", "ESP", "SE", "SWE", "GB", "GBR"));
    Handler h=new Handler();
    MainActivity activity;
    public ConsentManager(MainActivity pa)
    {
        activity=pa;
    }
    public void checkConsent()
    {
        // The check runs 500 ms later on the looper this Handler was created on.
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                // With nothing saved the flag defaults to false, so a first launch goes down the
                // dialog path.
                if(!hasConsent())
                {
                    // No country is detected, so the consent dialog is always shown
                    String country=null;
                    if(country==null)
                    {
                        showConsentDialog("NO, Leave.", "YES, Continue.", true);
                    }
                    else if (!euCountryCodes.contains(country) && country.length()>=2)
                    {
                        activity.showMenu();
                    }
                    else
                    {
                        showConsentDialog("NO, Leave.", "YES, Continue.", true);
                    }
                }
                else
                {
                    activity.showMenu();
                }
            }
        }, 500);
    }
    /**
     * The two strings become the button labels; showMenu decides whether a YES also opens the
     * menu.
     */
    public void showConsentDialog(String dismissText, String okText, final boolean showMenu)
    {
        try
        {
            InputStream inputReader = activity.getResources().openRawResource(R.raw.consent);
            byte[] bin = new byte[inputReader.available()];
            inputReader.read(bin);
            inputReader.close();
            String term=new String(bin);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle(activity.getString(R.string.app_name));
            // The dialog cannot be dismissed with back or an outside tap, so it closes only
            // through one of its buttons.
            builder.setCancelable(false);
            TextView popupMessage = new TextView(activity);
            popupMessage.setPadding(5, 0, 4, 0);
            popupMessage.setGravity(Gravity.CENTER);
            popupMessage.setText(term);
            SpannableString spannableString = new SpannableString(term);
            // Web URLs in the text become clickable spans; the movement method set below is what
            // lets taps reach them.
            Linkify.addLinks(spannableString, Linkify.WEB_URLS);
            popupMessage.setText(spannableString);
            popupMessage.setMovementMethod(LinkMovementMethod.getInstance()); // allow the hyperlink to be clicked
            builder.setView(popupMessage);
            builder.setNegativeButton(dismissText, new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    // Saving false leaves hasConsent false, so the dialog is shown again on the
                    // next check.
                    saveConsent(false);
                    activity.onDestroy();
                }
            });
            builder.setPositiveButton(okText, new DialogInterface.OnClickListener()
            {
                public void onClick(final DialogInterface dialog, final int id)
                {
                    saveConsent(true);
                    if(showMenu)
                        activity.showMenu();
                }
            });
            builder.show();
        }
        catch(Exception e)
        {}
    }
    public void saveConsent(boolean b)
    {
        SharedPreferences sp=activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        SharedPreferences.Editor se=sp.edit();
        se.putBoolean("OKTERMO", b);
        // commit writes synchronously, so a hasConsent call right after this already sees the new
        // value.
        se.commit();
    }
    public boolean hasConsent()
    {
        SharedPreferences sp=activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        return sp.getBoolean("OKTERMO", false);
    }
}
