/*
 * Prints media labels. All matching media identifiers are collected up front, in label order, and
 * handed to the ID-form printer together with a BarcodeDrawerForIDs for the chosen form.
 */
package lib.common;

import de.lorvatra.dataobj.DataObjectConstructionDetails;
import de.lorvatra.dataobj.Identifier;
import de.lorvatra.middle.Forms;
import de.lorvatra.middle.FrameworkTextResource;
import de.lorvatra.print.FormPrintingForIDs;

import java.util.Vector;

import lib.data.DoMedien;

public class BarcodePrintForMedia extends FormPrintingForIDs
{
  public BarcodePrintForMedia(DataObjectConstructionDetails docd, String whereCondition,
    FrameworkTextResource frameworkTextResource, int formId,
    int exhausted)
  {
    // getIDs is static because it has to run inside the super call, before this object exists.
    super(getIDs(docd,whereCondition),
      new BarcodeDrawerForIDs(Forms.getIDCardForm(formId)),
      frameworkTextResource,formId,exhausted);

    // Only form 25 gets a sequence of 1. Other forms keep the base class's setting.
    if (25 == formId)
    {
      setSequence(1);
    }
  }

  public static Vector<Identifier> getIDs(DataObjectConstructionDetails docd, String whereCondition)
  {
    DoMedien doMedien = new DoMedien(docd);
    Vector<Identifier> ids = new Vector<Identifier>();
    // Sorting by the label field fixes the print order. A condition matching nothing yields an
    // empty vector.
    doMedien.select("*",whereCondition,"MedienEtik");
    while (doMedien.nextRow())
      ids.add(doMedien.getIdentifier());
    doMedien.closeQuery();
    return ids;
  }
}
