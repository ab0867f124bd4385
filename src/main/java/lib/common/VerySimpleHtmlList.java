/*
 * Base for simple HTML lists that write table markup to out and take labels from session
 * resources.
 */
package lib.common;

import de.lorvatra.io.HtmlFile;
import de.lorvatra.util.Miscellaneous;

public class VerySimpleHtmlList {
  protected DesktopExtendedSessionResources sessionResources;
  protected HtmlFile out;

  public VerySimpleHtmlList(DesktopExtendedSessionResources sessionResources) {
    this.sessionResources = sessionResources;
  }

  protected String getLabel(String labelId) {
    // The label is looked up by id, then passed through Miscellaneous.getReplacement.
    return Miscellaneous.getReplacement(sessionResources.getAppResStr(labelId));
  }

  protected void beginTable() {
    // The constructor leaves out unset, so it must be assigned before a table is written.
    out.writeln("<TABLE style=\"text-align: left; width: 100%;\" border=\"1\" cellpadding=\"3\" cellspacing=\"2\">");
  }

  protected void endTable() {
    out.writeln("</TABLE>");
  }
}
