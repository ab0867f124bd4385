/*
 * Renders the library's print jobs into in-memory images and checks what they draw: ID cards,
 * reader lists per loan group, media and spine labels, reminder letters, the first line's position
 * and a transparent logo. render paints white paper scaled by SCALE and hands each job a Recording
 * graphics that logs every string drawn, so tests can compare texts. barcodes then reads Code 39
 * and Code 128 back from the pixels with ZXing to check the codes and their x positions. The data
 * made once in data (three readers in two groups, one title with three copies) is shared by all
 * tests.
 */
package lib;

import static org.junit.jupiter.api.Assertions.*;

import de.lorvatra.dataobj.Identifier;
import de.lorvatra.print.LabelPrint;

import java.awt.*;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.text.AttributedCharacterIterator;
import java.util.*;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;

import lib.common.*;
import lib.data.*;
import lib.report.LeserListeMitBarcodeEsov;
import lib.wui.GlobalInWui;

/**
 * The printed jobs J13, J14, J21, J34: each renders its pages through its own Printable into an
 * image (4 pixels a point); the texts drawn are recorded and the barcodes decoded back.
 */
class PrintingTest
{
	/**
	 * Pixels per point: a 595 x 842 point A4 page becomes a 2380 x 3368 pixel image, and each x
	 * that barcodes finds is divided by it to get back to points.
	 */
	static final int SCALE = 4;
	/**
	 * Database ids of the readers made in data; meier and mertens are in group 5a, schulz in 6b.
	 */
	static int meier, mertens, schulz;

	@BeforeAll
	static void data()
	{
		// The database must be open before any data object below is created.
		TestDatabase.open();
		int g5 = group("5a"), g6 = group("6b");
		meier = TestDatabase.newReader("L0001", "Meier", "Anna");
		mertens = TestDatabase.newReader("L0002", "Mertens", "Ben");
		schulz = TestDatabase.newReader("L0003", "Schulz", "Clara");
		TestDatabase.setReaderInt(meier, "AuslGruNi", g5);
		TestDatabase.setReaderInt(mertens, "AuslGruNi", g5);
		TestDatabase.setReaderInt(schulz, "AuslGruNi", g6);
		TestDatabase.newTitleWithCopies("Die kleine Hexe", "M0001", "M0002", "M0003");
	}

	/**
	 * Inserts a loan group under a newly allocated identifier and returns that identifier, which
	 * the readers store in AuslGruNi.
	 */
	static int group(String name)
	{
		DoAuslGru doAuslGru = new DoAuslGru();
		doAuslGru.newRowWithNextIdentifierAllocation();
		doAuslGru.setText("AuslGruBz", name);
		doAuslGru.insert();
		return doAuslGru.getIdentifyValueInt();
	}

	/**
	 * One page call of a print job, returning Printable.PAGE_EXISTS or NO_SUCH_PAGE; as a lambda
	 * it lets each test bind its own job, page format and page index.
	 */
	interface Page
	{
		int print(Graphics graphics) throws Exception;
	}

	/** The page drawn on white paper of the size in points, or null for no such page. */
	static BufferedImage render(double width, double height, List<String> texts, Page page) throws Exception
	{
		// Size is cast after scaling, so 595 points give 2380 pixels; a new TYPE_INT_RGB image is
		// all black, which is why it is filled white before the job draws.
		BufferedImage image = new BufferedImage((int) (width * SCALE), (int) (height * SCALE), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.BLACK);
		// Scaling after the fill lets the job draw in points while the image holds SCALE pixels
		// per point.
		graphics.scale(SCALE, SCALE);
		// Texts go into the caller's list, so pages rendered with the same list add up; the image
		// is dropped when the job reports no page.
		return page.print(new Recording(graphics, texts)) == Printable.PAGE_EXISTS ? image : null;
	}

	/** The barcodes (Code 39, Code 128) on the image and the x (in points) where each starts, row by row. */
	static Map<String, Float> barcodes(BufferedImage image) throws NotFoundException
	{
		// All pixels row-major in one array, as ZXing's RGBLuminanceSource takes them.
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		GlobalHistogramBinarizer binarizer = new GlobalHistogramBinarizer(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels));
		MultiFormatOneDReader reader = new MultiFormatOneDReader(Map.of(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_128)));
		Map<String, Float> codes = new TreeMap<>();
		// Only every eighth pixel row is scanned, 2 points apart at SCALE 4.
		for (int y = 0; y < image.getHeight(); y += 8) {
			BitArray row = binarizer.getBlackRow(y, null);
			try {
				while (true) {
					// decodeRow reads the leftmost barcode still on the row and throws a
					// ReaderException once none is left, which ends the loop.
					Result result = reader.decodeRow(y, row, null);
					// A barcode is read on many rows; putIfAbsent keeps the x of the topmost row,
					// in points, and the TreeMap keeps the codes sorted by text.
					codes.putIfAbsent(result.getText(), result.getResultPoints()[0].getX() / SCALE);
					// white out the bars read, then look for the next barcode on the row
					for (int x = 0; x <= result.getResultPoints()[1].getX(); x++) {
						// Clearing the black bits up to the end point of the code just read makes
						// the next decodeRow start past it, so a second barcode on the same row is
						// found too.
						if (row.get(x)) {
							row.flip(x);
						}
					}
				}
			} catch (ReaderException e) {
				// no further barcode on this row
			}
		}
		return codes;
	}

	/**
	 * Wraps reader ids into the Vector of Identifier that the print classes take, in the given
	 * order.
	 */
	static Vector<Identifier> ids(int... values)
	{
		Vector<Identifier> ids = new Vector<>();
		Arrays.stream(values).forEach(value -> ids.add(new Identifier(value)));
		return ids;
	}

	@Test
	void idCardsOnTheSheetAndOnTheCardPrinterShowNameGroupAndCardBarcode() throws Exception
	{
		List<String> texts = new ArrayList<>();
		// Cards for meier and mertens on one A4 sheet of 595 x 842 points.
		IdCardPrint sheet = new IdCardPrint(ids(meier, mertens), 1, GlobalInWui.getInstance());
		BufferedImage page = render(595, 842, texts, g -> sheet.print(g, new PageFormat(), 0));
		assertEquals(Set.of("L0001", "L0002"), barcodes(page).keySet());
		assertTrue(texts.containsAll(List.of("Anna Meier", "Ben Mertens", "5a")), texts.toString());
		// the second card sits in the second column (14.4 + 95.6 mm from the left)
		assertTrue(barcodes(page).get("L0002") > 300, barcodes(page).toString());
		// Both cards fit on the first page, so page index 1 must report NO_SUCH_PAGE and render
		// returns null.
		assertNull(render(595, 842, texts, g -> sheet.print(g, new PageFormat(), 1)));

		texts.clear();
		// The card printer job prints on 243 x 153 points, about the 85.6 x 54 mm of an ID-1 card.
		IdCardPrintCardPrinter card = new IdCardPrintCardPrinter(ids(schulz), GlobalInWui.getInstance());
		assertEquals(Set.of("L0003"), barcodes(render(243, 153, texts, g -> card.print(g, new PageFormat(), 0))).keySet());
		// Compared as an exact list: the card printer draws no text but the name and then the
		// group.
		assertEquals(List.of("Clara Schulz", "6b"), texts);
	}

	@Test
	void readerListPrintsAPagePerLoanGroupWithTheBarcodeSwappingSides() throws Exception
	{
		// page takes the page format of the default PrinterJob, sets the margins on it and only
		// then prints the given page index with it.
		var list = new LeserListeMitBarcodeEsov() {
			int page(Graphics graphics, int index)
			{
				PageFormat format = getPageFormat(PrinterJob.getPrinterJob());
				setMargins(format);
				return print(graphics, format, index);
			}
		};
		List<String> texts = new ArrayList<>();
		// Page 0 is group 5a with meier and mertens; schulz, in 6b, must not show up on it.
		BufferedImage first = render(595, 842, texts, g -> list.page(g, 0));
		assertTrue(texts.containsAll(List.of("5a", "Anna", "Meier", "Ben", "Mertens")), texts.toString());
		assertFalse(texts.contains("Clara"), texts.toString());
		Map<String, Float> codes = barcodes(first);
		assertEquals(Set.of("L0001", "L0002"), codes.keySet());
		// The barcode swaps sides from one reader to the next: L0001 starts right of 300 points,
		// L0002 left of 100.
		assertTrue(codes.get("L0001") > 300 && codes.get("L0002") < 100, codes.toString());
		texts.clear();
		// Page 1 is the next group, 6b, with schulz alone.
		assertEquals(Set.of("L0003"), barcodes(render(595, 842, texts, g -> list.page(g, 1))).keySet());
		assertTrue(texts.containsAll(List.of("6b", "Clara", "Schulz")), texts.toString());
		assertNull(render(595, 842, texts, g -> list.page(g, 2)), "group 0 has no readers");
	}

	@Test
	void mediaLabelsCarryTheCopyBarcodeAndFillForm25ColumnByColumn() throws Exception
	{
		List<String> texts = new ArrayList<>();
		// The condition selects the copies whose label text starts with M except M0003, that is
		// M0001 and M0002.
		BarcodePrintForMedia labels = new BarcodePrintForMedia(GlobalInWui.getInstance(), "MedienEtik like 'M%' and MedienEtik <> 'M0003'",
				GlobalInWui.getInstance(), 3, 1);
		Map<String, Float> codes = barcodes(render(595, 842, texts, g -> labels.print(g, new PageFormat(), 0)));
		// the first label of the sheet is used: the copies take the second and third label of the row
		assertTrue(codes.get("M0001") > 198 && codes.get("M0001") < 220 && codes.get("M0002") > 396, codes.toString());
		assertTrue(texts.containsAll(List.of("M0001", "M0002")), texts.toString());

		Parameter.getInstance().setValue("BarcodeTyp", "1");
		// Twenty-five labels a sheet, filled column by column: the three copies stack in the first
		// column, so M0001 and M0003 must start within 2 points of the same x.
		BarcodePrintForMedia small = new BarcodePrintForMedia(GlobalInWui.getInstance(), "MedienEtik like 'M%'", GlobalInWui.getInstance(), 25, 0);
		Map<String, Float> column = barcodes(render(595, 842, texts, g -> small.print(g, new PageFormat(), 0)));
		assertEquals(Set.of("M0001", "M0002", "M0003"), column.keySet());
		assertEquals(column.get("M0001"), column.get("M0003"), 2, column.toString());
	}

	@Test
	void spineLabelsAreQueuedByTheSignatureFieldsAndPrintedOnSheetOrLabelPrinter() throws Exception
	{
		// A title saved without any signature fields gets no label from addLabel.
		DoKata doKata = new DoKata();
		doKata.newRowWithNextIdentifierAllocation();
		doKata.setText("Titel", "Momo");
		doKata.save();
		assertFalse(Global.getInstance().addLabel(doKata), "no signature, no label");
		doKata.setText("SystemId", "End");
		doKata.setText("SignFort", "Mom");
		doKata.setText("SignTeil3", "3");
		doKata.save();
		assertTrue(Global.getInstance().addLabel(doKata));
		// With SIGNATUR_FELDZAHL at 3 the queued label takes the third signature part too; the
		// setting goes back to 2 right after.
		Parameter.getInstance().set(Parameter.SIGNATUR_FELDZAHL, "3");
		assertTrue(Global.getInstance().addLabel(doKata));
		Parameter.getInstance().set(Parameter.SIGNATUR_FELDZAHL, "2");

		List<String> texts = new ArrayList<>();
		// Prints the labels that addLabel queued in Global's labels, with the layout values passed
		// as they stand.
		LabelPrint labelPrint = new LabelPrint(8, Global.getInstance().labels, 0, new LabelPrint.Layout(2, 2, 1, new int[] {12}, new boolean[] {true}, true, false));
		render(595, 842, texts, g -> labelPrint.print(g, new PageFormat(), 0));
		// Both queued labels in queue order: the first with two fields, the second with the third
		// part added.
		assertEquals(List.of("End", "Mom", "End", "Mom", "3"), texts);

		texts.clear();
		LabelDrawer single = new LabelDrawer();
		single.setData(single.new LabelData("End", "Mom"));
		// The single-label drawer supplies its own page format, and the image takes that format's
		// width and height.
		PageFormat dymo = single.getPageFormat(null);
		render(dymo.getWidth(), dymo.getHeight(), texts, g -> single.print(g, dymo, 0));
		assertEquals(List.of("End", "Mom"), texts);
	}

	@Test
	void reminderLettersOnePagePerReaderSplitOverdueFromNearlyDueAndShortenLongLists() throws Exception
	{
		// A count of 20 for meier and -3 for mertens gives one overdue loan and one loan that is
		// nearly due.
		TestDatabase.newOverdueCopy(meier, "Preussler, Otfried", "Krabat", "R0001", 20);
		TestDatabase.newOverdueCopy(mertens, "Ende, Michael", "Momo", "R0002", -3);
		DoAusl doAusl = new DoAusl();
		DoMedien doMedien = new DoMedien();
		// Twenty copies A1 to A20 of one title are each lent to schulz with a date 5 days back, 5
		// * 86400000 ms.
		TestDatabase.newTitleWithCopies("Atlas", java.util.stream.IntStream.rangeClosed(1, 20).mapToObj(i -> "A" + i).toArray(String[]::new));
		doMedien.select("*", "MedienEtik like 'A%'");
		while (doMedien.nextRow()) {
			doAusl.book(doMedien.getIdentifyValueInt(), schulz, new java.sql.Date(System.currentTimeMillis() - 5 * 86400000L));
		}
		// The query cursor is closed only after every copy has been booked.
		doMedien.closeQuery();

		ReminderBuffer reminders = new ReminderBuffer();
		reminders.load(Global.getInstance().getConnection(), 7);
		var letter = new SlowLetter(Global.getInstance().getConnection(), 7, reminders, true, true, true, false, true, true) {
			int page(Graphics graphics, int index) throws Exception
			{
				PageFormat format = getPageFormat(PrinterJob.getPrinterJob());
				setMargins(format);
				return print(graphics, format, index);
			}
		};
		List<String> pages = new ArrayList<>();
		// Three readers get letters, so pages 0 to 2 must exist and page 3 must not; the readers'
		// order over the pages is not checked, each page is found by the name on it.
		for (int i = 0; i < 3; i++) {
			List<String> texts = new ArrayList<>();
			// index copies the loop variable because the lambda can only capture an effectively
			// final variable.
			int index = i;
			assertNotNull(render(595, 842, texts, g -> letter.page(g, index)));
			// written to the reader, not to a guardian: the subject names no one
			assertTrue(texts.contains(R.getString("Erinnerung")), texts.toString());
			pages.add(String.join("\n", texts));
		}
		assertNull(render(595, 842, new ArrayList<>(), g -> letter.page(g, 3)));
		String meierPage = pages.stream().filter(page -> page.contains("Anna Meier")).findFirst().orElseThrow();
		assertTrue(meierPage.contains("Anna Meier") && meierPage.contains("Krabat") && meierPage.contains("R0001")
				&& meierPage.contains(R.getString("Overdue_medias")) && !meierPage.contains(R.getString("Nearly_late_medias")), meierPage);
		String mertensPage = pages.stream().filter(page -> page.contains("Ben Mertens")).findFirst().orElseThrow();
		assertTrue(mertensPage.contains("Momo") && mertensPage.contains(R.getString("Nearly_late_medias"))
				&& !mertensPage.contains(R.getString("Overdue_medias")), mertensPage);
		String schulzPage = pages.stream().filter(page -> page.contains("Clara Schulz")).findFirst().orElseThrow();
		// With 20 loans the list is shortened: the page holds the text for the key ending in
		// (insgesamt_ followed by 20), and splitting on Atlas gives fewer than 20 pieces, so not
		// all 20 titles are listed.
		assertTrue(schulzPage.contains(R.getString("..._und_weitere_Medien_(insgesamt_") + "20)")
				&& schulzPage.split("Atlas").length < 20, schulzPage);
	}

	/** Draws on the image's graphics and records each text drawn. */
	static class Recording extends Graphics2D
	{
		/**
		 * The image's graphics; every call is passed on to it.
		 */
		final Graphics2D g;
		/**
		 * The list shared with render's caller; the copies made by create write into the same
		 * list.
		 */
		final List<String> texts;

		Recording(Graphics2D g, List<String> texts)
		{
			this.g = g;
			this.texts = texts;
		}

		/**
		 * Only the two String overloads of drawString record; text drawn through an
		 * AttributedCharacterIterator or a GlyphVector is drawn but not recorded.
		 */
		public void drawString(String s, int x, int y) { texts.add(s); g.drawString(s, x, y); }
		public void drawString(String s, float x, float y) { texts.add(s); g.drawString(s, x, y); }
		/**
		 * A graphics made by create is wrapped again, so texts drawn on it are still recorded.
		 */
		public Graphics create() { return new Recording((Graphics2D) g.create(), texts); }
		public void draw(Shape s) { g.draw(s); }
		public boolean drawImage(Image i, AffineTransform t, ImageObserver o) { return g.drawImage(i, t, o); }
		public void drawImage(BufferedImage i, BufferedImageOp op, int x, int y) { g.drawImage(i, op, x, y); }
		public void drawRenderedImage(RenderedImage i, AffineTransform t) { g.drawRenderedImage(i, t); }
		public void drawRenderableImage(RenderableImage i, AffineTransform t) { g.drawRenderableImage(i, t); }
		public void drawString(AttributedCharacterIterator i, int x, int y) { g.drawString(i, x, y); }
		public void drawString(AttributedCharacterIterator i, float x, float y) { g.drawString(i, x, y); }
		public void drawGlyphVector(GlyphVector v, float x, float y) { g.drawGlyphVector(v, x, y); }
		public void fill(Shape s) { g.fill(s); }
		public boolean hit(Rectangle r, Shape s, boolean onStroke) { return g.hit(r, s, onStroke); }
		public GraphicsConfiguration getDeviceConfiguration() { return g.getDeviceConfiguration(); }
		public void setComposite(Composite c) { g.setComposite(c); }
		public void setPaint(Paint p) { g.setPaint(p); }
		public void setStroke(Stroke s) { g.setStroke(s); }
		public void setRenderingHint(RenderingHints.Key k, Object v) { g.setRenderingHint(k, v); }
		public Object getRenderingHint(RenderingHints.Key k) { return g.getRenderingHint(k); }
		public void setRenderingHints(Map<?, ?> h) { g.setRenderingHints(h); }
		public void addRenderingHints(Map<?, ?> h) { g.addRenderingHints(h); }
		public RenderingHints getRenderingHints() { return g.getRenderingHints(); }
		public void translate(int x, int y) { g.translate(x, y); }
		public void translate(double x, double y) { g.translate(x, y); }
		public void rotate(double t) { g.rotate(t); }
		public void rotate(double t, double x, double y) { g.rotate(t, x, y); }
		public void scale(double x, double y) { g.scale(x, y); }
		public void shear(double x, double y) { g.shear(x, y); }
		public void transform(AffineTransform t) { g.transform(t); }
		public void setTransform(AffineTransform t) { g.setTransform(t); }
		public AffineTransform getTransform() { return g.getTransform(); }
		public Paint getPaint() { return g.getPaint(); }
		public Composite getComposite() { return g.getComposite(); }
		public void setBackground(Color c) { g.setBackground(c); }
		public Color getBackground() { return g.getBackground(); }
		public Stroke getStroke() { return g.getStroke(); }
		public void clip(Shape s) { g.clip(s); }
		public FontRenderContext getFontRenderContext() { return g.getFontRenderContext(); }
		public Color getColor() { return g.getColor(); }
		public void setColor(Color c) { g.setColor(c); }
		public void setPaintMode() { g.setPaintMode(); }
		public void setXORMode(Color c) { g.setXORMode(c); }
		public Font getFont() { return g.getFont(); }
		public void setFont(Font f) { g.setFont(f); }
		public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
		public Rectangle getClipBounds() { return g.getClipBounds(); }
		public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
		public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
		public Shape getClip() { return g.getClip(); }
		public void setClip(Shape s) { g.setClip(s); }
		public void copyArea(int x, int y, int w, int h, int dx, int dy) { g.copyArea(x, y, w, h, dx, dy); }
		public void drawLine(int x1, int y1, int x2, int y2) { g.drawLine(x1, y1, x2, y2); }
		public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
		public void clearRect(int x, int y, int w, int h) { g.clearRect(x, y, w, h); }
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
		public void drawOval(int x, int y, int w, int h) { g.drawOval(x, y, w, h); }
		public void fillOval(int x, int y, int w, int h) { g.fillOval(x, y, w, h); }
		public void drawArc(int x, int y, int w, int h, int s, int a) { g.drawArc(x, y, w, h, s, a); }
		public void fillArc(int x, int y, int w, int h, int s, int a) { g.fillArc(x, y, w, h, s, a); }
		public void drawPolyline(int[] x, int[] y, int n) { g.drawPolyline(x, y, n); }
		public void drawPolygon(int[] x, int[] y, int n) { g.drawPolygon(x, y, n); }
		public void fillPolygon(int[] x, int[] y, int n) { g.fillPolygon(x, y, n); }
		public boolean drawImage(Image i, int x, int y, ImageObserver o) { return g.drawImage(i, x, y, o); }
		public boolean drawImage(Image i, int x, int y, int w, int h, ImageObserver o) { return g.drawImage(i, x, y, w, h, o); }
		public boolean drawImage(Image i, int x, int y, Color c, ImageObserver o) { return g.drawImage(i, x, y, c, o); }
		public boolean drawImage(Image i, int x, int y, int w, int h, Color c, ImageObserver o) { return g.drawImage(i, x, y, w, h, c, o); }
		public boolean drawImage(Image i, int a, int b, int c, int d, int e, int f, int h, int j, ImageObserver o) { return g.drawImage(i, a, b, c, d, e, f, h, j, o); }
		public boolean drawImage(Image i, int a, int b, int c, int d, int e, int f, int h, int j, Color k, ImageObserver o) { return g.drawImage(i, a, b, c, d, e, f, h, j, k, o); }
		/**
		 * Disposes the wrapped graphics only; the recorded list stays with the caller.
		 */
		public void dispose() { g.dispose(); }
	}

	@Test
	void theFirstLineOfAJobStartsInsideTheInchMargin()
	{
		// A SimplePrinting with no pages, whose firstLine exposes the protected curY after a line
		// is printed.
		var printout = new de.lorvatra.print.SimplePrinting() {
			public int print(Graphics graphics, PageFormat format, int pageIndex)
			{
				return NO_SUCH_PAGE;
			}
			double firstLine()
			{
				return curY;
			}
		};
		// This is the print overload taking a line of text, not the Printable page call.
		printout.print("first line");
		// 72 points are one inch, so the first line must start at or below the inch margin.
		assertTrue(printout.firstLine() >= 72, "curY " + printout.firstLine());
	}

	@Test
	void aTransparentLogoIsNotPrintedBlack(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception
	{
		// A new ARGB image has all pixels at zero alpha, so the logo written as PNG is fully
		// transparent.
		BufferedImage logo = new BufferedImage(800, 400, BufferedImage.TYPE_INT_ARGB);
		java.io.File file = new java.io.File(dir, "logo.png");
		javax.imageio.ImageIO.write(logo, "png", file);
		var printout = new de.lorvatra.print.CachedPrintingIncludingBarcodes() {
			// The pages are filled here by drawing the logo file through printIamge with 100, 100.
			protected void cachePages()
			{
				printIamge(file.getPath(), 100, 100);
			}
		};
		BufferedImage page = render(595, 842, new ArrayList<>(), g -> printout.print(g, new PageFormat(), 0));
		// The pixel at point 150, 125, taken to pixels by SCALE, must keep the paper's white.
		assertEquals(Color.WHITE.getRGB(), page.getRGB(150 * SCALE, 125 * SCALE));
	}
}
