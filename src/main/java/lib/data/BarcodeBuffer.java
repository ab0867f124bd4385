/*
 * Copies each row of the given code result into a public vector in row order and offers two
 * lookups by barcode text, one by exact match and one by containment. Both lookups scan the whole
 * vector and return null when nothing matches.
 */
package lib.data;

import java.util.Vector;

public final class BarcodeBuffer {

    public Vector<Barcode> barcodeVector = new Vector<Barcode>();

    public class Barcode {
        public int SchCdNi;
        public String SchdCdBz;
        public String SchdCdAbk;
        public String SchdCdBar;
        public int NichtVfNi;
        public int sortierung;
        public int SchdCdPrz;
        public Boolean IsClose;
    }

    /**
     * Reads rows until nextRow returns false, so an empty result leaves the vector empty.
     */
    public BarcodeBuffer(DoSchadCodes barcodes) {
        while (barcodes.nextRow()) {
            Barcode barcode = new Barcode();
            barcodeVector.add(barcode);

            barcode.SchCdNi = barcodes.getInt("SchCdNi");
            barcode.SchdCdBz = barcodes.getText("SchdCdBz");
            barcode.SchdCdAbk = barcodes.getText("SchdCdAbk");
            barcode.SchdCdBar = barcodes.getText("SchdCdBar");
            barcode.NichtVfNi = barcodes.getInt("NichtVfNi");
            // The position column is stored as sortierung, but nothing here sorts by it, so vector
            // order stays row order.
            barcode.sortierung = barcodes.getInt("position");
            barcode.SchdCdPrz = barcodes.getInt("SchdCdPrz");
            barcode.IsClose = barcodes.getBoolean("SchdIsClos");

        }
    }

    /**
     * Starts with an empty vector, which callers can fill directly because the field is public.
     */
    public BarcodeBuffer() {
    }

    /**
     * Exact match on the stored code. Returns null when nothing matches.
     */
    public Barcode FindByBarcode(String barcode){
        return barcodeVector
                .stream()
                .filter(b -> b.SchdCdBar.equals(barcode))
                .findAny()
                .orElse(null);
    }

    /**
     * Matches when the input contains a stored code. If stored codes "12" and "123" both occur in
     * "X123", either one may be returned.
     */
    public Barcode FindifContainsBarcode(String barcode){
        // An empty stored code is contained in every input, so it can match any barcode.
        return barcodeVector
                .stream()
                .filter(b -> barcode.contains(b.SchdCdBar))
                .findAny()
                .orElse(null);
    }

}
