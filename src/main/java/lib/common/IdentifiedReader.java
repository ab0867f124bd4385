/*
 * Each of the three load methods stores its result in identified, so callers can ask isIdentified
 * later without loading again. The flag keeps the result of the most recent load until reset
 * clears it, and because the field is public, code outside the class can also set it.
 */
package lib.common;

import de.lorvatra.dataobj.Identifier;

import lib.data.DoLeser;

/**
 * A DoLeser that sets the member variable {@code identified} if the supplied ID could be resolved.
 */
public final class IdentifiedReader extends DoLeser {

    public boolean identified = false;

    @Override
    public boolean load(Identifier identifier) {
        this.identified = super.load(identifier);
        return identified;
    }

    @Override
    public boolean loadByBarcode(String barcode) {
        this.identified = super.loadByBarcode(barcode);
        return identified;
    }

    @Override
    public boolean loadByBarcodeOrAcronym(String value) {
        this.identified = super.loadByBarcodeOrAcronym(value);
        return identified;
    }

    public boolean isIdentified() {
        return identified;
    }

    public void reset() {
        this.identified = false;
    }

}
