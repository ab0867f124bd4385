/*
 * Adds display helpers to a catalogue data object: a title line and shelf signatures at several
 * levels of detail. The signature scheme depends on the SYSTEMID_CONCEPT parameter, read once and
 * kept in signConcept. With concept K the class mark is looked up by KlarSystNi through a lazily
 * created DoKlarSyst and held in one of two ValueBuffers; with any other concept it is assembled
 * from the row's SystemId, SignFort, SignTeil3 and the second and third system ids. closeQuery
 * drops both buffers so the next call builds them again.
 */
package lib.data;

import de.lorvatra.dataobj.DataObject;
import de.lorvatra.dataobj.DataObjectAddOn;
import de.lorvatra.dataobj.ValueBuffer;

import lib.common.Parameter;

public class DoKataAddOn extends DataObjectAddOn
{
  private DoKlarSyst     doKlarSyst;
  private ValueBuffer    classMarkBufferAll;
  private String			signConcept;
  private ValueBuffer 		classMarkBuffer;
  
  public DoKataAddOn(DataObject dataObject)
  {
    super(dataObject);
  }
  
  
  public String getRAKline1()
  {
    // The author and a colon are prefixed only when VerfWerk is true, and a full stop is added
    // unless the title already ends in ., ? or !, e.g. author Muster with title Rot gives Muster:
    // Rot.
    String rAKString = "";
    
    if(dataObject.getBoolean("VerfWerk"))
    { rAKString = rAKString + dataObject.getText("Autor") + ": ";
    }
    
    String titel = dataObject.getText("Titel");
    if (titel != null && titel.length() > 0 && !titel.endsWith(".") && !titel.endsWith("?") && !titel.endsWith("!"))
    {
    	titel = titel + ".";
    }
    rAKString = rAKString + titel;
    
    return rAKString;
  }
  
  public String getSignature()
  {
    return getSignature(2);
  }
  
  public String getSignatureMedium()
  {
    if (signConcept == null)
    {
      signConcept = Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT);
    }
    
    // With concept K the medium form is the two-level class mark; with any other concept it is the
    // full level-9 signature.
    if ("K".equals(signConcept))
    {
      return getSignature();
    }
    else
    {
      return getSignatureMax();
    }
  }
  
  public String getSignatureMax()
  {
    return getSignature(9);
  }
  
  
  public String getSignature(final int level)
  {
    if (signConcept == null)
    {
      signConcept = Parameter.getInstance().getValue(Parameter.SYSTEMID_CONCEPT);
    }

    if ("K".equals(signConcept))
    {
      // Level 2 uses classMarkBuffer, while every other level, including 3 and 9, shares
      // classMarkBufferAll and the full class mark.
      ValueBuffer buffer = (level == 2) ? classMarkBuffer : classMarkBufferAll;
      if (buffer == null)
      {
        // One buffer serves the two-level class mark and one the full one, until closeQuery clears them.
        buffer = new ValueBuffer() 
        {
          public String uniqueGet(int number) 
          {
            if (doKlarSyst == null) 
            { 
              // The DoKlarSyst is created on the first lookup from the wrapped object's connection
              // and handed to register; closeQuery leaves it in place and resets only the buffers.
              register(doKlarSyst = new DoKlarSyst(dataObject.getConnection())); 
            }
            if(level == 2)
            {
              return doKlarSyst.get2Level(number).trim();
            }
            else
            {
              return doKlarSyst.getAll(number).trim();
            }
          } 
        };
        if (level == 2)
        {
          classMarkBuffer = buffer;
        }
        else
        {
          classMarkBufferAll = buffer;
        }
      }
    
      return buffer.getValueOf(dataObject.getInt("KlarSystNi"));
       
    }
    else
    {
      String sign = dataObject.getText("SystemId") + " " + dataObject.getText("SignFort");
      // Levels above 2 add SignTeil3, e.g. SystemId Ma, SignFort Sch and SignTeil3 2 give Ma Sch
      // 2.
      if (level > 2)
      {
        sign = sign + " "+ dataObject.getText("SignTeil3");
      }
      // Only level 9 appends the extra system ids after a slash, joined by a semicolon when both
      // exist, e.g. Ma Sch 2 / Ph ; Ch; their lengths are read without null checks, so both texts
      // must be non-null.
      if(level == 9)
      {
        
        String system2Id = dataObject.getText(A.SYSTEM2ID);
        String system3Id = dataObject.getText(A.SYSTEM3ID);
        
        if(system2Id.length() > 0 || system3Id.length() > 0)
        {
          sign = sign + " / ";
        
          if(system2Id.length() > 0)
          {
            sign = sign + system2Id;
          }
          if(system3Id.length() > 0)
          {
            if(system2Id.length() > 0)
            {
              sign = sign + " ; ";
            }
            sign = sign + system3Id;
          }
        }
      }
      // The trim removes a dangling space when a trailing part is empty, e.g. Ma plus an empty
      // SignFort becomes Ma.
      return sign.trim();
    }
  }
  
  
  public void closeQuery()
  {
    classMarkBuffer = null;
    classMarkBufferAll = null;
  }
  
  
} // class
