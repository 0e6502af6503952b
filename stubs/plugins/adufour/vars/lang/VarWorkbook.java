// Stand-in for the Vars plug-in (plugins.adufour.vars), written from this project's callers: a variable holding a spreadsheet workbook.
package plugins.adufour.vars.lang;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * A variable holding a spreadsheet workbook.
 */
public class VarWorkbook extends Var<Workbook>
{
	/** Creates a variable holding the given workbook (which may be null). */
	public VarWorkbook(String name, Workbook defaultValue)
	{
		super(name, defaultValue);
	}

	/** Creates a variable holding a new workbook with one sheet of the given name. */
	public VarWorkbook(String name, String sheetName)
	{
		super(name, createWorkbook(sheetName));
	}

	private static Workbook createWorkbook(String sheetName)
	{
		Workbook workbook = new HSSFWorkbook();
		workbook.createSheet(sheetName);
		return workbook;
	}
}
