package lib.rprint;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.io.Logger;
import de.lorvatra.middle.Forms;
import de.lorvatra.print.FormDrawer;
import de.lorvatra.print.FormPrintingForIDs;
import de.lorvatra.print.SimplePrinting;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Vector;

import javax.imageio.ImageIO;

import lib.common.Parameter;
import lib.ouic.ExtendedSessionData;

/**
 * Prints a sheet of cards or labels of a form (one per identifier) for a session of the web
 * interface. Subclasses draw one card in printIdCard with the drawing methods here; positions and
 * sizes are in the millimetres of the form.
 */
public abstract class IdCardPrintStd extends FormDrawer {

	protected ExtendedSessionData sessionData;

	private final FormPrintingForIDs formPrinting;

	public IdCardPrintStd(ExtendedSessionData sessionData, Vector<Identifier> ids, int formId) {
		super(Forms.getIDCardForm(formId));
		this.sessionData = sessionData;
		formPrinting = new FormPrintingForIDs(ids, this, null, formId);
	}

	/** Draws the card of the identifier. */
	protected abstract void printIdCard(Identifier id);

	@Override
	public void printElement(Identifier id, Graphics graphics, ImageObserver imageObserver) {
		super.printElement(id, graphics, imageObserver);
		printIdCard(id);
	}

	/** Prints all cards as one print job. */
	public void print(String jobName) {
		formPrinting.print(jobName);
	}

	/** Draws an image file given relative to the application's real path. */
	protected void drawImage(String fileSpec, int x, int y) {
		try {
			BufferedImage image = ImageIO.read(new File(sessionData.getRealPath() + fileSpec));
			if (image == null) {
				throw new IOException("no readable image: " + fileSpec);
			}
			drawImage(image, x, y);
		} catch (IOException e) {
			Logger.getInstance().error(getClass(), e);
		}
	}

	/**
	 * Draws an image given as Base64 text of its file content, scaled to the width (in
	 * millimetres; 0 or less keeps the image's own size).
	 */
	protected void drawImageFromData(String base64Data, int x, int y, int width) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64Data)));
			if (image == null) {
				throw new IOException("no readable image data");
			}
			double targetWidth = SimplePrinting.getPxD(width);
			if (targetWidth > 0d) {
				// images are drawn at 600 dpi, so the width in points gives the pixel width
				double scaleFactor = targetWidth * 600d / 72d / image.getWidth();
				BufferedImage scaledImage = new BufferedImage((int) (image.getWidth() * scaleFactor),
						(int) (image.getHeight() * scaleFactor), BufferedImage.TYPE_INT_ARGB);
				AffineTransformOp op = new AffineTransformOp(AffineTransform.getScaleInstance(scaleFactor, scaleFactor),
						AffineTransformOp.TYPE_BICUBIC);
				image = op.filter(image, scaledImage);
			}
			drawImage(image, x, y);
		} catch (IOException | IllegalArgumentException e) {
			Logger.getInstance().error(getClass(), e);
		}
	}

	/** Draws the code as barcode of the type set in the parameters. */
	protected void drawBarcode(String code, int x, int y) {
		drawBarcode(code, Parameter.getInstance().getBarcodeType(), x, y);
	}
}
