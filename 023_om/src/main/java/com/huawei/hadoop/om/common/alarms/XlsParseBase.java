/*
 * Holds a spreadsheet file, a workbook built from a stream and a selected sheet, and turns cells
 * into strings; setWorkbook picks the workbook format by inspecting the stream's first bytes.
 */
package com.huawei.hadoop.om.common.alarms;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import org.apache.poi.POIXMLDocument;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsParseBase
{
  private Workbook workBook;
  private File fileXlsx;
  private Sheet xlsSheet;
  
  public XlsParseBase(File xfile)
  {
    this.fileXlsx = xfile;
  }
  
  public void setSheet(Sheet sheet)
  {
    this.xlsSheet = sheet;
  }
  
  public void setFileXls(File file)
  {
    this.fileXlsx = file;
  }
  
  /**
   * Header checks need to peek at the first bytes and put them back, so a stream without mark
   * support is wrapped in an 8-byte PushbackInputStream. An OLE2 header gives an HSSFWorkbook, an
   * OOXML header gives an XSSFWorkbook opened through an OPCPackage, and anything else raises
   * IllegalArgumentException.
   */
  public void setWorkbook(InputStream is)
    throws IOException, InvalidFormatException
  {
    if (!is.markSupported()) {
      is = new PushbackInputStream(is, 8);
    }
    if (POIFSFileSystem.hasPOIFSHeader(is))
    {
      this.workBook = new HSSFWorkbook(is);
      
    }
    else
    {
      if (POIXMLDocument.hasOOXMLHeader(is))
      {
        OPCPackage pkg = OPCPackage.open(is);
        
        this.workBook = new XSSFWorkbook(pkg);
        pkg.close();
      }
      else
      {
        throw new IllegalArgumentException("The current version of Excel is not supported");
      }
    }
  }
  

  public Workbook getWorkBook()
  {
    return this.workBook;
  }
  
  public Sheet getSheet()
  {
    return this.xlsSheet;
  }
  
  public String getValue(Cell cell)
  {
    if (null == cell) {
      return "";
    }
    // Type 0 is POI's numeric cell type. The value is truncated to int, so 3001.0 gives "3001" and
    // 2.9 gives "2". A null cell gives the empty string, and other types give their toString.
    if (cell.getCellType() == 0) {
      return String.valueOf((int)cell.getNumericCellValue());
    }
    return String.valueOf(cell);
  }
  
  public File getFileXls()
  {
    return this.fileXlsx;
  }
}
