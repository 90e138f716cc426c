/*
 * Opens the app store page named by a string resource, picking the link form from MarketLauncher's
 * store checks. The first branch builds a store URI and a web fallback from an id extracted from
 * the link. The second uses one looked-up link for both targets. The last prefixes the raw link
 * for the Play Store.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Googleplay_1606502683_2df6e3217e {

    public void runIntent(Context contextActivity) {
    
     Context ctx = contextActivity.getApplicationContext();
     Resources res = ctx.getResources();
     String link = res.getString(R.string.Googleplay_1606502683_2df6e3217e_sublink);
     String marketUriAmazon = "amzn://apps/";
     String marketWebUriAmazon = "http://www.amazon.com/gp/mas/dl/";
     
        if (MarketLauncher.isAmazon()) {
            String amazonId = MarketLauncher.getAmazonId(link);
            // An empty id shows a short toast instead of opening anything.
            if (amazonId.length() > 0) {
                MarketLauncher.openLink(contextActivity, (marketUriAmazon + amazonId), (marketWebUriAmazon + amazonId));
            } else {
                Toast.makeText(contextActivity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(MarketLauncher.isSamsung()){
            // Specific for Samsung
            String samsungLink = MarketLauncher.getSamsungId(contextActivity, link);

            // This branch has no fallback: a missing link opens nothing and shows no message.
            if (samsungLink != null && !samsungLink.equals("")) {
                MarketLauncher.openLink(contextActivity, samsungLink, samsungLink);
            }
        }else {
            String prefixUrl = "";
            
            // Links starting with details? or developer? get the http apps-path prefix, dev? links
            // get the https one, and any other link gets the bare store path; the market form uses
            // the link unchanged.
            if (link.startsWith("details?") || link.startsWith("developer?")) { 
         		prefixUrl = "http://play.google.com/store/apps/";
   			} else if (link.startsWith("dev?")){
  			    prefixUrl = "https://play.google.com/store/apps/";
   			} else {
  			    prefixUrl = "http://play.google.com/store/";
   			}

            MarketLauncher.openLink(contextActivity, ("market://" + link), (prefixUrl + link));
        }   
     
    }
}
