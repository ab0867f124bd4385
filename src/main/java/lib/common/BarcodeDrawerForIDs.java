/*
 * Draws one media label per identifier. The medium's record and its catalog record are loaded,
 * then an optional logo, a fixed text, the barcode, and optional ID, signature and title lines are
 * placed on the label. The logo and fixed text are set up when the drawer is built. All other
 * positions and sizes are read again from the parameters for every label.
 */
package lib.common;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.Forms;
import de.lorvatra.print.FormDrawer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import lib.data.A;
import lib.data.DoKata;
import lib.data.DoMedien;

public class BarcodeDrawerForIDs extends FormDrawer
{
  /**
   * Both record objects are reused for every label and reloaded on each printElement call.
   */
  private DoMedien doMedien = new DoMedien();
  private DoKata doKata = new DoKata();
  private Parameter parm = Parameter.getInstance();
  /**
   * Read only once, so a change to the label text after construction is not seen by this drawer.
   */
  private String fixText = parm.getValue(Parameter.BARCODELABELTEXT);
  private Image image;

  public BarcodeDrawerForIDs(Forms.Form form)
  {
    super(form);

    String logoData = Parameter.getInstance().getValue(Parameter.BARCODE_LOGO);
    if (logoData.length() > 0)
      setEncodedImagaData(logoData);

    // The stored logo data is applied first and the logo file second, so when both are set the
    // file image replaces the decoded one.
    String barcodeLogo = Parameter.getInstance().getBarcodeLogo();
    if (barcodeLogo.length() > 0)
      setImage(Toolkit.getDefaultToolkit().getImage(barcodeLogo));
  }

  /**
   * Decodes Base64 text and reads it with ImageIO. Only IOException is caught here, and an empty
   * decoded array leaves the current image unchanged.
   */
  public void setEncodedImagaData(String encodedImagaData)
  {
    byte[] bytes = Base64.getDecoder().decode(encodedImagaData);
    Logger.getInstance().debug(this.getClass(),"setting bytes, length = "+bytes.length);
    if (bytes.length > 0)
    {
      Image image = null;
      try
      {
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        // ImageIO.read returns null when no installed reader recognises the bytes, in which case
        // the previous image is kept.
        image = ImageIO.read(bis);
        if (image != null)
        {
          image.flush();
          setImage(image);
        }
      }
      catch (IOException e)
      {
        Logger.getInstance().error(this.getClass(),e);
      }
    }
  }

  /**
   * Passing null turns the logo off, since printElement draws the image only when it is non-null.
   */
  public void setImage(Image image)
  {
    this.image = image;
    Logger.getInstance().debug(this.getClass(),"assigned image: "+image);
  }

  @Override
  public void printElement(Identifier id,Graphics graphics,ImageObserver imageObserver)
  {
    super.printElement(id,graphics,imageObserver);
    int barcodeType = Parameter.getInstance().getBarcodeType();

    doMedien.load(id);
    // The catalog record is found through the medium's KATALOG_NI value, so the medium must be
    // loaded first.
    doKata.load( doMedien.getInt(A.KATALOG_NI) );

    if (image != null)
      drawImage(image,0 ,0);

    if(!"".equals(fixText))
      {
        int fixTextX=parm.getValueAsInt(Parameter.MEDIALABEL_FIXTEXT_POS_X);
        int fixTextY=parm.getValueAsInt(Parameter.MEDIALABEL_FIXTEXT_POS_Y);
        // A zero coordinate falls back to 10, so the fixed text never sits at 0. For example, a
        // setting of (0, 25) draws at (10, 25).
        if (fixTextX==0)
          fixTextX=10;
        if (fixTextY==0)
          fixTextY=10;
        drawString(
          fixText,
          fixTextX,fixTextY,parm.getValueAsInt(Parameter.BARCODELABELTEXTSIZE),false);
      }
    // The barcode is drawn for every label, even when both of its coordinates are zero.
    drawBarcode(
      doMedien.getText("MedienEtik"),barcodeType,
      parm.getValueAsInt(Parameter.MEDIALABEL_BARCODE_POS_X),
      parm.getValueAsInt(Parameter.MEDIALABEL_BARCODE_POS_Y));
    // The ID line needs only a positive Y, while X may be 0.
    if ( parm.getValueAsInt(Parameter.MEDIALABEL_ID_POS_Y) > 0 )
      drawString(
        doMedien.getText("MedienEtik"),
        parm.getValueAsInt(Parameter.MEDIALABEL_ID_POS_X),
        parm.getValueAsInt(Parameter.MEDIALABEL_ID_POS_Y),
        parm.getValueAsInt(Parameter.MEDIALABEL_ID_FONT_SIZE),false);

    // The signature and title are drawn when either coordinate is positive. For example, (5, 0)
    // draws at (5, 0) and (0, 0) skips the line.
    if (parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_POS_X) > 0 ||
      parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_POS_Y) > 0)
      drawString(
        doKata.getSignature(),
        parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_POS_X),
        parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_POS_Y),
        parm.getValueAsInt(Parameter.MEDIALABEL_CLASS_MARC_FONT_SIZE),false);

    if (parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_POS_X) > 0 ||
      parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_POS_Y) > 0)
      drawString(
        doKata.getRAKline1(),
        parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_POS_X),
        parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_POS_Y),
        parm.getValueAsInt(Parameter.MEDIALABEL_TITLE_FONT_SIZE),false);
  }
}
