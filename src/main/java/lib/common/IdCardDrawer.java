/*
 * Draws one reader's ID card for each identifier that printElement is given. It loads the reader,
 * then draws the logo, two fixed texts, the name, birth date, street, postcode and city, lending
 * group, photo and barcode. Each element's text, position, font size and bold flag come from
 * Parameter, and an element is drawn only when its X position is above 0. The reader object and
 * the lazily created lending-group object are reused for every card, and one failed logo draw
 * turns the logo off for the rest of this drawer's life.
 */
package lib.common;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.Forms;
import de.lorvatra.print.FormDrawer;
import de.lorvatra.print.SimplePrinting;
import de.lorvatra.util.DateString;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.sql.Date;

import javax.imageio.ImageIO;

import lib.data.DoAuslGru;
import lib.data.DoLeser;

public class IdCardDrawer extends FormDrawer {

    public IdCardDrawer(Forms.Form form) {
        super(form);
    }

    public IdCardDrawer(int width, int heigt) {
        super(width, heigt);
    }

    private DoLeser doLeser = new DoLeser();

    private DoAuslGru doAuslGru;

    private Parameter parm = Parameter.getInstance();

    /**
     * Built once at construction from the configured path, so a changed logo parameter affects
     * only drawers created later.
     */
    private Image logoImage = Toolkit.getDefaultToolkit().getImage(parm.getValue(Parameter.AUSWEIS_LOGO));

    /**
     * Set after the first drawImage of the logo returns false, and never cleared.
     */
    private boolean logoImageNotLoaded;

    @Override
    public void printElement(Identifier id, Graphics graphics, ImageObserver imageObserver) {
        super.printElement(id, graphics, imageObserver);
        // The same barcode type is used for every element of this card.
        int barcodeType = Parameter.getInstance().getBarcodeType();
        doLeser.load(id);
        // once the logo could not be drawn, don't try again
        if (parm.getValue(Parameter.AUSWEIS_LOGO).length() > 0 && !logoImageNotLoaded) {
            if (!drawImage(logoImage, parm.getValueAsInt(Parameter.AUSWEIS_LOGO_POS_X),
                    parm.getValueAsInt(Parameter.AUSWEIS_LOGO_POS_Y))) {
                logoImageNotLoaded = true;
            }
        }
        // An X position of 0 or less is the off switch for this and every following element.
        if (parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT_POS_X) > 0) {
            drawString(parm.getValue(Parameter.AUSWEIS_FIXTEXT),
                    parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT_POS_X),
                    parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT_POS_Y),
                    parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT_FONT_SIZE),
                    parm.getValueAsBoolean(Parameter.AUSWEIS_FIXTEXT_BOLD));
        }
        if (parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT2_POS_X) > 0) {
            drawString(parm.getValue(Parameter.AUSWEIS_FIXTEXT2),
                    parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT2_POS_X),
                    parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT2_POS_Y),
                    parm.getValueAsInt(Parameter.AUSWEIS_FIXTEXT2_FONT_SIZE),
                    parm.getValueAsBoolean(Parameter.AUSWEIS_FIXTEXT2_BOLD));
        }
        if (parm.getValueAsInt(Parameter.AUSWEIS_LESER_POS_X) > 0) {
            String leser = null;
            // Only the exact value "VN" picks the VN name order; any other value uses the default
            // full name.
            if ("VN".equals(Parameter.getInstance().getValue(Parameter.AUSWEIS_LESER_REIHENFOLGE))) {
                leser = doLeser.getTitledFullNameVN(); // with title if exists
            } else {
                leser = doLeser.getTitledFullName(); // with title if exists
            }
            drawString(leser, parm.getValueAsInt(Parameter.AUSWEIS_LESER_POS_X),
                    parm.getValueAsInt(Parameter.AUSWEIS_LESER_POS_Y),
                    parm.getValueAsInt(Parameter.AUSWEIS_LESER_FONT_SIZE),
                    parm.getValueAsBoolean(Parameter.AUSWEIS_LESER_BOLD));
        }
        if (parm.getValueAsInt(Parameter.AUSWEIS_GEBOREN_POS_X) > 0) {
            // Readers without a birth date get no date, even when the position is set.
            Date geb = doLeser.getDate("Geboren");
            if (geb != null) {
                drawString(new DateString(geb).getEditableDateString(),
                        parm.getValueAsInt(Parameter.AUSWEIS_GEBOREN_POS_X),
                        parm.getValueAsInt(Parameter.AUSWEIS_GEBOREN_POS_Y),
                        parm.getValueAsInt(Parameter.AUSWEIS_GEBOREN_FONT_SIZE),
                        parm.getValueAsBoolean(Parameter.AUSWEIS_GEBOREN_BOLD));
            }
        }
        if (parm.getValueAsInt(Parameter.AUSWEIS_STRASSE_POS_X) > 0) {
            drawString(doLeser.getText("Strasse"), parm.getValueAsInt(Parameter.AUSWEIS_STRASSE_POS_X),
                    parm.getValueAsInt(Parameter.AUSWEIS_STRASSE_POS_Y),
                    parm.getValueAsInt(Parameter.AUSWEIS_STRASSE_FONT_SIZE),
                    parm.getValueAsBoolean(Parameter.AUSWEIS_STRASSE_BOLD));
        }
        if (parm.getValueAsInt(Parameter.AUSWEIS_PLZ_ORT_POS_X) > 0) {
            // The country code becomes a prefix: LandId "D", PLZ "12345" and Ort "X" give "D-12345
            // X", and an empty LandId gives "12345 X".
            String landPrefix = doLeser.getText("LandId").trim();
            if (landPrefix.length() > 0) {
                landPrefix += "-";
            }
            drawString(landPrefix + doLeser.getText("PLZ") + " " + doLeser.getText("Ort"),
                    parm.getValueAsInt(Parameter.AUSWEIS_PLZ_ORT_POS_X),
                    parm.getValueAsInt(Parameter.AUSWEIS_PLZ_ORT_POS_Y),
                    parm.getValueAsInt(Parameter.AUSWEIS_PLZ_ORT_FONT_SIZE),
                    parm.getValueAsBoolean(Parameter.AUSWEIS_PLZ_ORT_BOLD));
        }
        if (parm.getValueAsInt(Parameter.AUSWEIS_AUSLEIHGRUPPE_POS_X) > 0) {
            // Created only when lending groups are printed at all, then reused for later cards.
            if (doAuslGru == null) {
                doAuslGru = new DoAuslGru();
            }
            int auslGruNi = doLeser.getInt("AuslGruNi");
            // A group number of 0 or less means no group, so nothing is drawn.
            if (auslGruNi > 0) {
                doAuslGru.load(auslGruNi);
                drawString(doAuslGru.getText("AuslGruBz"),
                        parm.getValueAsInt(Parameter.AUSWEIS_AUSLEIHGRUPPE_POS_X),
                        parm.getValueAsInt(Parameter.AUSWEIS_AUSLEIHGRUPPE_POS_Y),
                        parm.getValueAsInt(Parameter.AUSWEIS_AUSLEIHGRUPPE_FONT_SIZE),
                        parm.getValueAsBoolean(Parameter.AUSWEIS_AUSLEIHGRUPPE_BOLD));
            }
        }
        String imagePath = doLeser.getText("Passbild");
        // The photo needs both a non-empty file path and a positive X position.
        if (!"".equals(imagePath) && parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_POS_X) > 0) {
            try {
                BufferedImage image = ImageIO.read(new File(imagePath));
                // ImageIO.read returns null when no installed reader can decode the file, and this
                // turns that case into the same logged IOException as an unreadable file.
                if (image == null) {
                    throw new IOException("no readable image: " + imagePath);
                }
                // The scale factor is width × 600 / 72 / image width: with width 72 and a 300 px
                // wide photo it is 2, giving a 600 px wide image with the same aspect ratio.
                double width = SimplePrinting.getPxD(parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_WIDTH));
                // A width of 0 or less draws the photo at its own pixel size.
                if (width > 0d) {
                    double scaleFactor = width * 600d / 72d / (double) image.getWidth();
                    // The target size is truncated to whole pixels by the int casts.
                    BufferedImage scaledImage = new BufferedImage((int) (image.getWidth() * scaleFactor),
                            (int) (image.getHeight() * scaleFactor), BufferedImage.TYPE_INT_ARGB);
                    AffineTransform at = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
                    AffineTransformOp ato = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
                    scaledImage = ato.filter(image, scaledImage);
                    drawImage(scaledImage, parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_POS_X),
                            parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_POS_Y));
                } else {
                    drawImage(image, parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_POS_X),
                            parm.getValueAsInt(Parameter.AUSWEIS_IMAGE_POS_Y));
                }
            } catch (IOException e) {
                Logger.getInstance().error(getClass(), e);
            }
        }
        // Readers without an AusweisId get no barcode.
        if (parm.getValueAsInt(Parameter.AUSWEIS_BARCODE_POS_X) > 0
                && doLeser.getText("AusweisId").length() > 0) {
            drawBarcode(doLeser.getText("AusweisId"), barcodeType,
                    parm.getValueAsInt(Parameter.AUSWEIS_BARCODE_POS_X),
                    parm.getValueAsInt(Parameter.AUSWEIS_BARCODE_POS_Y));
        }
    }

}
