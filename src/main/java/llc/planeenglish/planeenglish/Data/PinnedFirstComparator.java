/*
 * Sorts airports with licensed ones first, using the license manager fetched once in the
 * constructor; airports with equal licensed status fall back to the parent's code ordering.
 */
package llc.planeenglish.planeenglish.Data;

import app.model.Airport;
import app.model.AirportComparator;

import android.content.Context;

public class PinnedFirstComparator
        extends AirportComparator
{
    private LicenseManager favorites;

    public PinnedFirstComparator (Context context)
    {
        favorites = LicenseManager.getInstance(context);
    }


        @Override
        public int compareCode (Airport airport1, Airport airport2)
        {
            // Licensed entries on top.
            //
            boolean favorite1 = favorites .isLicensed (airport1);
            // Equal status, both licensed or both not, defers to the inherited ordering; otherwise
            // the licensed airport sorts first through -1 or 1.
            if (favorite1 == favorites .isLicensed (airport2))
                return super .compareCode (airport1, airport2);
            else if (favorite1)
                return -1;
            else
                return 1;
        }

        @Override
        public int compare (Object airport1, Object airport2)
        {
            // Arguments that are not Airport instances throw ClassCastException here.
            return compareCode ((Airport) airport1, (Airport) airport2);
        }}
